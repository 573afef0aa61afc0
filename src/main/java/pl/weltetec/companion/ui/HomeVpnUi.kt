/*
 * Renders a settings form that edits a home VPN configuration kept in local Compose state, loaded
 * once from HomeVpnStore. Each field change replaces the whole config through copy and routes
 * through edit. On every recomposition the current config goes to HomeVpn.validate, which produces
 * the error lines, and to HomeVpn.conf, which produces the config text. That text decides whether
 * the copy and test buttons are enabled and whether the preview is shown. Saving goes through
 * HomeVpnStore.save and confFile. The tunnel test probes HomeVpn.routerTarget and then
 * HomeVpn.lanTarget in a coroutine, shows each result through the pl mapping and adds
 * HomeVpn.diagnose.
 */
package pl.weltetec.companion.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pl.weltetec.companion.domain.HomeVpn
import pl.weltetec.companion.domain.HomeVpnConfig
import pl.weltetec.companion.domain.VpnMode
import pl.weltetec.companion.work.HomeVpnStore

// Home-VPN settings panel. Assembles the WireGuard config text for the user; the private key
// stays in the WireGuard app and is never entered here.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeVpnSettings() {
    val ctx = LocalContext.current
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // The config is read from the store through the application context only when the panel enters
    // composition. remember has no key, so later changes to the store are not seen until the panel
    // leaves composition and comes back.
    var c by remember { mutableStateOf(HomeVpnStore.load(ctx.applicationContext)) }
    // The form stays collapsed behind the configure button until that button is tapped, and
    // nothing here sets it back to false.
    var open by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    // This flag disables the test button while a probe run is in flight, so repeated taps cannot
    // start overlapping runs.
    var testing by remember { mutableStateOf(false) }
    // Every field edit also clears the last status message.
    fun edit(f: (HomeVpnConfig) -> HomeVpnConfig) { c = f(c); info = null }

    SectionTitle("🏠 VPN do domu")
    Panel {
        Column(horizontalAlignment = Alignment.Start) {
            Text("Companion składa konfigurację dla aplikacji WireGuard i sprawdza, czy widać dom. Klucz prywatny zostaje w aplikacji WireGuard — tu go nie wpisujesz. Nic stąd nie idzie na serwer.", style = MaterialTheme.typography.bodySmall)
            if (!open) {
                TermOutlinedButton(onClick = { open = true }, modifier = Modifier.padding(top = 6.dp)) {
                    Text("Skonfiguruj VPN do domu")
                }
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // There is one toggle per VpnMode value, and the current mode gets the filled
                    // marker. Only HOME_ONLY gets the split label, and every other mode is
                    // labelled as full tunnel.
                    VpnMode.values().forEach { mode ->
                        TermOutlinedButton(onClick = { edit { it.copy(mode = mode) } }) {
                            Text((if (c.mode == mode) "◉ " else "○ ") + if (mode == VpnMode.HOME_ONLY) "tylko wybrane" else "cały ruch")
                        }
                    }
                }
                val tip = if (c.mode == VpnMode.HOME_ONLY) "Przez tunel idzie tylko sieć tunelu i LAN domu, reszta normalnie (split tunnel)." else "Cały ruch telefonu idzie przez dom (wolniej, ale też publiczne Wi-Fi jest zabezpieczone)."
                Text(tip, style = MaterialTheme.typography.labelSmall, color = Palette.muted)
                Field("Endpoint serwera (host:port)", c.endpoint, "nazwa-hosta:port") { v -> edit { it.copy(endpoint = v) } }
                Field("Klucz publiczny serwera", c.serverPublicKey, "44 znaki base64") { v -> edit { it.copy(serverPublicKey = v) } }
                Field("Sieć tunelu (CIDR)", c.tunnelNet, "a.b.c.0/24") { v -> edit { it.copy(tunnelNet = v) } }
                Field("Adres telefonu w tunelu", c.phoneAddress, "a.b.c.2/32") { v -> edit { it.copy(phoneAddress = v) } }
                Field("Sieć domowa LAN (CIDR)", c.lanNet, "a.b.c.0/24") { v -> edit { it.copy(lanNet = v) } }
                Field("DNS domowy (opcjonalnie)", c.dns, "a.b.c.d") { v -> edit { it.copy(dns = v) } }
                // Keepalive input keeps only digits and at most five of them. For example, typing
                // "2 5s" keeps "25" and stores 25, and clearing the field stores 0 because
                // toIntOrNull gives null on an empty string.
                OutlinedTextField(
                    value = c.keepalive.toString(),
                    onValueChange = { v -> edit { it.copy(keepalive = v.filter { ch -> ch.isDigit() }.take(5).toIntOrNull() ?: 0) } },
                    label = { Text("PersistentKeepalive (s, 0–65535)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Field("Test: router w tunelu (host:port, puste = .1 sieci tunelu:80)", c.routerProbe, "a.b.c.1:80") { v -> edit { it.copy(routerProbe = v) } }
                Field("Test: host w LAN (host:port)", c.lanProbe, "a.b.c.d:port") { v -> edit { it.copy(lanProbe = v) } }
                // Validation and config assembly are recomputed from the current c on each
                // recomposition, so the errors and the preview follow every keystroke. A null conf
                // disables copy and test and hides the preview.
                val problems = HomeVpn.validate(c)
                problems.forEach { Text("• $it", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error) }
                val conf = HomeVpn.conf(c)
                FlowRow(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only a valid config (conf != null) is stored, with its .conf file. When it
                    // is invalid, the edits stay in memory but are not stored.
                    TermOutlinedButton(onClick = { info = if (conf != null) { HomeVpnStore.save(ctx.applicationContext, c); HomeVpnStore.confFile(ctx.applicationContext, conf); "Zapisane. Telefon Trybu domowego sam dostanie nowy konfig." } else "Uzupełnij poprawnie wszystkie pola poniżej." }) { Text("Zapisz") }
                    TermOutlinedButton(
                        onClick = { if (conf != null) { clip.setText(AnnotatedString(conf)); info = "Konfiguracja WireGuard skopiowana. Wklej we właściwe miejsce w aplikacji WireGuard." } },
                        enabled = conf != null,
                    ) { Text("Kopiuj konfigurację WireGuard") }
                    // The button sets the status to checking before launching the coroutine. The
                    // two probes run one after the other in the composition's scope, and testing
                    // is cleared only after both return. The result line joins both probe outcomes
                    // and the diagnosis.
                    TermOutlinedButton(
                        onClick = {
                            testing = true; info = "Sprawdzam…"
                            scope.launch {
                                val router = HomeVpnStore.probe(HomeVpn.routerTarget(c))
                                val lan = HomeVpnStore.probe(HomeVpn.lanTarget(c))
                                info = "Router w tunelu: ${router.pl()} · host w LAN: ${lan.pl()}\n" +
                                    HomeVpn.diagnose(HomeVpnStore.vpnActive(ctx), router, lan, c)
                                testing = false
                            }
                        },
                        enabled = conf != null && !testing,
                    ) { Text("Sprawdź tunel") }
                }
                // info is copied into a local val because a delegated state property cannot be
                // smart-cast to non-null.
                val shownInfo = info
                if (shownInfo != null) {
                    Text(shownInfo, style = MaterialTheme.typography.bodySmall, color = Palette.accent, modifier = Modifier.padding(top = 4.dp))
                }
                // The preview shows exactly the text that the copy button places on the clipboard.
                if (conf != null) {
                    Text(conf, style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace), color = Palette.muted,
                        modifier = Modifier.padding(top = 6.dp))
                }
                Text("Jak użyć: w aplikacji WireGuard otwórz istniejący tunel → edytuj → w sekcji Peer wpisz AllowedIPs (i DNS w sekcji Interface), zapisz. Nowy tunel: utwórz w aplikacji WireGuard (wygeneruje klucz), przepisz resztę z tej konfiguracji, a klucz publiczny telefonu dodaj na routerze. Router działa, a LAN nie? Brak sieci LAN w AllowedIPs albo routingu/NAT na routerze.",
                    style = MaterialTheme.typography.labelSmall, color = Palette.muted,
                    modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}

/**
 * Field is a single-line, full-width text field with a label and a placeholder. It holds no state
 * of its own: the value comes from the caller's config, and every change goes back through the
 * caller's edit.
 */
@Composable
private fun Field(label: String, value: String, hint: String, onChange: (String) -> Unit) =
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, placeholder = { Text(hint) }, singleLine = true, modifier = Modifier.fillMaxWidth())

/**
 * Maps probe outcomes to short status marks. REFUSED still counts as a success because a refused
 * connection means the host answered. Only TIMEOUT shows the failure mark, and SKIPPED shows a
 * dash.
 */
private fun HomeVpn.Probe.pl(): String = when (this) {
    HomeVpn.Probe.OPEN -> "✅"
    HomeVpn.Probe.REFUSED -> "✅ (port zamknięty)"
    HomeVpn.Probe.TIMEOUT -> "❌"
    HomeVpn.Probe.SKIPPED -> "—"
}
