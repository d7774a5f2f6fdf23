/*
 * Tests the EPG: a sync downloads XMLTV from a mock server, and the result can then be queried by
 * channel, searched, and reloaded from epg.txt at the next start. sync() counts the
 * `__androidEpg(` calls before starting and waits for a new one, so repeated syncs in one test
 * each read their own answer. Programme times are written with differing UTC offsets to show that
 * only the instant matters. Private parsers are reached by reflection and fed fixed inputs.
 */
package tv.ralnetia.app

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow

class EpgTest : AppTest() {
    /**
     * Whole seconds, because XMLTV times carry no milliseconds; otherwise the parsed starts would
     * not equal the values asserted.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000
    private val min = 60_000L
    private var xml = ""
    /**
     * When xml is empty the server answers 404, which is the first failure checked below.
     */
    private val server = serve { if (xml.isEmpty()) MockResponse().setResponseCode(404) else MockResponse().setBody(xml) }

    @After fun stopServer() = server.shutdown()

    /** [ms] as XMLTV local time at [off] ("+0100"). */
    private fun xt(ms: Long, off: String) = LocalDateTime.ofEpochSecond(ms / 1000, 0, ZoneOffset.of(off))
        .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + " " + off

    /**
     * One programme element with a German title and an optional description.
     */
    private fun prog(ch: String, s: String, e: String, title: String, desc: String = "") =
        "<programme start=\"$s\" stop=\"$e\" channel=\"$ch\"><title lang=\"de\">$title</title><desc>$desc</desc></programme>"

    /** epgSync of the served XMLTV for "ch1": the state and data of the next `__androidEpg`. */
    private fun sync(): Pair<String, JSONObject> {
        // The number of earlier answers, so the wait only passes on a new one.
        val n = scripts().count { it.contains("__androidEpg(") }
        call { bridge.epgSync(server.url("/xmltv.php").toString(), "acc", "[\"ch1\"]") }
        assertTrue(waitFor(20_000) { scripts().count { it.contains("__androidEpg(") } > n })
        // The first argument is the state ("done" or "error"), the second its data.
        return jsArgs("__androidEpg")!!.let { it.getString(0) to it.getJSONObject(1) }
    }

    @Test
    fun epgSyncAnswersLookupsAndSearchAndIsReloadedAtTheNextStart() {
        xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv><channel id=\"ch1\"/>" +
            prog("ch1", xt(now - 10 * min, "+0100"), xt(now + 20 * min, "+0100"), "Tagesschau", "Nachrichten") +
            prog("ch1", xt(now + 20 * min, "-0230"), xt(now + 110 * min, "-0230"), "Tatort: Schattenlos", "Krimi") +
            prog("ch1", xt(now - 5 * 60 * min, "+0000"), xt(now - 4 * 60 * min, "+0000"), "Zu alt") +
            prog("ch2", xt(now - 10 * min, "+0100"), xt(now + 20 * min, "+0100"), "Sport") + "</tv>"
        val (state, done) = sync()
        assertEquals("done", state)
        assertEquals("acc", done.getString("account"))
        // Two of the three ch1 programmes count; the one that ended four hours ago does not, and
        // ch2 was not requested.
        assertEquals(2, done.getInt("count"))
        // the download thread clears "busy" just after it posts "done"
        assertTrue(waitFor(5000) { !JSONObject(call { bridge.epgInfo() }).getBoolean("busy") })
        assertEquals(1, JSONObject(call { bridge.epgInfo() }).getInt("loaded"))
        // Only channels with data appear, so ch2 is left out.
        assertEquals("{\"ch1\":\"Tagesschau\"}", call { bridge.epgNow("[\"ch1\",\"ch2\"]") })
        // The full form adds the start and stop in epoch milliseconds.
        assertEquals("{\"ch1\":[\"Tagesschau\",${now - 10 * min},${now + 20 * min}]}", call { bridge.epgNowFull("[\"ch1\"]") })
        assertEquals("[\"ch1\"]", call { bridge.epgHas("[\"ch1\",\"ch2\"]") })
        // The second programme was written with a -0230 offset but still starts exactly where the
        // first ends.
        assertEquals(JSONArray().put(now + 20 * min).put(now + 110 * min).put("Tatort: Schattenlos").put("Krimi").toString(),
            JSONArray(call { bridge.epgFor("ch1") }).getJSONArray(1).toString())

        call { bridge.epgSearch("[{\"k\":\"q\",\"w\":[\"tatort\"],\"t\":$now}]", "cb") }
        assertTrue(waitFor(10_000) { jsArgs("__androidEpgSearch") != null })
        val found = jsArgs("__androidEpgSearch")!!
        assertEquals("cb", found.getString(0))
        // One row per hit: channel, score, start, stop, title.
        assertEquals("[[\"ch1\",2,${now + 20 * min},${now + 110 * min},\"Tatort: Schattenlos\"]]",
            JSONObject(found.getString(1)).getJSONArray("q").toString())

        // The parsed EPG is stored in epg.txt, and a second activity loads it without a sync.
        assertTrue(File(activity.filesDir, "epg.txt").readText().contains("Schattenlos"))
        lateinit var again: org.robolectric.android.controller.ActivityController<MainActivity>
        instr.runOnMainSync { again = Robolectric.buildActivity(MainActivity::class.java).setup() }
        try {
            val b2 = Shadow.extract<RecordingWebView>(again.get().findWebView()).getJavascriptInterface("AndroidBridge") as MainActivity.Bridge
            // The new activity's bridge reports loaded=1 once its own load has finished.
            assertTrue(waitFor(10_000) { JSONObject(call { b2.epgInfo() }).optInt("loaded") == 1 })
            assertEquals("{\"ch1\":\"Tagesschau\"}", call { b2.epgNow("[\"ch1\"]") })
        } finally { instr.runOnMainSync { again.pause().stop().destroy() } }
    }

