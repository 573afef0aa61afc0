package pl.weltetec.companion.integrations

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Realm
import pl.weltetec.companion.domain.Source
import stubs.LeantimeStub
import stubs.TodoistStub
import stubs.VikunjaStub

/** Vikunja, Todoist and Leantime clients against their stand-ins, with the Importers mapping of what they read. */
class TaskSourcesTest {
    /**
     * New stubs start for each test instance, and all three stop after each test.
     */
    private val vikunja = VikunjaStub("vk").apply { start() }
    private val todoist = TodoistStub("td").apply { start() }
    private val leantime = LeantimeStub("lt").apply { start() }

    @After fun stop() { vikunja.stop(); todoist.stop(); leantime.stop() }

    @Test fun vikunjaCreatesReadsAndImportsATask() {
        val c = VikunjaClient(vikunja.url + "/", "vk")
        assertEquals(mapOf(1L to "Inbox"), c.projects())
        assertEquals(1L, c.defaultProjectId())
        // The last argument pairs 7 * 86_400 = 604_800 seconds with 0. Below this maps to the rule
        // "FREQ=WEEKLY;INTERVAL=1".
        val id = c.create(1, "Podlać kwiaty", "2026-03-05T10:00:00Z", 3, 7 * 86_400L to 0)
        val t = c.openTasks().single()
        assertEquals(id, t.id)
        assertEquals("2026-03-05T10:00:00Z", t.dueAt)
        assertNull(t.startAt)  // Vikunja's zero date reads as no date
        assertEquals(3, t.priority)
        assertEquals("Inbox", t.projectName)
        // The stub's URL is the base for externalUrl, giving "<url>/tasks/<id>".
        val q = Importers.vikunja(t, vikunja.url, 1L)
        assertEquals("vikunja-$id", q.uid)
        assertEquals(Source.VIKUNJA, q.source)
        assertEquals(id.toString(), q.externalId)
        assertEquals("${vikunja.url}/tasks/$id", q.externalUrl)
        assertEquals(QuestType.DEADLINE, q.type)
        assertEquals(Importers.parseDate("2026-03-05T10:00:00Z")!!.first, q.dueAt)
        assertEquals("FREQ=WEEKLY;INTERVAL=1", q.recurrence)
        assertEquals("Projekt: Inbox · cykliczne w Vikunji", q.note)
        // The area is the project name "Inbox", lowercased.
        assertEquals("inbox", q.area)
    }

    @Test fun vikunjaChangesDueRepeatAndDone() {
        val c = VikunjaClient(vikunja.url, "vk")
        // Created without a due or repeat, which the calls below then set.
        val id = c.create(1, "Faktura", null, 1)
        c.setDue(id, "2026-04-01T08:00:00Z")
        // 86_400 seconds is one day, and it is read back unchanged as repeatAfter.
        c.setRepeat(id, 86_400L, 0)
        assertEquals("2026-04-01T08:00:00Z", c.task(id)!!.dueAt)
        assertEquals(86_400L, c.task(id)!!.repeatAfter)
        c.setDue(id, null)
        assertNull(c.task(id)!!.dueAt)
        c.setDone(id, true)
        assertTrue(c.openTasks().isEmpty())
        // Closed upstream: confirmClosed stamps it with done_at; an unknown id maps to null.
        val closed = c.confirmClosed(listOf(id.toString(), "999"), 5L)
        // The closed task gets a done time later than the 5L passed in.
        assertTrue(closed[id.toString()]!! > 5L)
        assertTrue("999" in closed && closed["999"] == null)
    }

    @Test fun todoistCreatesListsAndCloses() {
        // Here the base URL carries the "/api/v1" path.
        val c = TodoistClient("td", todoist.url + "/api/v1")
        // The label "praca" maps the quest to Realm.WORK.
        val id = c.create("Oddzwonić", 4, "2026-03-05T10:00:00Z", 30, listOf("praca"))
        val t = c.activeTasks().single()
        assertEquals(id, t.id)
        assertEquals(30, t.durationMin)
        val q = Importers.todoist(t, 1L)
        assertEquals("todoist-$id", q.uid)
        assertEquals(Realm.WORK, q.realm)
        assertEquals(QuestType.DEADLINE, q.type)
        assertEquals("https://app.todoist.com/app/task/$id", q.externalUrl)
        c.close(id)
        assertTrue(c.activeTasks().isEmpty())
        // Reopening brings the closed task back into the active list.
        c.reopen(id)
        assertEquals(1, c.activeTasks().size)
    }

    @Test fun leantimeListsOpenTicketsAndMarksDone() {
        // A JSON-RPC 2.0 addTicket call is built by hand and posted straight to the stub to create
        // the ticket.
        val add = buildJsonObject {
            put("id", 1); put("jsonrpc", "2.0"); put("method", "leantime.rpc.tickets.addTicket")
            putJsonObject("params") { putJsonObject("values") {
                put("headline", "Nowa strona"); put("projectId", 7); put("projectName", "WWW"); put("planHours", "1.5")
            } }
        }
        Http.post("${leantime.url}/api/jsonrpc", "lt", add)
        val c = LeantimeClient(leantime.url, "lt")
        val t = c.openTickets().single()
        assertNull(t.dueDate)  // 0000-00-00 means none
        val q = Importers.leantime(t, leantime.url, 1L)
        // externalId joins the ticket id and project id 7 with ":".
        assertEquals("${t.id}:7", q.externalId)
        // planHours "1.5" becomes 90 minutes.
        assertEquals(90, q.estimateMin)
        assertEquals("Projekt: WWW", q.note)
        // markDone takes the project id as well as the ticket id.
        c.markDone(t.id, t.projectId)
        assertTrue(c.openTickets().isEmpty())
    }
}
