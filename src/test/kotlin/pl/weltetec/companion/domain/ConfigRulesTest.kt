/*
 * Checks pure helpers without Android: VPN settings validation and config text, infra alert
 * notification against previously seen levels, release parsing and version comparison, Gemini
 * reply parsing into proposed actions, and work-log input validation. Each test builds its inputs
 * inline and compares whole results where it can.
 */
package pl.weltetec.companion.domain

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test
import pl.weltetec.companion.domain.GeminiBridge.ProposedAction
import pl.weltetec.companion.integrations.Http

class ConfigRulesTest {
    private fun json(s: String) = Http.json.parseToJsonElement(s)

    /**
     * A valid config yields no errors. In its text the phone address gets /32 and split mode
     * routes the tunnel and LAN nets. ALL_TRAFFIC routes everything instead, and keepalive 0 drops
     * the keepalive line.
     */
    @Test fun homeVpnValidateAndConf() {
        val ok = HomeVpnConfig(endpoint = "vpn.example.org:51820", serverPublicKey = "A".repeat(43) + "=",
            tunnelNet = "10.8.0.0/24", phoneAddress = "10.8.0.2", lanNet = "192.168.1.0/24", dns = "10.8.0.1")
        assertEquals(emptyList<String>(), HomeVpn.validate(ok))
        val conf = HomeVpn.conf(ok)!!
        assertTrue(conf.contains("Address = 10.8.0.2/32\nDNS = 10.8.0.1\n"))
        assertTrue(conf.contains("AllowedIPs = 10.8.0.0/24, 192.168.1.0/24\nEndpoint = vpn.example.org:51820\nPersistentKeepalive = 25"))
        assertTrue(HomeVpn.conf(ok.copy(mode = VpnMode.ALL_TRAFFIC))!!.contains("AllowedIPs = 0.0.0.0/0, ::/0\n"))
        assertFalse(HomeVpn.conf(ok.copy(keepalive = 0))!!.contains("PersistentKeepalive"))

        // Five fields are broken at once, five errors come back and conf refuses to build. The
        // IPv6 endpoint passes only when bracketed, and in ALL_TRAFFIC mode an empty LAN net and
        // an empty DNS are accepted.
        val bad = ok.copy(endpoint = "fd00::1:51820", serverPublicKey = "abc", lanNet = "", dns = "dns", keepalive = 70000)
        assertEquals(5, HomeVpn.validate(bad).size)
        assertNull(HomeVpn.conf(bad))
        assertEquals(emptyList<String>(), HomeVpn.validate(bad.copy(endpoint = "[fd00::1]:51820",
            serverPublicKey = ok.serverPublicKey, mode = VpnMode.ALL_TRAFFIC, dns = "", keepalive = 25)))
    }

    /**
     * The seen levels go through encode and decode first. a, raised to critical, is notified as
     * critical and the new b as a warning. Unchanged c and lowered e notify nothing, and the INFO
     * alert d is neither notified nor kept in next.
     */
    @Test fun infraNotifyDecide() {
        fun a(id: String, level: InfraLevel) = InfraAlert(id, level, null, id, null, null, null, null, null)
        val seen = InfraNotify.decode(InfraNotify.encode(mapOf("a" to "warning", "c" to "warning", "e" to "critical")))
        val d = InfraNotify.decide(seen, listOf(a("a", InfraLevel.CRITICAL), a("b", InfraLevel.WARNING),
            a("c", InfraLevel.WARNING), a("d", InfraLevel.INFO), a("e", InfraLevel.WARNING)))
        assertEquals(listOf("a"), d.critical.map { it.id })
        assertEquals(listOf("b"), d.warning.map { it.id })
        assertEquals(mapOf("a" to "critical", "b" to "warning", "c" to "warning", "e" to "warning"), d.next)
        // The same feed again notifies nothing.
        val again = InfraNotify.decide(d.next, listOf(a("a", InfraLevel.CRITICAL), a("b", InfraLevel.WARNING)))
        assertTrue(again.critical.isEmpty() && again.warning.isEmpty())
    }