    @Test
    fun failedSyncsReportAnErrorAndKeepNoEpg() {
        // The 404 from an empty xml becomes an error with the message "HTTP 404".
        assertEquals("error" to "HTTP 404", sync().let { it.first to it.second.getString("message") })
        // Only ch2 has a programme, so the requested ch1 has none.
        xml = "<tv>" + prog("ch2", xt(now, "+0100"), xt(now + 30 * min, "+0100"), "Sport") + "</tv>"
        assertEquals("error" to "Anbieter liefert kein Programm", sync().let { it.first to it.second.getString("message") })
        assertEquals(0, JSONObject(call { bridge.epgInfo() }).getInt("loaded"))
        // A failed sync leaves no EPG loaded and writes no file.
        assertFalse(File(activity.filesDir, "epg.txt").exists())
    }

    private fun xmltvTime(v: String?) = MainActivity::class.java.getDeclaredMethod("xmltvTime", String::class.java)
        .apply { isAccessible = true }.invoke(activity, v) as Long

    @Test
    fun xmltvTimesHonourTheirOffset() {
        val noon = 1_704_110_400_000L // 2024-01-01 12:00 UTC
        // +0100 is one hour ahead of UTC, so the instant is an hour before noon UTC; -0230 puts it
        // 150 minutes after.
        assertEquals(noon - 60 * min, xmltvTime("20240101120000 +0100"))
        assertEquals(noon + 150 * min, xmltvTime("20240101120000 -0230"))
        // Without an offset, the time is read as UTC.
        assertEquals(noon, xmltvTime("20240101120000"))
        // A time with only twelve digits, or null, gives 0.
        assertEquals(0L, xmltvTime("202401011200"))
        assertEquals(0L, xmltvTime(null))
    }

    @Test
    fun epgSearchScoresTitlesAboveDescriptionsWithinTheWindow() {
        val t = 1_704_110_400_000L
        // Each channel maps to a JSON array of [start, stop, title, description] rows.
        fun ch(vararg p: Array<Any>) = JSONArray(p.map { JSONArray(it) }).toString()
        val map = linkedMapOf(
            "a" to ch(arrayOf(t, t + 60 * min, "Tatort", ""), arrayOf(t + 30 * min, t + 90 * min, "Tatort", "")),
            "b" to ch(arrayOf(t - 40 * min, t + 20 * min, "Doku", "Ein Tatort aus Köln")),
            "g" to ch(arrayOf(t + 5 * min, t + 60 * min, "KRIMI: Tatört", "")),
            "h" to ch(arrayOf(t + 5 * min, t + 60 * min, "Film", "ein krimi")),
            "running" to ch(arrayOf(t - 120 * min, t + 60 * min, "Tatort", "")),
            "ending" to ch(arrayOf(t - 120 * min, t + 20 * min, "Tatort", "")),
            "later" to ch(arrayOf(t + 120 * min, t + 180 * min, "Tatort", "")),
            "short" to ch(arrayOf(t, t + 60 * min, "Ab in den Urlaub", "")))
        val out = JSONObject()
        MainActivity::class.java.getDeclaredMethod("epgSearchRun", Map::class.java, String::class.java, JSONObject::class.java)
            .apply { isAccessible = true }
            .invoke(activity, map, "[{\"k\":\"q\",\"w\":[\"tatort\",\"krimi\",\"ab\"],\"t\":$t},{\"k\":\"s\",\"w\":[\"ab\"],\"t\":$t}]", out)
        val rows = out.getJSONArray("q")
        // g scores 4 and h scores 1, ahead of the ties a and running at 2. Tatört matches tatort.
        // b and ending stop 20 minutes after t and are left out, later starts two hours after t
        // and is left out, and "ab" matches nothing.
        assertEquals(listOf("g" to 4, "a" to 2, "running" to 2, "h" to 1),
            (0 until rows.length()).map { rows.getJSONArray(it).let { r -> r.getString(0) to r.getInt(1) } })
        // For a, its first programme (starting at t) is the one listed.
        assertEquals(t, rows.getJSONArray(1).getLong(2))
        // A query with no hits gets no key in the output.
        assertFalse(out.has("s"))
    }
}
