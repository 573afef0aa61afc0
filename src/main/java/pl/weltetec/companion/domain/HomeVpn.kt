/*
 * Checks a home WireGuard tunnel setup, builds the client .conf text from it, and turns
 * reachability probe results into one message. The parsers (ipv4ToLong, parseCidr, parseHostPort,
 * validKey) feed validate, which collects Polish error messages. conf emits text only when
 * validate returns none, and routerTarget and lanTarget pick the probe endpoints that diagnose
 * later interprets. Everything is a stateless function over HomeVpnConfig.
 */
package pl.weltetec.companion.domain

import java.util.Base64

/** Walidacje i generator .conf — sama logika, bez Androida. */
object HomeVpn {
    /** Placeholder klucza prywatnego w .conf. */
    const val PRIVATE_KEY_PLACEHOLDER = "<KLUCZ_PRYWATNY_ZOSTAJE_W_APLIKACJI_WIREGUARD>"

    /**
     * Routes all IPv4 and IPv6 traffic; used as AllowedIPs in ALL_TRAFFIC mode.
     */
    private val ALL = listOf("0.0.0.0/0", "::/0")

    data class Cidr(val address: String, val prefix: Int) {
        override fun toString(): String = "$address/$prefix"

        /** Pierwszy host za adresem sieci (brama): sieć plus 1; dla /31 i /32 sam adres.
         * null gdy adres nie jest poprawnym IPv4. */
        fun firstHost(): String? {
            val n = ipv4ToLong(address) ?: return null
            // /31 and /32 have no separate network address, so the address itself is returned.
            if (prefix >= 31) return address
            val mask = if (prefix == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
            return longToIpv4((n and mask) + 1)
        }
    }

    /**
     * Whole name 1–253 characters, dot-separated labels of 1–63 letters, digits or hyphens, not
     * starting or ending with a hyphen; ${'$'} puts the end anchor into the raw string.
     */
    private val hostname = Regex("""^(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*${'$'}""")

    fun ipv4ToLong(s: String): Long? {
        val parts = s.trim().split('.')
        if (parts.size != 4) return null
        var n = 0L
        for (p in parts) {
            if (p.isEmpty() || p.length > 3 || !p.all { it.isDigit() }) return null
            val v = p.toInt()
            if (v > 255) return null
            n = (n shl 8) or v.toLong()
        }
        return n
    }

    private fun longToIpv4(n: Long): String =
        listOf(24, 16, 8, 0).joinToString(".") { ((n shr it) and 0xFF).toString() }

    /**
     * A prefix after '/' wins; otherwise defaultPrefix is used, and when that is null a bare
     * address is rejected. The address text is kept as written, not reduced to the network
     * address.
     */
    fun parseCidr(s: String, defaultPrefix: Int? = null): Cidr? {
        val t = s.trim()
        val (addr, pre) = if ('/' in t) {
            t.substringBefore('/') to (t.substringAfter('/').toIntOrNull())
        } else {
            t to defaultPrefix
        }
        return if (pre != null && pre in 0..32 && ipv4ToLong(addr) != null) Cidr(addr, pre) else null
    }

    /** host:port (IPv4/host lub [IPv6]:port). Zwraca (host, port). */
    fun parseHostPort(s: String): Pair<String, Int>? {
        val t = s.trim()
        val host: String
        val portStr: String
        // Bracketed form, e.g. "[fd00::1]:51820" gives host "fd00::1" and port text "51820"; ':'
        // must follow ']' directly.
        if (t.startsWith("[")) {
            val end = t.indexOf(']').takeIf { it > 0 } ?: return null
            if (t.getOrNull(end + 1) != ':') return null
            host = t.substring(1, end)
            portStr = t.substring(end + 2)
        } else {
            // Exactly one colon is allowed, so an unbracketed IPv6 address fails here.
            if (t.count { it == ':' } != 1) return null // gołe IPv6 bez nawiasów odrzucamy czytelnie
            host = t.substringBefore(':')
            portStr = t.substringAfter(':')
        }
        val port = portStr.toIntOrNull() ?: return null
        if (port !in 1..65535) return null
        val hostOk = if (!t.startsWith("[")) {
            if (host.all { it.isDigit() || it == '.' }) ipv4ToLong(host) != null
            else hostname.matches(host)
        } else host.isNotEmpty() && host.all { it.isLetterOrDigit() || it == ':' || it == '.' }
        return if (hostOk) host to port else null
    }

    fun validKey(s: String): Boolean {
        val t = s.trim()
        // 32 bytes encode to 44 base64 characters (one '=' padding). A decoding error is caught
        // and yields false.
        if (t.length != 44) return false
        return try {
            Base64.getDecoder().decode(t).size == 32
        } catch (e: Throwable) { false }
    }

