/*
 * Compile-time constants; INITIAL_URL joins the scheme and host into the base address that
 * NotificationService falls back to.
 */
package com.fennolia.patient.model

object Config {
    const val PROTOCOL = "https"
    const val PRODUCTION_HOST = "portal.example"
    const val HOST = PRODUCTION_HOST
    const val PORT = ""
    const val INITIAL_URL = "${PROTOCOL}://${HOST}"
}
