/*
 * Keeps the recordings as one JSON array string in SharedPreferences and moves each entry through
 * its status values. schedule validates a request and stores a scheduled entry. It then arms an
 * alarm that fires RecordingAlarmReceiver at the start time, or starts RecordingService at once if
 * the start has already passed. cancel, delete and armAll disarm, stop, restart or re-arm entries,
 * and the list changes in update, remove and schedule happen under one lock. storageDir and
 * fileFor choose the folder and .ts file a recording is written to.
 */
package tv.ralnetia.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Aufnahme-Verwaltung:
 *
 *  - Liste in SharedPreferences, Status je Aufnahme:
 *    scheduled → recording → done / failed / missed.
 *  - Start ueber AlarmManager (exakt mit setExactAndAllowWhileIdle, sofern erlaubt).
 *  - Die eigentliche Aufnahme laeuft im RecordingService.
 *  - Speicherort: gemountetes externes Volume oder interner Speicher als Rueckfall.
 */
object Recorder {

    const val USER_AGENT = "RalnetiaTV/1.0 (Android)"
    private const val PREFS = "recordings"
    private const val KEY = "list"
    /**
     * Shared by all, save, update, remove and the insert in schedule; synchronized is reentrant,
     * so update and remove can call all and save while holding it.
     */
    private val lock = Any()

    // ---- Liste ----------------------------------------------------------------------
    fun all(ctx: Context): JSONArray {
        synchronized(lock) {
            val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
            // A missing key gives "[]"; stored text that does not parse yields an empty list
            // instead of an exception.
            return try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
        }
    }

    private fun save(ctx: Context, list: JSONArray) {
        synchronized(lock) {
            // apply writes to disk asynchronously, but the in-memory preferences hold the new
            // string at once, so a following all sees it.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, list.toString()).apply()
        }
    }

    fun find(ctx: Context, id: String): JSONObject? {
        val list = all(ctx)
        for (i in 0 until list.length()) {
            val o = list.optJSONObject(i) ?: continue
            // Returns the first matching entry from a freshly parsed list, so changing it does not
            // touch storage; use update for that.
            if (o.optString("id") == id) return o
        }
        return null
    }

    /** Aendert ein Feld einer Aufnahme atomar (read-modify-write unter dem Lock). */
    fun update(ctx: Context, id: String, change: (JSONObject) -> Unit) {
        synchronized(lock) {
            val list = all(ctx)
            for (i in 0 until list.length()) {
                val o = list.optJSONObject(i) ?: continue
                // Only the first matching entry is changed; the list is saved even when no id
                // matches.
                if (o.optString("id") == id) { change(o); break }
            }
            save(ctx, list)
        }
    }

    private fun remove(ctx: Context, id: String) {
        synchronized(lock) {
            val list = all(ctx); val out = JSONArray()
            for (i in 0 until list.length()) {
                val o = list.optJSONObject(i) ?: continue
                // Keeps each entry with a different id, so all copies of the given id and any
                // non-object elements are dropped.
                if (o.optString("id") != id) out.put(o)
            }
            save(ctx, out)
        }
    }

    // ---- Planen ---------------------------------------------------------------------
    /**
     * request: channelId, channel, title, url, start, end, progStart, progEnd (ms)
     * -> Fehlertext "!…" oder die neue ID.
     */
    fun schedule(ctx: Context, json: String): String {
        val o = try { JSONObject(json) } catch (e: Exception) { return "!Ungültige Angaben" }
        val start = o.optLong("start"); val end = o.optLong("end"); val url = o.optString("url")
        // A window that has started but not ended is accepted; arm then starts it immediately.
        if (url.isBlank() || end <= start || end <= System.currentTimeMillis())
            return "!Die Sendung ist schon vorbei."
        // Obergrenze: eine Aufnahme darf hoechstens 6 Stunden dauern.
        if (end - start > 6 * 3600_000L)
            // Example: 20:00 to 02:30 is 23,400,000 ms, more than the 21,600,000 ms limit.
            return "!Eine Aufnahme darf höchstens 6 Stunden lang sein."
        // Duplikat: gleiche Quelle im gleichen Fenster -> bestehende ID zurueckgeben.
        val existing = all(ctx)
        for (i in 0 until existing.length()) {
            val e = existing.optJSONObject(i) ?: continue
            // Same url and same start count as one recording, whatever the end or title; done,
            // failed and missed entries do not block a new one.
            if (e.optString("url") == url && e.optLong("start") == start
                && (e.optString("status") == "scheduled" || e.optString("status") == "recording"))
                return e.optString("id")
        }
        // Current epoch millis prefixed with "r"; its hashCode later serves as the alarm request
        // code.
        val id = "r" + System.currentTimeMillis()
        val item = JSONObject().apply {
            put("id", id)
            put("channelId", o.optLong("channelId"))
            put("channel", o.optString("channel"))
            val t = o.optString("title")
            // A blank title falls back to the channel name for lists and file names.
            put("title", if (t.isBlank()) o.optString("channel") else t)
            put("url", url)
            put("start", start); put("end", end)
            // Without progStart or progEnd in the request, the recording window is used.
            put("progStart", o.optLong("progStart", start))
            put("progEnd", o.optLong("progEnd", end))
            put("status", "scheduled"); put("size", 0L)
        }
        synchronized(lock) { val list = all(ctx); list.put(item); save(ctx, list) }
        // arm hands only the id to the receiver or service, so the entry is saved first.
        arm(ctx, item)
        return id
    }

