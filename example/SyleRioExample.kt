// The SDK's example: an app's part, under Robolectric as the Android host, against the stand-in
// platform API in stubs/server. Run it with: mvn -B -Pexample test
package example

import com.sylerio.SyleRioCore
import com.sylerio.api.Location
import com.sylerio.config.CoreSyleRioConfig
import com.sylerio.persistence.db.DatabaseFactory
import com.sylerio.platform.PlatformContext
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.io.File

/**
 * Robolectric supplies a real Android Application, which the SDK's platform context and database
 * both need.
 */
@RunWith(RobolectricTestRunner::class)
class SyleRioExample {
    @Test fun run() = runBlocking {
        // The server's address is read back through server.baseUrl below rather than written out
        // here.
        val server = StandInServer(0, File("target/stand-in-data")).start()
        val context = RuntimeEnvironment.getApplication()
        // One server answers both the API and the CDN base URLs.
        val config = CoreSyleRioConfig(baseUrl = server.baseUrl, cdnBaseUrl = server.baseUrl, pkKey = "pk_example")
        // initializeSync returns a ready core without suspending, and every client used below is
        // taken from it.
        val core = SyleRioCore.initializeSync(PlatformContext(context), config, DatabaseFactory.create(context))

        // getOrThrow turns a failed Result into an exception, so the run stops on a routing error
        // instead of printing empty data.
        val route = core.routingClient.getNavigationRouteResult(
            listOf(Location(48.8584, 2.2945), Location(48.8606, 2.3376)),
        ).getOrThrow()
        // totalDistance is in kilometres and totalDuration in seconds, matching the labels.
        println("Route: %.2f km, %.0f s, %d shape points".format(route.totalDistance, route.totalDuration, route.shape.size))
        route.steps.forEach { println("  ${it.instruction} (${it.distance.toInt()} m)") }

        val places = core.geocodingClient.search("Paris")
        places.features.forEach { println("Search: ${it.properties.label} at ${it.geometry.latitude}, ${it.geometry.longitude}") }

        // The session token comes back as a Result; a failure throws here.
        val token = core.securityManager.initializeSession().getOrThrow()
        println("Session active=${core.securityManager.isSessionActive()} token=$token")
        server.stop()
    }
}
