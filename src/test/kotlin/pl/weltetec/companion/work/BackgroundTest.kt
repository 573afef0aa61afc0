/*
 * Robolectric tests of the background side: WorkManager workers, notification action buttons and
 * their receivers, the home-screen widget, the local life tick over system providers and sensors,
 * note and document upload, and the updater. RowsProvider serves rows from a static map, so
 * calendar, SMS and call-log reads see chosen data. The test class fixes Time.zone so that local
 * time is near noon and grants the notification permission. drive runs suspend code on an IO
 * thread while the main thread keeps turning its looper, because receivers and callbacks run
 * there. tearDown restores the zone, clears the rows and closes the database.
 */
package pl.weltetec.companion.work

import android.Manifest
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.CallLog
import android.widget.TextView
import android.webkit.MimeTypeMap
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import pl.weltetec.companion.domain.DocKind
import pl.weltetec.companion.integrations.Http
import pl.weltetec.companion.secrets.SecretStore
import stubs.CompanionStub
import stubs.ReleaseStub
import stubs.StubServer
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.util.ReflectionHelpers
import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.MainActivity
import pl.weltetec.companion.R
import pl.weltetec.companion.data.CallEntity
import pl.weltetec.companion.data.QuestEntity
import pl.weltetec.companion.data.SleepEntity
import pl.weltetec.companion.data.UsageEntity
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.domain.life.Calls

/** Stands in for a system provider (calendar, SMS, call log): every query gets its authority's [rows]. */
class RowsProvider : ContentProvider() {
    /**
     * Returning true reports that the provider started.
     */
    override fun onCreate() = true
    /**
     * Ignores selection, arguments and sort order: every query gets all rows for its authority, in
     * the order given, or an empty cursor for an unknown authority. The projection becomes the
     * cursor's columns, so each seeded row must match the order of the columns the app asks for.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { rows[uri.authority].orEmpty().forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    /**
     * Write operations change nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * Shared by every instance and across tests, hence the clear in tearDown.
     */
    companion object { val rows = mutableMapOf<String, List<Array<Any?>>>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStartWork::class])
class BackgroundTest {
    /**
     * The token that the stub servers check and that serve stores in SecretStore.
     */
    private val TOKEN = "stub-token"
    private val app = ApplicationProvider.getApplicationContext<CompanionApp>()
    private val zone = Time.zone
    /**
     * Shadow of the NotificationManager, used to read what the workers and Notifier post.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Fixed once per test; every seeded time is an offset from it.
     */
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L