    fun cancel(ctx: Context, id: String) {
        val item = find(ctx, id) ?: return
        // done, failed and missed entries are left alone; delete removes those.
        when (item.optString("status")) {
            "scheduled" -> { disarm(ctx, id); remove(ctx, id) }
            // Laeuft schon -> Dienst stoppen, Eintrag bleibt.
            "recording" -> RecordingService.stop(ctx, id)
        }
    }

    /** Loescht Eintrag UND Datei (Aufnahmen-Liste). */
    fun delete(ctx: Context, id: String) {
        val item = find(ctx, id) ?: return
        if (item.optString("status") == "recording") RecordingService.stop(ctx, id)
        // Cancelling an alarm that was never set or has already fired finds nothing and is
        // harmless.
        disarm(ctx, id)
        val path = item.optString("file")
        // An entry without a file path only loses its list entry; errors deleting the file are
        // swallowed.
        if (path.isNotBlank()) try { File(path).delete() } catch (_: Exception) {}
        remove(ctx, id)
    }

    // ---- Speicherort ----------------------------------------------------------------
    /** Aktuelles Aufnahmeverzeichnis, bei jedem Aufruf neu ermittelt: das gemountete
     *  externe Volume mit dem meisten freien Platz, sonst interner Speicher als Rueckfall. */
    fun storageDir(ctx: Context): File {
        // getExternalFilesDirs can contain null for volumes that are not available, hence
        // filterNotNull; a state check that throws counts as unmounted.
        val ext = ctx.getExternalFilesDirs(Environment.DIRECTORY_MOVIES)
            .filterNotNull()
            .filter { try { Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED } catch (e: Exception) { false } }
            .maxByOrNull { it.usableSpace }
        val dir = ext ?: File(ctx.filesDir, "recordings")
        dir.mkdirs()
        return dir
    }

    fun storageJson(ctx: Context): String {
        val dir = storageDir(ctx)
        val ext = ctx.getExternalFilesDirs(Environment.DIRECTORY_MOVIES).filterNotNull()
        return JSONObject().apply {
            put("free", dir.usableSpace)
            put("total", dir.totalSpace)
            put("path", dir.absolutePath)
            // Index 0 is primary shared storage, so a higher index marks a secondary volume such
            // as an SD card; the internal fallback is not in the list, gives -1 and so false.
            put("removable", ext.indexOf(dir) > 0)
        }.toString()
    }

    /** Zieldatei fuer neue Aufnahmen. */
    fun fileFor(ctx: Context, item: JSONObject): File {
        val f = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.GERMANY).format(Date(item.optLong("start")))
        // Example: channel "Kanal 1" and title "Film: Teil 2" become "Kanal_1_Film_Teil_2": the
        // colon is stripped, spaces turn into underscores, and the result is cut to 60 chars.
        val safe = (item.optString("channel") + "_" + item.optString("title"))
            .replace(Regex("[^A-Za-z0-9ÄÖÜäöüß _.-]"), "").replace(' ', '_').take(60)
        return File(storageDir(ctx), "${f}_${safe}.ts")
    }

    // ---- Scharfschalten ---------------------------------------------------------------
    private fun pendingIntent(ctx: Context, id: String): PendingIntent {
        val intent = Intent(ctx, RecordingAlarmReceiver::class.java).putExtra("id", id)
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent; FLAG_IMMUTABLE
        // only exists from API 23.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        // disarm rebuilds the same intent with the same request code, so it matches the alarm set
        // by arm.
        return PendingIntent.getBroadcast(ctx, id.hashCode(), intent, flags)
    }

    private fun arm(ctx: Context, item: JSONObject) {
        val id = item.optString("id"); val start = item.optLong("start")
        // A start at or before now skips the alarm and starts the service directly.
        if (start <= System.currentTimeMillis()) { RecordingService.start(ctx, id); return }
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(ctx, id)
        // From API 31 exact alarms need permission; without it setAndAllowWhileIdle may fire later
        // than start.
        val canExact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
        if (Build.VERSION.SDK_INT >= 23 && canExact)
            // RTC_WAKEUP uses wall-clock time and wakes the device, matching the epoch millis
            // stored in start.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pi)
        else if (Build.VERSION.SDK_INT >= 23)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pi)
        else
            am.setExact(AlarmManager.RTC_WAKEUP, start, pi)
    }

    private fun disarm(ctx: Context, id: String) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent(ctx, id))
    }

    /** Alle geplanten Aufnahmen neu scharfschalten, bereits begonnene nachtraeglich
     *  starten, verpasste als "missed" markieren. */
    fun armAll(ctx: Context) {
        // Loops over a snapshot; each update re-reads and saves the list, so those writes do not
        // disturb the loop.
        val list = all(ctx); val now = System.currentTimeMillis()
        for (i in 0 until list.length()) {
            val o = list.optJSONObject(i) ?: continue
            val status = o.optString("status"); val id = o.optString("id")
            when {
                status == "scheduled" -> {
                    // Example: an entry for 20:00 to 21:00 found at 21:05 becomes missed; found at
                    // 20:30 it goes to arm, which starts it at once.
                    if (o.optLong("end") <= now) update(ctx, id) { it.put("status", "missed") }
                    else arm(ctx, o)
                }
                // Dienst laeuft nicht mehr waehrend der Aufnahme -> neu starten oder abschliessen.
                status == "recording" -> if (!RecordingService.isRunning(id)) {
                    // While its window is open, an interrupted recording is restarted; after the
                    // window it becomes done if size > 0, else failed.
                    if (o.optLong("end") > now) RecordingService.start(ctx, id)
                    else update(ctx, id) { it.put("status", if (o.optLong("size") > 0) "done" else "failed") }
                }
            }
        }
    }
}
