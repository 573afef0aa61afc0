/*
 * Runs ServerApi, WeltetecClient and InfraApi against one CompanionStub that expects the token
 * "tok". Some tests seed canned JSON into the stub and read it back through a client. Others write
 * with one call and read the result with another: createItem then the plan and the overdue list,
 * workLog then workMonth, taskCheck then gameState.
 */
package pl.weltetec.companion.integrations

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.weltetec.companion.domain.InfraLevel
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Realm
import pl.weltetec.companion.domain.Source
import stubs.CompanionStub

/** ServerApi, WeltetecClient (companion + Luneta) and InfraApi against the companion server stand-in. */
class CompanionClientsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own started stub, which
     * stop() shuts down afterwards.
     */
    private val stub = CompanionStub("tok").apply { start() }
    private val api = ServerApi(stub.url, "tok")
    private val client = WeltetecClient(stub.url, "tok")

    @After fun stop() = stub.stop()

    /**
     * Parses the JSON text and stores it in the stub's seeds under the key. The keys used here
     * match the route the following call reads, such as "proposals" or "luneta/nte".
     */
    private fun seed(key: String, json: String) { stub.seeds[key] = Json.parseToJsonElement(json) }

    @Test fun capabilitiesReadFeaturesLimitsAndWorkplaces() {
        // Only workplaces and recipients are seeded. The known flag, the INBOX_FILES feature and
        // the 10_000_000-byte limit are asserted although this seed does not contain them.
        seed("capabilities", """{"workplaces":[{"id":"biuro","label":"Biuro","mode":"fixed","areaPatterns":[" Praca "],"log":{"hours":true}}],
            "documentRecipients":[{"key":"ksiegowa"}]}""")
        val caps = api.capabilities()
        assertTrue(caps.known && caps.has(Capabilities.INBOX_FILES))
        assertEquals(10_000_000L, caps.inboxFileMaxBytes)
        assertEquals(mapOf("ksiegowa" to "ksiegowa"), caps.documentRecipients)
        val wp = caps.workplaces.single()
        // " Praca " is trimmed and lowercased. A recipient with only a key maps that key to
        // itself, and the missing km flag reads as false.
        assertEquals(listOf("praca"), wp.areaPatterns)
        assertTrue(wp.logHours && !wp.logKm)
    }

    @Test fun createdItemsComeBackInThePlanAndOverdueList() {
        // The last argument is delegateToPartner, as the named call further down shows.
        val created = api.createItem("c1", "Zapłacić ZUS", "2020-01-10T09:00:00Z", "dom", 20, 3, false)
        assertFalse(created.replayed)
        // The same client id "c1" is answered as a replay even with other fields, so the item
        // exists only once.
        assertTrue(api.createItem("c1", "Zapłacić ZUS", null, null, null, 1, false).replayed)
        // The 1L passed to plan comes back below as the quest's createdAt.
        val plan = ServerParse.plan(client.nowRaw(false), 1L)
        val q = plan.now.single().quest
        assertEquals(created.questUid, q.uid)
        assertEquals(Source.WELTETEC, q.source)
        assertEquals(Realm.HOME, q.realm)
        assertEquals("dom", q.area)
        assertEquals(QuestType.DEADLINE, q.type)
        // A due date in 2020 makes the item overdue, which is why it also comes back from
        // items("overdue").
        assertEquals(Instant.parse("2020-01-10T09:00:00Z").toEpochMilli(), q.dueAt)
        assertEquals(1L, q.createdAt)
        assertTrue(q.caps!!.swap && !q.caps!!.delegate)
        assertEquals(1, plan.chaos!!.components.single().count)
        assertEquals(listOf(created.questUid), api.items("overdue", 1L).map { it.uid })
    }

    @Test fun inboxNoteAndDocumentUploadTheirFiles() {
        val f = File.createTempFile("note", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        val noteId = api.inboxCreate("n1", "dom", "Kran cieknie", "2026-03-01T10:00:00Z", null, 1)
        // "n1:1" is the upload's own key. The file name, with its space and Polish letter, reaches
        // the stub unchanged.
        api.inboxFile(noteId, "n1:1", f, "zdjęcie 1.jpg", "image/jpeg")
        assertEquals("zdjęcie 1.jpg", stub.uploads.single().name)
        // Asking for status changes since 2000 lists the note by its client id as "new".
        assertEquals(listOf("n1" to "new"), api.inboxStatus("2000-01-01T00:00:00Z").map { it.clientId to it.status })
        val docId = api.documentCreate("d1", "invoice", "Faktura 3/2026", "tekst", "2026-03-01T10:00:00Z", 1, "ksiegowa")
        // The recipient "ksiegowa" was set at creation, and the document's upload answers "sent".
        assertEquals("sent", api.documentFile(docId, "d1:2", f, "faktura.pdf", "application/pdf"))
    }

    @Test fun workMonthHoldsLoggedEntriesUntilDeleted() {
        val id = api.workLog("w1", "biuro", LocalDate.of(2026, 3, 2), 480, 12.5, " ")
        val month = api.workMonth(YearMonth.of(2026, 3))
        val e = month.entries.single()
        assertEquals(id, e.id)
        assertEquals(12.5, e.km!!, 0.0)
        assertEquals(480, month.summary.single().minutes)
        api.workDelete(id)
        api.workDelete(id)  // already gone: unknown_entry counts as done
        assertTrue(api.workMonth(YearMonth.of(2026, 3)).entries.isEmpty())
    }

    @Test fun proposalsListAndTakeADecision() {
        // itemId 9 becomes questUid "aq:9", and a blank reason reads as no note.
        seed("proposals", """{"incoming":[{"id":50,"itemId":9,"itemTitle":"Odebrać paczkę","fromName":"Marta","reason":" "}]}""")
        val out = api.createItem("c2", "Kupić prezent", null, null, null, 1, delegateToPartner = true)
        val p = api.proposals()
        val incoming = p.incoming.single()
        assertEquals("aq:9", incoming.questUid)
        assertTrue(incoming.pending && incoming.note == null)
        assertEquals(out.proposalId, p.outgoing.single().id)
        // After accepting, the next read shows the incoming proposal's status as "accepted".
        api.respond(incoming.id, Proposal.ACCEPT)
        assertEquals("accepted", api.proposals().incoming.single().status)
    }

    @Test fun lunetaStateChecksAndCodes() {
        seed("luneta/nte", """{"resetAt":{"daily":"2026-03-02T04:00:00Z"},
            "tasks":[{"id":1,"label":"Dzienne zlecenia","periodKey":"d-0302","priority":"high"},
                     {"id":2,"key":"event","period":"weekly","periodKey":"w-10","optional":true,"priority":"critical"}],
            "codes":[{"id":5,"code":"SPRING","source":"official"}]}""")
        // gameState returns the tasks in seeded order, destructured here into the two.
        val (daily, event) = client.gameState("nte")
        // Task 1 has no period field and takes the daily reset time as its due.
        assertEquals("2026-03-02T04:00:00Z", daily.dueAt)
        assertEquals(QuestType.DEADLINE, Importers.luneta(daily, 1L).type)
        // The optional task becomes an OPTIONAL quest, and the other one a DEADLINE.
        assertEquals(QuestType.OPTIONAL, Importers.luneta(event, 1L).type)
        // externalId joins game, task id and period key with "|".
        assertEquals("nte|1|d-0302", Importers.luneta(daily, 1L).externalId)
        client.taskCheck("k1", "nte", 1, "d-0302", true)
        assertTrue(client.gameState("nte")[0].done)
        // The code starts as not redeemed by the caller; codeRedeemed under key "k2" flips that.
        assertEquals(listOf(5L to false), client.codes("nte").map { it.id to it.redeemedByMe })
        client.codeRedeemed("k2", "nte", "SPRING")
        assertTrue(client.codes("nte").single().redeemedByMe)
    }

    @Test fun infraAlertsAndInventoryKeepTheirIds() {
        seed("infra/alerts", """{"alerts":[{"id":"pve-upd","level":"critical","title":"PVE: aktualizacja"}]}""")
        seed("infra/inventory", """{"items":[{"id":"pve","kind":"host","name":"pve","os":"Debian 12"}],
            "events":[{"item":"pve","from":"8.1","to":"8.2","at":"2026-03-01T10:00:00Z"},"restart routera"]}""")
        // A base URL with a trailing slash still reaches the same routes.
        val infra = InfraApi(stub.url + "/", "tok")
        val alerts = infra.alerts()
        assertEquals(listOf("pve-upd" to InfraLevel.CRITICAL), alerts.alerts.map { it.id to it.level })
        val inv = infra.inventory()
        assertEquals("Debian 12", inv.items.single().os)
        // An event object gives its item as title and "from → to" as text. A bare string event
        // becomes the title with no text.
        assertEquals(listOf("pve" to "8.1 → 8.2", "restart routera" to null), inv.events.map { it.title to it.text })
        assertEquals("2026-03-01T10:00:00Z", inv.events[0].at)
    }
}
