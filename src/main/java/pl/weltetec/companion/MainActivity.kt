/*
 * Hosts the whole Compose UI in one activity and routes incoming ACTION_SEND shares into the two
 * view models. onCreate asks for the notification permission on API 33 and above, handles the
 * launching intent only on a fresh start, then sets MainScreen as content; onNewIntent sends later
 * shares down the same share path. MainScreen collects MainViewModel state, the server capability
 * cache and the shared-text flow, builds the visible tab list from them, and merges both view
 * models' message flows into one snackbar host. The chosen tab is saved across recreation and
 * falls back to "now" whenever its key is no longer offered.
 */
package pl.weltetec.companion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.merge
import pl.weltetec.companion.ui.ChronicleAndWorld
import pl.weltetec.companion.ui.CompanionTheme
import pl.weltetec.companion.ui.DeadlinesScreen
import pl.weltetec.companion.ui.GeminiDialog
import pl.weltetec.companion.ui.MainViewModel
import pl.weltetec.companion.ui.NotesViewModel
import pl.weltetec.companion.ui.NowScreen
import pl.weltetec.companion.ui.Palette
import pl.weltetec.companion.ui.SettingsScreen
import pl.weltetec.companion.ui.TerminalHeader
import pl.weltetec.companion.ui.WorkScreen
import pl.weltetec.companion.ui.scanlines
import pl.weltetec.companion.ui.workTabVisible
import pl.weltetec.companion.work.ServerCache

/**
 * The app's one screen: the terminal header, the tabs over [MainViewModel]'s state and the snackbar.
 * Notifier and NowWidget open it with SINGLE_TOP, so a share arriving while it runs comes through
 * [onNewIntent].
 */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity by viewModels(), so it outlives configuration changes; share() writes
     * to it and MainScreen reads from the same instance.
     */
    private val vm: MainViewModel by viewModels()
    /**
     * Receives shared files as notes and supplies the second message flow that the snackbar
     * merges.
     */
    private val notes: NotesViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bez zgody Notifier po cichu nic nie pokazuje (API 33+).
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // A recreated activity keeps its intent, which was already handled.
        if (savedInstanceState == null) share(intent)
        // MainScreen gets the same activity-scoped instances that share() has just written to, so
        // a share handled above is already in state on first composition.
        setContent { MainScreen(vm, notes) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is passed straight to share() rather than read back through getIntent(), so
        // each new share is handled exactly once.
        share(intent)
    }

    /** Udostępniony tekst → pole szybkiego dodania na Teraz; plik → notatka. */
    private fun share(i: Intent) {
        // Any other action, such as a launcher start or a notification tap, leaves both view
        // models untouched.
        if (i.action != Intent.ACTION_SEND) return
        val text = i.getStringExtra(Intent.EXTRA_TEXT)
        // IntentCompat reads the typed Uri extra the same way on every API level; only one stream
        // is read.
        val file = IntentCompat.getParcelableExtra(i, Intent.EXTRA_STREAM, Uri::class.java)
        // A file takes precedence: when both a file and text arrive, the text becomes the note
        // body and sharedText is not set. With neither a file nor text, nothing happens. The
        // trailing lambda is passed empty.
        if (file != null) notes.save(text.orEmpty(), listOf(file), emptyList(), null, null, false) {}
        else if (text != null) vm.sharedText.value = text
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScreen(vm: MainViewModel, notes: NotesViewModel) {
    val s by vm.state.collectAsState()
    // Caps come from the process-wide ServerCache, so a capability change can add or remove the
    // work tab while the screen is showing.
    val caps = ServerCache.state.collectAsState().value.caps
    // Remembered so that the effect below and the Scaffold's SnackbarHost use the same host across
    // recompositions.
    val host = remember { SnackbarHostState() }
    // `act` may end with nothing to say; blank messages are skipped.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so there is one collector while MainScreen stays composed. showSnackbar
        // suspends until the bar is dismissed, so messages from both models appear one at a time
        // in arrival order.
        merge(vm.messages, notes.messages).filter { it.isNotBlank() }.collect { host.showSnackbar(it) }
    }
    // Key → label; "Praca" only when the server offers work and workplaces.
    val tabs = listOfNotNull(
        "now" to "Teraz", "deadlines" to "Terminy", "life" to "Życie",
        if (workTabVisible(caps)) "work" to "Praca" else null,
        "settings" to s.lex.integrations,
    )
    // The key is stored rather than an index, so the choice survives rotation and stays correct
    // when the work tab appears or disappears.
    var tab by rememberSaveable { mutableStateOf("now") }
    val g by vm.geminiUi.collectAsState()
    // Shared text lands in the quick-add field, which is on Teraz.
    val shared by vm.sharedText.collectAsState()
    // Keyed on the value, so each new non-null share switches to Teraz; null and a repeat of the
    // same text do nothing.
    LaunchedEffect(shared) { if (shared != null) tab = "now" }
    // Runs before indexOfFirst below. For example, with "work" saved but caps now hiding it,
    // indexOfFirst would return -1; resetting to "now" keeps the selected index valid.
    if (tabs.none { it.first == tab }) tab = "now"
    CompanionTheme(s.prefs.skin) {
        Scaffold(
            containerColor = Palette.bg,
            topBar = { TerminalHeader(s.planCache.online, s.outboxCount, onGemini = { vm.openGemini() }) },
            snackbarHost = { SnackbarHost(host) { MainSnackbar(it) } },
        ) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().scanlines()) {
                // The index follows the key: with work hidden, "settings" sits at index 3, and at
                // index 4 otherwise.
                ScrollableTabRow(tabs.indexOfFirst { it.first == tab }, containerColor = Palette.surface2, edgePadding = 0.dp,
                    contentColor = Palette.accent) {
                    tabs.forEach { (key, label) ->
                        Tab(selected = tab == key, onClick = { tab = key }, text = { Text(label) })
                    }
                }
                // There is no else branch; the guard above ensures tab is one of the listed keys,
                // so exactly one screen renders.
                when (tab) {
                    "now" -> NowScreen(s, vm)
                    "life" -> ChronicleAndWorld(s, vm)
                    "deadlines" -> DeadlinesScreen(s, vm)
                    "work" -> WorkScreen(s, vm)
                    "settings" -> SettingsScreen(s, vm)
                }
            }
            // Arkusz czatu z Gemini, otwierany z nagłówka albo z karty zadania.
            if (g.visible) ModalBottomSheet(onDismissRequest = vm::closeGemini, containerColor = Palette.surface2) {
                // The sheet stays composed while g.visible is true; dismissal goes through
                // vm.closeGemini.
                GeminiDialog(s, g, vm)
            }
        }
    }
}
