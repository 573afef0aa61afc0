package pl.weltetec.companion.work

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.data.OutboxTarget
import pl.weltetec.companion.data.Repository.AddTarget
import pl.weltetec.companion.data.UsageEntity
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.integrations.Http
import pl.weltetec.companion.secrets.SecretStore.Key
import stubs.CompanionStub
import stubs.LeantimeStub
import stubs.StubServer
import stubs.VikunjaStub

/**
 * ShadowStartWork gives CompanionApp's startup a WorkManager that stores enqueued work but never
 * runs it, so sync happens only where a test calls SyncEngine directly.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStartWork::class])
class SyncTest {
    private val app = ApplicationProvider.getApplicationContext<CompanionApp>()
    private val token = "stub-token"
    /**
     * The shared token is both the stubs' required key and the value configure stores as every
     * secret, so authorised calls pass until a test swaps a secret.
     */
    private val companion = CompanionStub(token).apply { start() }
    private val vikunja = VikunjaStub(token).apply { start() }
    private val leantime = LeantimeStub(token).apply { start() }
    /**
     * Constructing DeadProxy sets the https.proxyHost and https.proxyPort system properties, so
     * from here on all HTTPS traffic in this JVM is routed to it.
     */
    private val proxy = DeadProxy()
    /**
     * A getter, so app.repo is read on every use rather than captured once when the test instance
     * is built.
     */
    private val repo get() = app.repo

    @After fun stop() {
        // Closing the proxy also clears the proxy system properties, which keeps them from
        // reaching the next test.
        listOf(companion, vikunja, leantime, proxy).forEach { it.close() }
        app.db.close()
    }

    /**
     * The body is parsed before sending, so a malformed JSON literal fails here and not at the
     * stub; any method other than "PUT" is sent as POST.
     */
    private fun call(s: StubServer, method: String, path: String, body: String) = Json.parseToJsonElement(body).let {
        if (method == "PUT") Http.put(s.url + path, token, it) else Http.post(s.url + path, token, it)
    }

    /** Sets what a user sets in Wrota: addresses and tokens ([withVikunja] = Vikunja configured). */
    private fun configure(withVikunja: Boolean) {
        app.settings.update {
            it.copy(weltetecUrl = companion.url, vikunjaUrl = vikunja.url, leantimeUrl = leantime.url,
                lunetaGames = "blue_archive", usageUpload = true)
        }
        for (k in listOf(Key.WELTETEC_TOKEN, Key.TODOIST_TOKEN, Key.LEANTIME_KEY)) app.secrets.put(k, token)
        app.secrets.put(Key.VIKUNJA_TOKEN, if (withVikunja) token else null)
    }

    /**
     * The title is spliced raw into the JSON-RPC literal, so it must not contain quotes or
     * backslashes.
     */
    private fun addTicket(title: String) = call(leantime, "POST", "/api/jsonrpc",
        """{"jsonrpc":"2.0","id":1,"method":"leantime.rpc.tickets.addTicket","params":{"values":{"headline":"$title","projectId":7}}}""")

    /**
     * Throws on a missing key because of the !!, so a field absent from a stub record fails the
     * test at once.
     */
    private fun Map<String, JsonElement>.s(k: String) = this[k]!!.jsonPrimitive.content

    /**
     * Only DONE is filtered out, so a cancelled quest still counts as open here.
     */
    private suspend fun open(source: Source) = repo.relevant().filter { it.source == source && it.state != QuestState.DONE }

    @Test fun onePassDeliversEachTargetRefusesOneAndStopsATargetAfter401() = runBlocking {
        configure(withVikunja = true)
        SyncEngine.syncNetwork(app)                     // pierwszy przebieg: funkcje serwera
        addTicket("Faktura")
        repo.quickAdd("Kupić mleko", AddTarget.VIKUNJA)
        repo.quickAdd("Zadzwonić do banku", AddTarget.TODOIST)
        repo.quickAdd("Oddać klucze", AddTarget.NONE, delegateToPartner = true)
        repo.enqueue(OutboxTarget.LEANTIME, "ticket.done", buildJsonObject { put("ticketId", "1"); put("projectId", "7") })
        repo.enqueue(OutboxTarget.WELTETEC_LUNETA, "code", buildJsonObject { put("game", "nte"); put("code", "ABC123") })
        SyncEngine.enqueueUsageAggregate(app, "2026-03-10", listOf(UsageEntity("2026-03-10", "GAME", 42, "Gra")))
        // An empty kind with an empty body gives the one entry the summary counts as refused.
        repo.enqueue(OutboxTarget.WELTETEC_COMPANION, "", buildJsonObject { })   // serwer odmówi (422)

        SyncEngine.syncNetwork(app)

        assertEquals(listOf("Kupić mleko"), vikunja.tasks.map { it.s("title") })
        assertNotNull(repo.relevant().single { it.title == "Kupić mleko" }.externalId)
        assertEquals("0", leantime.tickets.single().s("status"))
        assertEquals(listOf("Oddać klucze"), companion.items.map { it.s("title") })
        assertEquals("ABC123", companion.luneta.single().s("code"))
        assertEquals("usage", companion.ingested.single().s("kind"))
        assertTrue(proxy.connects.any { it.startsWith("CONNECT api.todoist.com:443") })
        val left = app.db.outbox().ready(Long.MAX_VALUE)
        assertEquals(listOf("todoist.create"), left.map { it.kind })   // Todoist czeka na ponowienie
        // Of the seven entries queued, five were delivered (Vikunja task, Leantime ticket.done,
        // delegated item, Luneta code, usage), one was refused and one waits, so the counts read
        // 5, 1, 1.
        assertTrue(SyncEngine.status.value["Outbox"]!!.text.startsWith("wysłane 5, odrzucone 1, czeka 1"))

        // 401: reszta wpisów tego celu czeka nietknięta do następnego przebiegu
        app.secrets.put(Key.WELTETEC_TOKEN, "stary-token")
        repo.enqueue(OutboxTarget.WELTETEC_LUNETA, "code", buildJsonObject { put("game", "nte"); put("code", "X1") })
        repo.enqueue(OutboxTarget.WELTETEC_LUNETA, "code", buildJsonObject { put("game", "nte"); put("code", "X2") })
        SyncEngine.flushOutbox(app)
        val luneta = app.db.outbox().ready(Long.MAX_VALUE).filter { it.target == OutboxTarget.WELTETEC_LUNETA }
        // After the 401, only the first Luneta entry counts an attempt and the other stays at 0;
        // sorting keeps the check independent of the order ready() returns.
        assertEquals(listOf(0, 1), luneta.map { it.attempts }.sorted())
        assertEquals(1, companion.luneta.size)
    }

    @Test fun pullsImportEachSourceAndLegacySourcesOnlyWithoutVikunja() = runBlocking {
        // The Luneta state is put in place before configure, and configure's lunetaGames of
        // "blue_archive" selects this game for the pull.
        call(companion, "PUT", "/_stub/luneta/blue_archive", """{"resetAt":{"daily":"2099-01-01T04:00:00Z"},
            "tasks":[{"id":5,"label":"Dzienne misje","period":"daily","periodKey":"d1","done":false}],
            "codes":[{"id":9,"code":"BA-GIFT","game":"blue_archive","expiresAt":"2099-01-01T00:00:00Z","source":"official"}]}""")
        addTicket("Umowa")
        configure(withVikunja = false)
        SyncEngine.syncNetwork(app)
        assertEquals(listOf("Umowa"), open(Source.LEANTIME).map { it.title })
        assertTrue(proxy.connects.any { it.startsWith("CONNECT api.todoist.com:443") })
        // The imported title is the task label joined to the game name with its underscore turned
        // into a space.
        assertEquals(listOf("Dzienne misje // blue archive"), open(Source.LUNETA).map { it.title })
        assertEquals(listOf("BA-GIFT"), CodesCache.state.value.map { it.code })

        // Vikunja skonfigurowana: Todoist i Leantime stoją
        val tries = proxy.connects.size
        addTicket("Nowy ticket")
        configure(withVikunja = true)
        call(vikunja, "PUT", "/api/v1/projects/1/tasks", """{"title":"Odkurzyć"}""")
        call(vikunja, "PUT", "/api/v1/projects/1/tasks", """{"title":"Podlać kwiaty"}""")
        SyncEngine.syncNetwork(app)
        assertEquals(setOf("Odkurzyć", "Podlać kwiaty"), open(Source.VIKUNJA).map { it.title }.toSet())
        assertEquals(listOf("Umowa"), open(Source.LEANTIME).map { it.title })
        assertEquals(tries, proxy.connects.size)

        // zrobione na serwerze → domknięte lokalnie; nowe → zaimportowane
        call(vikunja, "POST", "/api/v1/tasks/2", """{"done":true}""")
        call(vikunja, "PUT", "/api/v1/projects/1/tasks", """{"title":"Wynieść śmieci"}""")
        SyncEngine.syncNetwork(app)
        assertEquals(setOf("Odkurzyć", "Wynieść śmieci"), open(Source.VIKUNJA).map { it.title }.toSet())
        assertEquals(QuestState.DONE, repo.relevant().single { it.title == "Podlać kwiaty" }.state)
    }

    @Test fun decisionsOnServerQuestsHoldAfterThePlanRefresh() = runBlocking {
        configure(withVikunja = false)
        call(companion, "POST", "/api/companion/items", """{"clientId":"c1","text":"Basen","type":"FIXED","startAt":"2099-01-01T10:00:00Z","growth":true}""")
        call(companion, "POST", "/api/companion/items", """{"clientId":"c2","text":"Odebrać paczkę"}""")
        // The two items pushed to the server come back as aq:1 and aq:2 after this refresh.
        SyncEngine.refreshPlan(app)
        repo.cancelTerm("aq:1")
        repo.delegate("aq:2", "po drodze")
        // Flushing before the second refresh sends the cancel and the delegation to the server
        // first, so the fresh plan already carries those decisions.
        SyncEngine.flushOutbox(app)
        SyncEngine.refreshPlan(app)
        assertEquals(QuestState.CANCELLED, repo.get("aq:1")!!.state)
        assertEquals(listOf("aq:2" to "po drodze"), ServerCache.state.value.outgoing.map { it.questUid to it.note })
    }

    @Test fun planAndOnDemandCallsAnswerFromTheServer() = runBlocking {
        configure(withVikunja = false)
        // The 2020 due date makes this item overdue, which the pullOverdue message later counts as
        // one.
        call(companion, "POST", "/api/companion/items", """{"clientId":"c1","text":"Raport","dueAt":"2020-01-01T10:00:00Z"}""")
        call(companion, "POST", "/api/companion/items", """{"clientId":"c2","text":"Mail do szkoły","estimateMin":90}""")

        SyncEngine.refreshPlan(app)
        val cached = PlanCache.state.value
        assertTrue(cached.online)
        assertEquals(listOf("aq:1", "aq:2"), cached.plan!!.now.map { it.quest.uid })
        assertEquals("Raport", repo.get("aq:1")!!.title)

        val alt = SyncEngine.alternatives(app, "aq:2", "not_now")!!
        assertEquals(listOf("aq:1"), alt.candidates.map { it.quest.uid })
        val steps = listOf("Szkic" to 15, "Wysłać" to 10)
        assertTrue(SyncEngine.split(app, "aq:2", steps).saved)
        // Repeating the same steps is not saved again; the call answers with a message instead.
        assertEquals("Te kroki już są.", SyncEngine.split(app, "aq:2", steps).message)
        assertEquals(steps, SyncEngine.hint(app, "aq:2").steps)
        assertEquals("Pobrano 1 zaległych z quests.example.", SyncEngine.pullOverdue(app))

        repo.logWork("w1", LocalDate.of(2026, 3, 2), 120, null, "lekcje")
        // The logged work reaches the server only through this flush, so workMonth can then report
        // the 120 minutes.
        SyncEngine.flushOutbox(app)
        assertEquals(listOf(120), SyncEngine.workMonth(app, YearMonth.of(2026, 3))!!.entries.map { it.minutes })
    }
}
