/*
 * Groups search layer names as compile-time string constants, with two lists that bundle the
 * fine-grained and the coarse ones.
 */
package com.sylerio.api

/** Well-known search layer constants. */
public object SearchLayers {
    /**
     * Being const, these values are inlined into callers at compile time, so changing one requires
     * rebuilding the code that uses it.
     */
    public const val VENUE: String        = "venue"
    public const val ADDRESS: String      = "address"
    public const val STREET: String       = "street"
    public const val NEIGHBOURHOOD: String = "neighbourhood"
    public const val BOROUGH: String      = "borough"
    /**
     * ALL_COARSE leaves out this layer, as well as MACROCOUNTY, MACROREGION, COARSE and
     * POSTALCODE.
     */
    public const val LOCALADMIN: String   = "localadmin"
    public const val LOCALITY: String     = "locality"
    public const val COUNTY: String       = "county"
    public const val MACROCOUNTY: String  = "macrocounty"
    public const val REGION: String       = "region"
    public const val MACROREGION: String  = "macroregion"
    public const val COUNTRY: String      = "country"
    public const val COARSE: String       = "coarse"
    public const val POSTALCODE: String   = "postalcode"

    /** Convenience: all fine-grained layers (street-level detail). */
    public val ALL_FINE: List<String> = listOf(VENUE, ADDRESS, STREET)

    /** Convenience: all coarse layers (neighbourhood and above). */
    public val ALL_COARSE: List<String> = listOf(
        NEIGHBOURHOOD, BOROUGH, LOCALITY, COUNTY, REGION, COUNTRY
    )
}
