/*
 * Holds the home VPN tunnel settings as plain strings that are empty by default, with the mode
 * defaulting to home-only.
 */
package pl.weltetec.companion.domain

/**
 * Config of the home VPN tunnel.
 */
data class HomeVpnConfig(
    val endpoint: String = "",
    val serverPublicKey: String = "",
    val tunnelNet: String = "",
    val phoneAddress: String = "",
    val lanNet: String = "",
    val dns: String = "",
    val keepalive: Int = DEFAULT_KEEPALIVE,
    val mode: VpnMode = VpnMode.HOME_ONLY,
    val routerProbe: String = "",
    val lanProbe: String = "",
) {
    companion object {
        /**
         * Keepalive value the constructor uses when none is passed.
         */
        const val DEFAULT_KEEPALIVE = 25
    }
}