    /** Pełna walidacja; lista komunikatów PL (puste = OK). */
    fun validate(c: HomeVpnConfig): List<String> = buildList {
        // Checks are independent, so every problem is reported at once. The tunnel net needs an
        // explicit prefix, while the phone address defaults to /32. Blank DNS and probe fields
        // count as unset.
        if (parseHostPort(c.endpoint) == null) add("Endpoint: wpisz host:port serwera (UDP).")
        if (!validKey(c.serverPublicKey)) add("Klucz publiczny serwera: 44 znaki base64.")
        if (parseCidr(c.tunnelNet) == null) add("Sieć tunelu: adres/prefiks, np. a.b.c.0/24.")
        if (parseCidr(c.phoneAddress, 32) == null) add("Adres telefonu w tunelu: IPv4 (opcjonalnie /32).")
        if (c.mode == VpnMode.HOME_ONLY && parseCidr(c.lanNet) == null) {
            add("Sieć domowa (LAN): adres/prefiks, np. a.b.c.0/24.")
        }
        if (c.dns.isNotBlank() && ipv4ToLong(c.dns) == null) add("DNS: adres IPv4 albo puste.")
        if (c.keepalive !in 0..65535) add("Keepalive: 0–65535 s.")
        if (c.routerProbe.isNotBlank() && parseHostPort(c.routerProbe) == null) add("Test routera: host:port.")
        if (c.lanProbe.isNotBlank() && parseHostPort(c.lanProbe) == null) add("Test LAN: host:port.")
    }

    fun allowedIps(c: HomeVpnConfig): List<String> = when (c.mode) {
        VpnMode.ALL_TRAFFIC -> ALL
        VpnMode.HOME_ONLY -> {
            listOfNotNull(parseCidr(c.tunnelNet)?.toString(), parseCidr(c.lanNet)?.toString()).distinct()
        }
    }

    /** Gotowy plik .conf (null gdy konfiguracja niepelna/nieprawidlowa). */
    fun conf(c: HomeVpnConfig): String? {
        // An empty validate result guarantees that phoneAddress parses, so the !! on the next line
        // cannot throw.
        if (validate(c).isNotEmpty()) return null
        val ph = parseCidr(c.phoneAddress, 32)!!
        return buildString {
            appendLine("[Interface]")
            appendLine("# Klucz prywatny zostaje w aplikacji WireGuard — Companion go nie zna.")
            appendLine("PrivateKey = $PRIVATE_KEY_PLACEHOLDER")
            appendLine("Address = $ph")
            if (c.dns.isNotBlank()) appendLine("DNS = ${c.dns.trim()}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${c.serverPublicKey.trim()}")
            appendLine("AllowedIPs = ${allowedIps(c).joinToString(", ")}")
            appendLine("Endpoint = ${c.endpoint.trim()}")
            // A keepalive of 0 leaves the line out.
            if (c.keepalive > 0) appendLine("PersistentKeepalive = ${c.keepalive}")
        }
    }

    /** Cel testu routera: jawny router (host:port) albo domyślnie brama tunelu:80. */
    fun routerTarget(c: HomeVpnConfig): Pair<String, Int>? {
        if (c.routerProbe.isNotBlank()) parseHostPort(c.routerProbe)?.let { return it }
        val tn = parseCidr(c.tunnelNet) ?: return null
        val gw = tn.firstHost() ?: return null
        return gw to 80
    }

    fun lanTarget(c: HomeVpnConfig): Pair<String, Int>? {
        // Blank means no LAN test, and the caller gets null.
        if (c.lanProbe.isBlank()) return null
        return parseHostPort(c.lanProbe)
    }

    enum class Probe { OPEN, REFUSED, TIMEOUT, SKIPPED }

    /**
     * Diagnoza wyników testów — zwraca jeden zrozumiały komunikat.
     * vpnActive == null -> status nieznany, nie traktujemy go jak wyłączonego tunelu.
     */
    fun diagnose(vpnActive: Boolean?, router: Probe, lan: Probe, c: HomeVpnConfig): String {
        // A refused connection still proves the packet reached a live host through the tunnel.
        fun ok(p: Probe) = p == Probe.OPEN || p == Probe.REFUSED // REFUSED = zywy host odrzucil port = ruch przeszedl
        // Branch order matters: any answer is checked before vpnActive == false. A null status
        // therefore never reports the tunnel as off, and a skipped router probe is blamed only
        // when nothing answered.
        return when {
            ok(router) && (ok(lan) || lan == Probe.SKIPPED) -> if (lan == Probe.SKIPPED)
                "✅ Router w tunelu odpowiada. Wpisz host w LAN, żeby sprawdzić dom."
            else "✅ Dom działa: router i LAN odpowiadają."
            // Here the LAN probe timed out, since SKIPPED was taken by the previous branch.
            ok(router) && !ok(lan) -> if (c.mode == VpnMode.HOME_ONLY)
                "⚠ Router działa, LAN nie: brak sieci LAN w AllowedIPs tunelu w aplikacji WireGuard albo brak routingu/NAT z sieci tunelu do LAN na routerze."
            else "⚠ Router działa, LAN nie: sprawdź routing/NAT z sieci tunelu do LAN na routerze."
            ok(lan) -> "✅ LAN odpowiada. Router milczy na porcie testu (pewnie filtr portu), tunel działa."
            vpnActive == false -> "❌ Tunel nie jest włączony. Włącz go w aplikacji WireGuard i powtórz test."
            router == Probe.SKIPPED -> "❌ Brak celu testu routera: wpisz sieć tunelu albo host:port routera."
            else -> "❌ Router w tunelu nie odpowiada: sprawdź endpoint i port UDP, klucze po obu stronach, keepalive oraz to, czy w aplikacji WireGuard jest uzgadnianie (handshake)."
        }
    }
}
