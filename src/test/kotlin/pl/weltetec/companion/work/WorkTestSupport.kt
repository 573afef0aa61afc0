package pl.weltetec.companion.work

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.Processor
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.schedulers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * Robolectric installs no content providers, so the manifest's WorkManagerInitializer never runs
 * before CompanionApp.onCreate schedules its work. This shadow's Application.onCreate (CompanionApp's
 * super.onCreate()) gives each test a fresh WorkManager on an in-memory database with no schedulers:
 * enqueued work is stored, not run; tests run workers with [runWorker].
 */
@Implements(Application::class)
class ShadowStartWork : ShadowApplication() {
    @RealObject lateinit var real: Application

    @Implementation
    fun onCreate() {
        last?.workDatabase?.close()
        val now = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(now).setTaskExecutor(now).build()
        val tasks = WorkManagerTaskExecutor(now)
        val db = WorkDatabase.create(real, tasks.serialTaskExecutor, config.clock, true)
        last = WorkManagerImpl(real, config, tasks, db, Trackers(real, tasks), Processor(real, config, tasks, db), schedulers())
        WorkManagerImpl.setDelegate(last)
    }

    companion object { private var last: WorkManagerImpl? = null }
}

/** Runs worker [W] once, as WorkManager would, with [input] as its input data. */
inline fun <reified W : ListenableWorker> runWorker(ctx: Context, input: Data = Data.EMPTY): ListenableWorker.Result {
    val now = Executor { it.run() }
    val params = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0, now,
        Dispatchers.Unconfined, WorkManagerTaskExecutor(now), Configuration.Builder().build().workerFactory,
        { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
    return W::class.java.getConstructor(Context::class.java, WorkerParameters::class.java)
        .newInstance(ctx, params).startWork().get()
}

/**
 * HTTPS goes through this "proxy" for the test (https.proxyHost): it notes the CONNECT line and
 * hangs up, so a call to a fixed public host is seen and never leaves the machine.
 */
class DeadProxy : AutoCloseable {
    private val socket = ServerSocket(0)
    val connects = mutableListOf<String>()

    init {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", socket.localPort.toString())
        thread(isDaemon = true) {
            while (!socket.isClosed) runCatching {
                socket.accept().use { s -> synchronized(connects) { connects += s.getInputStream().bufferedReader().readLine() } }
            }
        }
    }

    override fun close() {
        System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort")
        socket.close()
    }
}
