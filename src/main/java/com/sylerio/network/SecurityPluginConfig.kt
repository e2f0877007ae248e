/*
 * Holds the SecurityManager that SecuritySigningPlugin reads at install; null turns signing off.
 */
package com.sylerio.network

import com.sylerio.security.SecurityManager

public class SecurityPluginConfig {
    public var securityManager: SecurityManager? = null
}
