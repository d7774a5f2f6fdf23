/*
 * Tests recordings scheduled through the bridge: duplicate ids, cancelling, alarms, the recording
 * service writing streams to files, failed downloads, deletion and the checks on a schedule.
 * Programmes that have already begun start recording when the test runs the started services.
 * Later ones wait on an AlarmManager alarm that the test fires, and the service that alarm starts
 * must be run again. Every status is read back from the recList JSON by id.
 */
package tv.ralnetia.app

import java.net.InetAddress
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RecordingTest : AppTest() {
    private val ts = TsMaker.make(60) // 569 KB, above the 512 KiB a recording must exceed

    /**
     * Parses recList as a JSON array and returns the object with the matching id, or null once
     * that entry is cancelled or deleted.
     */
    private fun entry(id: String) = JSONArray(call { bridge.recList() }).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("id") == id } }
    private fun status(id: String) = entry(id)?.optString("status")
    /**
     * Started services only run when the harness runs them, so each test calls this wherever a
     * service start is expected.
     */
    private fun runServices() = instr.runOnMainSync { Harness.runStartedServices(app) }
    private fun json(url: String, start: Long, end: Long, title: String) = JSONObject().put("url", url)
        .put("start", start).put("end", end).put("channel", "Das Erste").put("title", title).toString()
    private fun schedule(json: String): String {
        Thread.sleep(2) // ids are "r" + the time in ms: two schedules in one millisecond would share one
        return call { bridge.recSchedule(json) }
    }

    @Test
    fun recordsRunningAndAlarmedProgrammes() {
        val server = serve { request ->
            when (request.path) {
                "/live/1.ts" -> MockResponse().setBody(Buffer().write(ts))
                "/go" -> MockResponse().setResponseCode(302).setHeader("Location", "/live/1.ts")
                else -> MockResponse().setResponseCode(404)
            }
        }
        try {
            val now = System.currentTimeMillis()
            // Four schedules follow. "running" began a second ago, "missing" points to a path the
            // server answers with 404, "later" starts in 2 s through a redirect, and "cancelled"
            // starts in 3 s but is removed before it runs.
            val running = schedule(json("http://127.0.0.1:${server.port}/live/1.ts", now - 1000, now + 5000, "Jetzt"))
            val missing = schedule(json("http://127.0.0.1:${server.port}/missing", now - 1000, now + 4000, "Weg"))
            val laterJson = json("http://127.0.0.1:${server.port}/go", now + 2000, now + 7000, "Später") // redirects to the stream
            val later = schedule(laterJson)
            val cancelled = schedule(json("http://127.0.0.1:${server.port}/live/1.ts", now + 3000, now + 8000, "Nie"))
            assertEquals(later, schedule(laterJson)) // a duplicate gives the same id
            val sam = shadowOf(app.getSystemService(AlarmManager::class.java))
            // Only the two future programmes get alarms, at now+2000 and now+3000; the ones
            // already running get none.
            assertEquals(listOf(now + 2000, now + 3000), sam.scheduledAlarms.map { it.triggerAtMs }.sorted())
            call { bridge.recCancel(cancelled) }
            assertEquals(null, entry(cancelled))
            // Cancelling removes the list entry and its alarm together.
            assertEquals(listOf(now + 2000), sam.scheduledAlarms.map { it.triggerAtMs })

            runServices()
            assertTrue(waitFor(10000) { status(running) == "recording" })
            // Waits in real time until the start of "later" is due, so that exactly one alarm is
            // due when the alarms are fired.
            assertTrue(waitFor(10000) { System.currentTimeMillis() >= now + 2000 })
            instr.runOnMainSync { assertEquals(1, Harness.fireDueAlarms(app)) }
            // The fired alarm starts the service again, and the harness has to run that start.
            assertTrue(waitFor(10000) { shadowOf(app).peekNextStartedService() != null })
            runServices()
            assertTrue(waitFor(10000) { status(later) == "recording" })
            // Within 20 s all three must have left both recording and scheduled; "running" ends at
            // now+5000 and "later" at now+7000.
            assertTrue(waitFor(20000) { listOf(running, later, missing).none { status(it) == "recording" || status(it) == "scheduled" } })

            for (id in listOf(running, later)) {
                val e = entry(id)!!
                assertEquals("done", e.getString("status"))
                val file = File(e.getString("file"))
                assertTrue(file.length() > 512 * 1024)
                assertEquals(file.length(), e.getLong("size"))
                assertEquals(0x47, file.readBytes()[0].toInt()) // the served TS, from its first sync byte
                assertEquals(Uri.fromFile(file).toString(), call { bridge.recFileUrl(id) })
            }
            val failed = entry(missing)!!
            assertEquals("failed", failed.getString("status"))
            // A failed download keeps its HTTP status as the error text and leaves no file behind.
            assertEquals("Server antwortet mit HTTP 404", failed.getString("error"))
            assertFalse(File(failed.getString("file")).exists())

            val file = File(entry(running)!!.getString("file"))
            call { bridge.recDelete(running) }
            assertEquals(null, entry(running))
            assertFalse(file.exists())
        } finally {
            server.shutdown()
        }
    }

    /**
     * Checks that the service keeps running when one recording ends while the start command for
     * the next one arrives.
     */
    @Test
    fun nextRecordingKeepsTheServiceWhenOneEnds() {
        val server = serve { MockResponse().setBody(Buffer().write(ts)) }
        try {
            val now = System.currentTimeMillis()
            val first = schedule(json("http://127.0.0.1:${server.port}/live/1.ts", now - 1000, now + 60000, "Erste"))
            val next = schedule(json("http://127.0.0.1:${server.port}/live/2.ts", now + 30000, now + 60000, "Zweite"))
            runServices()
            assertTrue(waitFor(10000) { status(first) == "recording" })
            // ctl is the harness's controller for the running service, which the test uses to
            // deliver the next start command by hand.
            val ctl = Harness.services.getValue(RecordingService::class.java.name)
            instr.runOnMainSync { // the first ends while the start command of the next runs
                // The thread recording "first" is named "Aufnahme-" plus its id, and joining it
                // makes sure that recording has fully ended before the next start command runs.
                val t = Thread.getAllStackTraces().keys.single { it.name == "Aufnahme-$first" }
                RecordingService.stop(app, first); t.join(10000)
                ctl.withIntent(Intent(app, RecordingService::class.java).setAction("start").putExtra("id", next)).startCommand(0, 99)
            }
            assertTrue(waitFor(10000) { status(next) == "recording" })
            runServices()
            // The service must not have stopped itself, although the first recording ended,
            // because the next one is still running.
            assertFalse(shadowOf(ctl.get()).isStoppedBySelf)
            RecordingService.stop(app, next)
            assertTrue(waitFor(10000) { status(next) != "recording" })
        } finally {
            server.shutdown()
        }
    }

    /**
     * A result starting with "!" is an error message rather than an id, and none of the rejected
     * schedules is stored, so recList stays "[]".
     */
    @Test
    fun scheduleChecks() {
        val now = System.currentTimeMillis()
        assertEquals("!Die Sendung ist schon vorbei.", schedule(json("http://127.0.0.1/a.ts", now - 7000, now - 1000, "Alt")))
        assertEquals("!Eine Aufnahme darf höchstens 6 Stunden lang sein.",
            schedule(json("http://127.0.0.1/a.ts", now + 1000, now + 6 * 3600_000L + 1001, "Lang")))
        assertEquals("!Ungültige Angaben", call { bridge.recSchedule("{kaputt") })
        assertEquals("[]", call { bridge.recList() })
    }
}