    init {
        // Południe lokalnie, niezależnie od godziny testu: poza ciszą nocną i z dala od północy.
        val utcHour = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).hour
        // Hours needed to move UTC to local noon, kept in 0..23; Kotlin's % can be negative, hence
        // the +24 and the second %24. For example, at 15:00 UTC: (12 − 15) % 24 = −3, then +24 =
        // 21, then % 24 = 21.
        val shift = ((12 - utcHour) % 24 + 24) % 24
        // Shifts above 12 become negative, so the offset lies between −11 and +12. In the example
        // 21 becomes −3, and 15:00 UTC is 12:00 at UTC−3.
        Time.zone = ZoneOffset.ofHours(if (shift > 12) shift - 24 else shift)
        // Granted up front so Notifier can post in every test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() {
        Time.zone = zone
        RowsProvider.rows.clear()
        app.db.close()
    }

    private fun today() = Time.startOfDay(now)

    /**
     * Inserts a quest titled "Zadanie <uid>", created an hour ago. doneAt is set only for DONE
     * quests.
     */
    private suspend fun quest(uid: String, type: QuestType = QuestType.FLEXIBLE, due: Long? = null,
                              state: QuestState = QuestState.OPEN, recurrence: String? = null) =
        app.db.quests().insert(QuestEntity.from(Quest(uid = uid, title = "Zadanie $uid", type = type, state = state,
            dueAt = due, recurrence = recurrence, createdAt = now - hour, doneAt = if (state == QuestState.DONE) now - hour else null), now))

    /**
     * Notifications are checked by their big-text body.
     */
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()

    /** Runs [block] off the main thread while the main looper keeps turning (receivers, callbacks). */
    private fun <T> drive(onTurn: () -> Unit = {}, block: suspend () -> T): T = runBlocking {
        // The block runs on Dispatchers.IO because runBlocking holds the main thread, which must
        // keep idling its looper.
        val job = async(Dispatchers.IO) { block() }
        // onTurn runs on the main thread each turn; the sensor test uses it to feed listeners once
        // they register.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); onTurn(); Thread.sleep(5) }
        job.await()
    }

    /** Turns the main looper until [done] holds (an ActionReceiver works on its own IO scope). */
    private fun until(done: suspend () -> Boolean) = drive {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(done())
    }

    private fun title(widget: android.view.View) = widget.findViewById<TextView>(R.id.widget_title)!!.text.toString()

    /**
     * Allows the usage-stats app op for this app, which the usage readers need.
     */
    private fun usageAccess() = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)

    @Test fun scheduledTickImportsCalendarAndScreenTimeRollsRecurringAndRemindsOnce() {
        val wm = WorkManager.getInstance(app)
        for (name in listOf("sync", "tick", "infra-alerts", "brief-morning", "brief-evening"))
            // All five unique works must be enqueued when the app starts.
            assertEquals(name, WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(name).get().single().state)
        // Start by WorkManager for a due briefing (after its hour): the pending briefing stays.
        val morning = wm.getWorkInfosForUniqueWork("brief-morning").get().single().id
        Scheduler.ensure(app)
        // The id of the morning work must stay the same after Scheduler.ensure runs again.
        assertEquals(listOf(morning), wm.getWorkInfosForUniqueWork("brief-morning").get().map { it.id })

        app.settings.update { it.copy(calendarEnabled = true, usageEnabled = true) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        Robolectric.setupContentProvider(RowsProvider::class.java, "com.android.calendar")
        // Two calendar rows that differ in the last column; only the first is expected to be
        // imported.
        RowsProvider.rows["com.android.calendar"] = listOf(
            arrayOf(7L, "Wizyta u dentysty", now + 26 * hour, now + 27 * hour, 0, 1),
            arrayOf(8L, "Ukryte", now + 28 * hour, now + 29 * hour, 0, 0))
        usageAccess()
        // Installs a package in the game category so its foreground time can be grouped.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.gra"; applicationInfo = ApplicationInfo().apply { packageName = "com.gra"; category = ApplicationInfo.CATEGORY_GAME }
        })
        // 42 minutes of foreground time today for that package.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.gra")
                .setFirstTimeStamp(today()).setLastTimeStamp(now).setTotalTimeInForeground(42 * 60_000L).build())
        drive {
            // A deadline due in one hour, which should get a reminder.
            quest("termin", QuestType.DEADLINE, due = now + hour)
            // A daily recurring quest completed 20 h ago. The tick must reopen it with a future
            // due time.
            quest("cykl", QuestType.DEADLINE, due = now - 20 * hour, state = QuestState.DONE, recurrence = "FREQ=DAILY;INTERVAL=1")
        }

        assertEquals(androidx.work.ListenableWorker.Result.success(), runWorker<TickWorker>(app))

        drive {
            assertEquals(listOf("Wizyta u dentysty"), app.repo.relevant().filter { it.source == Source.CALENDAR }.map { it.title })
            assertEquals(listOf(42), app.repo.observeUsage(LocalDate.now(Time.zone).toString()).first().map { it.minutes })
            val rolled = app.repo.get("cykl")!!
            assertEquals(QuestState.OPEN, rolled.state)
            assertTrue(rolled.dueAt!! > now)
        }
        // Exactly one notification after the tick: the reminder for "termin", with two action
        // buttons.
        val reminder = notifications.allNotifications.single()
        assertTrue(reminder.extras.getCharSequence(Notification.EXTRA_TITLE)!!.endsWith("Zadanie termin"))
        assertEquals(listOf("▶ Zaczynam", "✓ Zrobione"), reminder.actions.map { it.title.toString() })
        // After clearing all notifications, a second tick must post nothing, so each reminder is
        // sent only once.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runWorker<TickWorker>(app)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test fun briefingsPostLinesFromStoredDataAndTheMoodButtonStoresACheckin() {
        // Check-ins are turned on so the evening briefing offers mood buttons.
        app.settings.update { it.copy(lifeCheckins = true) }
        drive {
            quest("raport", QuestType.DEADLINE, due = now + 3 * hour)
            // Due 34 h after the start of today, meant to fall tomorrow so the evening briefing
            // lists it under "Jutro".
            quest("jutro", QuestType.DEADLINE, due = today() + 34 * hour)
            quest("mleko")
            // One quest completed today, which shows up as "Ukończone: 1".
            app.repo.done("mleko")
            // Sleep with one wakeup, which the morning briefing shows as "pobudki: 1".
            app.db.life().upsertSleep(SleepEntity(LifeEngine.day(today()), today() - hour, today() + 6 * hour, 420, 1))
            app.repo.saveUsage(listOf(UsageEntity(LocalDate.now(Time.zone).toString(), "GAME", 42, "Gra")))
        }

        runWorker<BriefingWorker>(app, workDataOf("kind" to "morning"))
        // The morning briefing is expected under id 1001 and the evening one under 1002.
        val morning = notifications.getNotification(1001)
        assertTrue(morning.extras.getCharSequence(Notification.EXTRA_TITLE)!!.startsWith("🌅 Raport — chaos"))
        assertTrue(text(morning), text(morning).contains("⚔️ Zadanie ") && text(morning).contains("pobudki: 1"))

        runWorker<BriefingWorker>(app, workDataOf("kind" to "evening"))
        val evening = notifications.getNotification(1002)
        assertEquals("🌙 Koniec dnia", evening.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        for (line in listOf("Ukończone: 1 ·", "Gry ", "☀️ Jutro: Zadanie jutro")) assertTrue(text(evening), line in text(evening))
        // Sending the mood button's PendingIntent must store a check-in with mood 5.
        evening.actions.single { it.title.toString() == "🙂 dobrze" }.actionIntent.send()
        until { app.db.life().checkinsSince(0).map { it.mood } == listOf(5) }
    }

    @Test fun notificationActionsChangeTheDataTheyName() {
        drive { quest("a"); quest("b") }
        // Posts a notification with id 5 whose two buttons act on quests a and b.
        Notifier.post(app, 5, "remind", "Przypomnienie", "tekst",
            listOf(Notifier.Btn("▶ Zaczynam", "start", "a"), Notifier.Btn("✓ Zrobione", "done", "b")))
        notifications.getNotification(5).actions.forEach { it.actionIntent.send() }
        // "start" must make quest a ACTIVE, "done" must make b DONE, and a "sync-now" unique work
        // must be enqueued.
        until {
            app.repo.get("a")!!.state == QuestState.ACTIVE && app.repo.get("b")!!.state == QuestState.DONE &&
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync-now").get().isNotEmpty()
        }

        // Odpowiedź wpisana w powiadomieniu o rozmowie — także na Androidzie 8–11.
        val call = Calls.Call(42, now - 10 * 60_000, "600100200", "Ania", 300, Calls.Type.INCOMING)
        drive { app.db.life().upsertCalls(listOf(CallEntity(42, call.at, call.number, call.name, 300, "INCOMING"))) }
        // The follow-up is posted while SDK_INT reads 30, so the notification is built for API 30.
        // The finally block resets the field even if posting throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try { Notifier.postCallFollowUp(app, call) } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        val (note, task) = notifications.getNotification(3042).actions
        // Adds RemoteInput results under the key "text" to a fill-in Intent and sends the button's
        // PendingIntent with it, which is how an inline reply reaches the app.
        fun reply(a: Notification.Action, text: String) = a.actionIntent.send(app, 0, Intent().also {
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("text").build()), it, Bundle().apply { putCharSequence("text", text) })
        })
        reply(note, "Oddzwonię jutro")
        // A reply from the note button is saved on the stored call row.
        until { app.db.life().call(42)!!.note == "Oddzwonię jutro" }
        reply(task, "Wysłać umowę")
        // A reply from the task button becomes a quest whose title starts with the typed text and
        // includes the caller's name.
        until { app.repo.relevant().any { it.title.startsWith("Wysłać umowę") && "Ania" in it.title } }
        // The note accumulates: the second reply is appended after a newline.
        assertEquals("Oddzwonię jutro\nWysłać umowę", drive { app.db.life().call(42)!!.note })
    }

    @Test fun widgetShowsTheTopQuestAndItsDoneButtonCompletesIt() {
        drive { quest("w", QuestType.DEADLINE, due = now + 5 * hour) }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = 1
        // Registers widget id 1 as bound to NowWidget with its layout, so refresh has a widget to
        // render.
        widgets.addBoundWidget(id, AppWidgetProviderInfo().apply {
            provider = ComponentName(app, NowWidget::class.java); initialLayout = R.layout.widget_now
        })
        drive { NowWidget.refresh(app) }
        val view = widgets.getViewFor(id)
        assertTrue("Zadanie w" in title(view))
        // Tapping the widget body must start MainActivity.
        view.findViewById<android.view.View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        view.findViewById<android.view.View>(R.id.widget_done)!!.performClick()
        // The done button must complete the quest and take it off the widget's title.
        until { app.repo.get("w")!!.state == QuestState.DONE && "Zadanie w" !in title(widgets.getViewFor(id)) }
    }

    @Test fun lifeTickStoresSmsSuggestionsCallsSleepStepsAndLocation() {
        // All life sources are enabled and their permissions granted, so the tick reads each of
        // them.
        app.settings.update { it.copy(lifeSleep = true, lifeSms = true, lifeCalls = true, lifeLocation = true, lifeSteps = true) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        usageAccess()
        for (a in listOf("sms", "call_log")) Robolectric.setupContentProvider(RowsProvider::class.java, a)
        // One SMS row: id, sender, body, timestamp an hour ago. The body is expected to become the
        // suggestion "Odebrać paczkę (KRA01A)".
        RowsProvider.rows["sms"] = listOf(arrayOf(11L, "InPost", "Paczka czeka w paczkomacie KRA01A. Kod odbioru: 654321.", now - hour))
        // A missed call two hours ago with duration 0, expected to become a call-back suggestion.
        RowsProvider.rows["call_log"] = listOf(arrayOf(21L, now - 2 * hour, "600100200", "Ania", 0, CallLog.Calls.MISSED_TYPE))
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // Screen off 1 h before the start of today and on 7 h after it: 8 h, or 480 minutes of
        // sleep with no wakeups.
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setEventType(UsageEvents.Event.SCREEN_NON_INTERACTIVE)
            .setTimeStamp(today() - hour).build())
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setEventType(UsageEvents.Event.SCREEN_INTERACTIVE)
            .setTimeStamp(today() + 7 * hour).build())
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        val places = shadowOf(app.getSystemService(LocationManager::class.java))
        places.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        places.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 52.23; longitude = 21.01; accuracy = 25f; time = now
        })

        // Whenever the tick has a step listener registered, each looper turn sends it a counter
        // value of 1234, so its read completes.
        drive(onTurn = {
            if (sensors.listeners.isNotEmpty())
                sensors.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(counter, floatArrayOf(1234f)).build())
        }) { SyncEngine.tickLocal(app) }

        drive {
            val life = app.db.life()
            // Pending suggestions come in this order: the SMS one first, then the call.
            assertEquals(listOf("Odebrać paczkę (KRA01A)", "Oddzwonić: Ania"), life.observePending().first().map { it.title })
            assertEquals(listOf(21L), life.callsSince(0).map { it.id })
            assertEquals(listOf(480 to 0), life.sleepSince(LifeEngine.day(today())).map { it.minutes to it.wakeups })
            // The step row keeps the raw counter value 1234.
            assertEquals(1234L, life.steps(LifeEngine.day(today()))!!.lastCounter)
            assertEquals(listOf(52.23), life.samples(0, Long.MAX_VALUE).map { it.lat })
        }
    }

    /**
     * Starts the server, points the settings at it, clears lunetaGames and stores TOKEN, then
     * returns the server for use.
     */
    private fun serve(server: StubServer): StubServer {
        server.start()
        app.settings.update { it.copy(weltetecUrl = server.url, lunetaGames = "") }
        app.secrets.put(SecretStore.Key.WELTETEC_TOKEN, TOKEN)
        return server
    }

    /**
     * Reads a JSON field as a plain string. The !! fails the test if the field is missing.
     */
    private fun Map<String, JsonElement>.s(k: String) = this[k]!!.jsonPrimitive.content

    @Test fun aNoteWithAFileIsQueuedSentAndThenSentAsADocument() = (serve(CompanionStub(TOKEN)) as CompanionStub).use { server ->
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val scan = File(app.cacheDir, "skan.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        drive { SyncEngine.refreshPlan(app) }                     // funkcje serwera z poprzedniego przebiegu
        // A queued note with one file attached.
        val note = drive { NotesStore.create(app, "Faktura za prąd", tempFiles = listOf(scan), queued = true) }
        // A network sync must deliver the note text to the stub's inbox and upload the file.
        drive { SyncEngine.syncNetwork(app) }
        assertEquals(listOf("Faktura za prąd"), server.inbox.map { it.s("text") })
        assertEquals(listOf("skan.png"), server.uploads.map { it.name })

        // The test expects null back from sending the note as an invoice to "tata".
        assertEquals(null, drive { DocumentStore.send(app, note.noteId, DocKind.INVOICE, "tata") })
        drive { SyncEngine.flushOutbox(app) }
        val doc = server.documents.single()
        // The document reaches the stub with kind "faktura" for DocKind.INVOICE, the recipient,
        // and status "sent".
        assertEquals(listOf("faktura", "tata", "sent"), listOf(doc.s("kind"), doc.s("sendTo"), doc.s("status")))
        // Sending as a document uploads the file again, so two uploads in total.
        assertEquals(2, server.uploads.size)
        assertEquals("sent", drive { app.db.notes().note(note.noteId)!!.serverStatus })
    }

    @Test fun infraWorkerNotifiesANewCriticalAlertOnce() = serve(CompanionStub(TOKEN)).use { server ->
        Http.put("${server.url}/_stub/infra/alerts", TOKEN, Json.parseToJsonElement(
            """{"alerts":[{"id":"disk","level":"critical","status":"firing","title":"Dysk pełny","reason":"95%"}]}"""))
        runWorker<InfraWorker>(app)
        // A new critical alert posts notification 4100 titled with the alert's title.
        assertEquals("🔴 Homelab: Dysk pełny", notifications.getNotification(4100).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // After clearing, a second run must post nothing for the same alert.
        runWorker<InfraWorker>(app)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test fun updaterFindsTheNewerReleaseInstallsItAndIgnoresAnOlderOne() = ReleaseStub().apply { start() }.use { forge ->
        val apk = byteArrayOf(0x50, 0x4b, 3, 4)
        forge.publish("owner/companion", "v2.0.0", "Nowy widżet", "companion.apk", apk)
        app.settings.update { it.copy(updateRepoUrl = "${forge.url}/owner/companion") }
        // Installed version 1.4.0, so v2.0.0 counts as newer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.4.0"

        runWorker<SyncWorker>(app)                                // dzienne sprawdzenie
        // The check posts notification 1003 with the new version number, without the "v".
        assertEquals("⬆ Nowa wersja 2.0.0", notifications.getNotification(1003).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Install requests are allowed, so downloadAndInstall can go on to start the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(null, drive { Updater.downloadAndInstall(app, Updater.state.value.release!!) })
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The downloaded file must hold exactly the published asset bytes.
        assertTrue(apk.contentEquals(File(app.filesDir, "notes/update/update.apk").readBytes()))

        forge.publish("owner/companion", "v1.0.0", "Stare", "companion.apk", apk)
        // After an older release is published, a check is expected to return null.
        assertEquals(null, drive { Updater.check(app) })
    }
}
