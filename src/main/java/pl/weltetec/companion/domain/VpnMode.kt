/*
 * Defines two VPN modes, each carrying a label string.
 */
package pl.weltetec.companion.domain

/** Tryb VPN. */
enum class VpnMode(val label: String) {
    HOME_ONLY(""),
    ALL_TRAFFIC("");
}
