/*
 * Keeps the home VPN settings in private SharedPreferences, writes a WireGuard-style config text
 * to app storage, and checks connectivity. load and save mirror each other key for key, so a new
 * field must be added to both. vpnActive reads the active network's transports. probe makes a TCP
 * connect off the main thread and sorts the outcome into OPEN, REFUSED, TIMEOUT or SKIPPED, using
 * isRefusal to tell a refusal from other failures.
 */
package pl.weltetec.companion.work

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.weltetec.companion.domain.HomeVpn
import pl.weltetec.companion.domain.HomeVpnConfig
import pl.weltetec.companion.domain.VpnMode

object HomeVpnStore {
    /**
     * Preference file name that load and save share.
     */
    private const val FILE = "home_vpn"

    fun load(ctx: Context): HomeVpnConfig {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Absent strings load as empty, keepalive as 25; a missing or unknown mode makes valueOf
        // throw, so for example a stored "FOO" falls back to HOME_ONLY.
        return HomeVpnConfig(
            endpoint = p.getString("endpoint", "") ?: "",
            serverPublicKey = p.getString("serverPublicKey", "") ?: "",
            tunnelNet = p.getString("tunnelNet", "") ?: "",
            phoneAddress = p.getString("phoneAddress", "") ?: "",
            lanNet = p.getString("lanNet", "") ?: "",
            dns = p.getString("dns", "") ?: "",
            keepalive = p.getInt("keepalive", 25),
            mode = runCatching { VpnMode.valueOf(p.getString("mode", null) ?: "") }
                .getOrDefault(VpnMode.HOME_ONLY),
            routerProbe = p.getString("routerProbe", "") ?: "",
            lanProbe = p.getString("lanProbe", "") ?: "",
        )
    }

    /**
     * Strings are trimmed before storing, so load never returns surrounding spaces; mode is stored
     * by enum name to match valueOf in load.
     */
    fun save(ctx: Context, c: HomeVpnConfig) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString("endpoint", c.endpoint.trim())
            .putString("serverPublicKey", c.serverPublicKey.trim())
            .putString("tunnelNet", c.tunnelNet.trim())
            .putString("phoneAddress", c.phoneAddress.trim())
            .putString("lanNet", c.lanNet.trim())
            .putString("dns", c.dns.trim())
            .putInt("keepalive", c.keepalive)
            .putString("mode", c.mode.name)
            .putString("routerProbe", c.routerProbe.trim())
            .putString("lanProbe", c.lanProbe.trim())
            .apply()
    }

    /** Zapisuje plik .conf w prywatnym katalogu aplikacji (notes/vpn/dom.conf). Nie do logów. */
    fun confFile(ctx: Context, text: String): File {
        // mkdirs makes the directory if needed; writeText overwrites any previous dom.conf on
        // every call.
        val dir = File(ctx.filesDir, "notes/vpn").apply { mkdirs() }
        return File(dir, "dom.conf").apply { writeText(text) }
    }

    /** Przybliżenie „VPN aktywny": aktywna sieć niesie transport VPN.
     *  null, gdy nie da się tego ustalić. */
    fun vpnActive(ctx: Context): Boolean? = runCatching {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork
        // Yields null when the active network or its capabilities are absent, or when any call
        // throws, and false for a non-VPN network.
        cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }.getOrNull()

    /**
     * Wynik TCP-connect rozróżniający klasę awarii:
     * OPEN, [HomeVpn.Probe.REFUSED] (ECONNREFUSED — host odpowiedział odmową)
     * oraz TIMEOUT (brak odpowiedzi). Cel null → SKIPPED.
     */
    suspend fun probe(target: Pair<String, Int>?, timeoutMs: Int = 3000): HomeVpn.Probe {
        return withContext(Dispatchers.IO) {
            if (target == null) return@withContext HomeVpn.Probe.SKIPPED
            try {
                // use closes the socket whether or not connect succeeds; timeoutMs bounds only the
                // connect.
                Socket().use { s -> s.connect(InetSocketAddress(target.first, target.second), timeoutMs) }
                HomeVpn.Probe.OPEN
            } catch (e: ConnectException) {
                // Komunikat odmowy ("Connection refused" / ECONNREFUSED) = REFUSED,
                // każdy inny błąd połączenia = TIMEOUT.
                if (isRefusal(e.message)) HomeVpn.Probe.REFUSED else HomeVpn.Probe.TIMEOUT
            } catch (_: Exception) {
                // Timeout, reset połączenia, błąd DNS itd. — brak odpowiedzi = TIMEOUT.
                HomeVpn.Probe.TIMEOUT
            }
        }
    }

    /** Czy komunikat wyjątku [java.net.ConnectException] oznacza odmowę połączenia
     *  (ECONNREFUSED lub "Connection refused" bez względu na wielkość liter),
     *  a nie problem ścieżki. */
    internal fun isRefusal(message: String?): Boolean {
        // A message such as "failed to connect (ECONNREFUSED)" is a refusal; "connect timed out"
        // is not, so probe reports TIMEOUT.
        val m = message.orEmpty()
        return "ECONNREFUSED" in m || m.contains("Connection refused", ignoreCase = true)
    }
}
