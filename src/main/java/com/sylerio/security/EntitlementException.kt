/*
 * Exception thrown by EntitlementManager.require; it names the missing entitlement in its message.
 */
package com.sylerio.security

class EntitlementException(val entitlement: Entitlement) : Exception(
    "Feature '${entitlement.name}' is not included in your plan. " +
    "Contact support@vendor.example to upgrade."
)