    /**
     * parse strips the leading v to form the version and trims the body. It skips
     * companion-full.apk and non-apk assets, and reads a size given as a string as a number.
     */
    @Test fun updatesIsNewer() {
        val rel = Updates.parse(json("""{"tag_name":"v1.2.3","body":" Poprawki ","assets":[
            {"name":"companion-full.apk","browser_download_url":"https://x/full.apk","size":9},
            {"name":"app.apk","browser_download_url":"https://x/app.apk","size":"1234"},
            {"name":"notes.txt","browser_download_url":"https://x/n.txt"}]}"""))!!
        assertEquals(Updates.Release("v1.2.3", "1.2.3", "Poprawki", "app.apk", "https://x/app.apk", 1234), rel)
        assertTrue(Updates.isNewer(rel, "1.2.0"))
        // A pre-release suffix sorts below the plain version, and 1.10 compares numerically above
        // 1.2.3.
        assertTrue(Updates.isNewer(rel, "v1.2.3-beta"))
        assertFalse(Updates.isNewer(rel, "1.2.3"))
        assertFalse(Updates.isNewer(rel, "1.10"))
        // A release marked prerelease parses to null.
        assertNull(Updates.parse(json("""{"tag_name":"v2","prerelease":true,"assets":[]}""")))
        // The clone URL loses .git and its trailing slash and becomes the API path for the latest
        // release.
        assertEquals("https://git.example.org/api/v1/repos/owner/app/releases/latest",
            Updates.latestUrl("https://git.example.org/owner/app.git/"))
    }

    /**
     * The reply text is the part before the fenced json block, and the model comes from the root.
     * A split step estimate of 90 comes back as 60, a missing estimate as 15, and a step without a
     * title is dropped. minutesFromNow given as a string is still read, the unknown kind is
     * dropped, and SYNC matches regardless of case.
     */
    @Test fun geminiParseResponse() {
        val content = "Proponuję tak:\n```json\n{\"actions\":[" +
            "{\"kind\":\"split\",\"questUid\":\"q1\",\"steps\":[{\"title\":\"A\",\"estimateMin\":90},{\"title\":\"B\"},{\"estimateMin\":5}]}," +
            "{\"kind\":\"defer\",\"questUid\":\"q2\",\"minutesFromNow\":\"30\"},{\"kind\":\"teleport\"},{\"kind\":\"SYNC\"}]}\n```"
        val root = json("""{"model":"m1","choices":[{"message":{"content":${JsonPrimitive(content)}}}]}""")
        val r = GeminiBridge.parseResponse(root, NOW)
        assertEquals("Proponuję tak:", r.text)
        assertEquals("m1", r.model)
        assertEquals(listOf(
            ProposedAction.SplitQuest("q1", "q1", listOf("A" to 60, "B" to 15)),
            ProposedAction.DeferQuest("q2", "q2", NOW + 30 * 60_000L, "przez most Gemini"),
            ProposedAction.SyncNow,
        ), r.actions)

        // A text field holding the JSON itself also parses, and an empty reply is replaced by a
        // default prompt.
        val whole = GeminiBridge.parseResponse(json("""{"text":"{\"reply\":\"\",\"actions\":[{\"kind\":\"energy\",\"level\":\"low\"}]}"}"""), NOW)
        assertEquals("Gotowe — wybierz akcję poniżej.", whole.text)
        assertEquals(listOf(ProposedAction.SetEnergy(Energy.LOW)), whole.actions)
        // A root with neither choices nor text throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { GeminiBridge.parseResponse(json("{}"), NOW) }
    }

    /**
     * validate returns null when the input passes and a single message otherwise. Dates run from
     * 400 days back to tomorrow, minutes from 0 to 1440 and km from 0 to 2000. NaN km fails, this
     * workplace refuses km, zero minutes without km fails, and notes are capped at 500 characters.
     */
    @Test fun workLogValidate() {
        val wp = Workplace("w", "Biuro", "", WorkMode.FIXED, logHours = true)
        val today = LocalDate.of(2025, 3, 12)
        fun v(date: LocalDate = today, min: Int? = null, km: Double? = null, note: String? = null) =
            WorkLog.validate(wp, date, min, km, note, today)
        assertNull(v(min = 480))
        assertNull(v(date = today.plusDays(1), min = 60))
        assertEquals("Data najwyżej jutro.", v(date = today.plusDays(2), min = 60))
        assertEquals("Data najwyżej 400 dni wstecz.", v(date = today.minusDays(401), min = 60))
        assertEquals("Czas: 0–1440 minut.", v(min = 1441))
        assertEquals("Kilometry: 0–2000.", v(km = Double.NaN))
        assertEquals("Biuro: bez ewidencji km.", v(km = 12.0))
        assertEquals("Podaj czas albo kilometry.", v(min = 0))
        assertEquals("Notatka do 500 znaków.", v(min = 60, note = "x".repeat(501)))
    }
}
