/*
 * Records HTTP streams to files in a foreground service, one background thread per recording id,
 * for the entries that Recorder.find returns. The companion's start and stop send intents to
 * onStartCommand. It checks the entry's end time, takes the wake and Wi-Fi locks and starts
 * record(). record() appends stream bytes to the file, reconnects after pauses until the end time
 * or a stop request, then writes the final status. The static maps running and stopRequested tie
 * the threads to the service. A stop sets the flag that the loops poll. finish() then posts
 * stopIfIdle, which drops the locks and stops the service once no thread remains.
 */
package tv.ralnetia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Nimmt geplante Sendungen im Hintergrund auf.
 */
class RecordingService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs first on every command, including ones that end at once, because a start via
        // startForegroundService needs startForeground soon after.
        goForeground("Aufnahme wird vorbereitet …")
        val id = intent?.getStringExtra("id")
        if (id == null) { stopIfIdle(); return START_NOT_STICKY }
        // A stop only sets the flag. The running thread sees it at its next loop check and ends
        // the recording itself.
        if (intent?.action == "stop") {
            stopRequested[id] = true
            // ohne laufende Aufnahme beendet sonst niemand den Dienst
            if (!running.containsKey(id)) stopIfIdle() else updateNotification()
            return START_NOT_STICKY
        }
        if (running.containsKey(id)) { updateNotification(); return START_NOT_STICKY }       // läuft schon

        // A missing entry, or one whose end has passed, starts nothing. An entry that exists is
        // marked missed.
        val rec = Recorder.find(this, id)
        if (rec == null || rec.optLong("end") <= System.currentTimeMillis()) {
            // Eintrag fehlt oder Ende bereits vorbei → als verpasst markieren
            rec?.let { Recorder.update(this, id) { r -> r.put("status", "missed") } }
            stopIfIdle(); return START_NOT_STICKY
        }
        acquireLocks()
        // Clears a stop flag left over from an earlier stop of this id, which would otherwise end
        // the new recording at its first check.
        stopRequested.remove(id)
        val t = Thread({ record(id) }, "Aufnahme-$id")
        // Registered before start, so a stopIfIdle posted by another finishing thread does not see
        // an empty map and stop the service.
        running[id] = t
        t.start()
        updateNotification()
        return START_NOT_STICKY
    }

    private fun record(id: String) {
        val rec = Recorder.find(this, id) ?: return finish(id)
        val endMs = rec.optLong("end")
        val url = rec.optString("url")
        // An existing file path is reused and opened in append mode, so a restarted recording
        // continues the same file.
        val file = rec.optString("file").takeIf { it.isNotBlank() }
            ?.let { File(it) } ?: Recorder.fileFor(this, rec)
        Recorder.update(this, id) { it.put("status", "recording"); it.put("file", file.absolutePath) }

        // Starts from the existing file length, so the stored size and the 512 KiB threshold count
        // earlier data too.
        var bytes = if (file.exists()) file.length() else 0L
        var failure = ""
        val buffer = ByteArray(64 * 1024)
        var lastSizeWrite = 0L

        // Bricht die Verbindung ab, wird nach kurzer Pause neu verbunden,
        // bis das Ende erreicht oder ein Stopp angefordert ist.
        try {
            FileOutputStream(file, true).use { out ->
                while (stopRequested[id] != true && System.currentTimeMillis() < endMs) {
                    try {
                        openStream(url).use { input ->
                            var read = 0
                            // Stop and time are checked before each read. A stalled read therefore
                            // delays the stop by up to the 20 s read timeout.
                            while (stopRequested[id] != true && System.currentTimeMillis() < endMs
                                && input.read(buffer).also { read = it } >= 0
                            ) {
                                out.write(buffer, 0, read)
                                bytes += read
                                val now = System.currentTimeMillis()
                                // Every 10 s or more, the size is stored and free space is
                                // checked. Below 200 MiB (209715200 bytes), the stop flag ends
                                // both loops.
                                if (now - lastSizeWrite > 10_000) {
                                    lastSizeWrite = now
                                    Recorder.update(this, id) { it.put("size", bytes) }
                                    if ((file.parentFile?.usableSpace ?: Long.MAX_VALUE) < 200L * 1024 * 1024) {
                                        failure = "Speicher voll"; stopRequested[id] = true
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Connect or read errors end only this attempt. The outer loop reconnects
                        // after 3 s while time remains.
                        failure = e.message ?: "Verbindung unterbrochen"
                    }
                    if (stopRequested[id] != true && System.currentTimeMillis() < endMs) Thread.sleep(3_000)
                }
            }
        } catch (e: Exception) {
            failure = e.message ?: "Datei konnte nicht geschrieben werden"
        }

        // More than 512 KiB (524288 bytes) counts as done. Otherwise the status is failed, the
        // last failure becomes the error and the file is deleted. For example, 400 KiB ends as
        // failed. stoppedEarly marks stop flags that were not caused by full storage. A full disk
        // always sets the error, even when the status is done.
        Recorder.update(this, id) {
            it.put("size", bytes)
            it.put("status", if (bytes > 512L * 1024) "done" else "failed")
            if (bytes <= 512L * 1024 && failure.isNotBlank()) it.put("error", failure)
            if (stopRequested[id] == true && failure != "Speicher voll") it.put("stoppedEarly", true)
            if (failure == "Speicher voll") it.put("error", failure)
        }
        if (bytes <= 512L * 1024) try { file.delete() } catch (_: Exception) {}
        finish(id)
    }

    /** Öffnet den HTTP-Strom und folgt bis zu sechs Umleitungen selbst. */
    private fun openStream(start: String): InputStream {
        // Follows redirects by hand. A relative Location is resolved against the current URL, and
        // each 3xx response uses one of six tries. After a sixth redirect, the loop ends with the
        // error.
        var loc = start
        repeat(6) {
            val c = (URL(loc).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 20_000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", Recorder.USER_AGENT)
            }
            val code = c.responseCode
            if (code in 300..399) {
                loc = c.getHeaderField("Location")?.let { URL(URL(loc), it).toString() }
                    ?: throw IllegalStateException("Umleitung ohne Ziel")
                c.disconnect(); return@repeat
            }
            if (code !in 200..299) { c.disconnect(); error("Server antwortet mit HTTP $code") }
            // The connection stays open. The caller closes it through the returned stream.
            return c.inputStream
        }
        error("Zu viele Umleitungen")
    }

    private fun finish(id: String) {
        // Posted to the main thread, where onStartCommand also runs, so the check sees a running
        // map that a new start has already filled in.
        running.remove(id); stopRequested.remove(id)
        // On the main thread, so it cannot run between the start of a new recording and its entry.
        main.post { stopIfIdle() }
    }

    private fun stopIfIdle() {
        // Stops the service only when no thread is registered. Otherwise it refreshes the
        // notification text.
        if (running.isEmpty()) {
            releaseLocks()
            if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE)
            else @Suppress("DEPRECATION") stopForeground(true)
            stopSelf()
        } else updateNotification()
    }

    // ---------------- Vordergrund-Benachrichtigung ----------------

    private fun baseNotification(text: String): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once, on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Aufnahmen",
                NotificationManager.IMPORTANCE_LOW))
        }
        // Tapping the notification opens the app's launch activity, if there is one.
        // FLAG_IMMUTABLE exists only from API 23.
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val pi = launch?.let {
            PendingIntent.getActivity(this, 1, it,
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0))
        }
        val b = if (Build.VERSION.SDK_INT >= 26)
            Notification.Builder(this, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(this)
        b.setContentTitle("RalnetiaTV nimmt auf").setContentText(text)
            .setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true)
        pi?.let { b.setContentIntent(it) }
        return b.build()
    }

    private fun goForeground(text: String) {
        val n = baseNotification(text)
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTIFICATION_ID, n)
    }

    private fun updateNotification() {
        // Builds the text from the titles of all running ids. Ids without an entry are skipped,
        // and with no titles the text stays at preparing.
        val titles = running.keys.mapNotNull { Recorder.find(this, it)?.optString("title") }
        val text = if (titles.isEmpty()) "Aufnahme wird vorbereitet …"
                   else titles.joinToString(", ")
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, baseNotification(text))
    }

    // ---------------- Sperren ----------------

    private fun acquireLocks() {
        // Both locks are taken only while null and are not reference counted. The wake lock times
        // out after 7 hours (25200000 ms). releaseLocks sets them back to null, so the next
        // recording takes them again.
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalnetiaTV:Aufnahme")
                .apply { setReferenceCounted(false); acquire(7L * 60 * 60 * 1000) }
        }
        if (wifiLock == null) {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF
            wifiLock = wm.createWifiLock(mode, "RalnetiaTV:Aufnahme")
                .apply { setReferenceCounted(false); acquire() }
        }
    }

    private fun releaseLocks() {
        // Errors from release are ignored, so both locks are still set to null.
        try { wakeLock?.release() } catch (_: Exception) {}
        try { wifiLock?.release() } catch (_: Exception) {}
        wakeLock = null; wifiLock = null
    }

    override fun onDestroy() { releaseLocks(); super.onDestroy() }

    companion object {
        private const val CHANNEL = "recordings"
        private const val NOTIFICATION_ID = 4711
        /**
         * Static, so they are shared by every service instance, by the recording threads and by
         * the companion calls. Concurrent maps allow those threads to access them together.
         */
        private val running = ConcurrentHashMap<String, Thread>()
        private val stopRequested = ConcurrentHashMap<String, Boolean>()

        fun isRunning(id: String) = running.containsKey(id)

        fun start(ctx: Context, id: String) {
            val i = Intent(ctx, RecordingService::class.java).setAction("start").putExtra("id", id)
            // On API 26 and later, this must be a foreground start, which goForeground answers at
            // once.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }

        fun stop(ctx: Context, id: String) {
            // The flag is set directly as well, so a running loop stops even if the intent is not
            // delivered. Errors from startService are swallowed.
            stopRequested[id] = true
            val i = Intent(ctx, RecordingService::class.java).setAction("stop").putExtra("id", id)
            try { ctx.startService(i) } catch (_: Exception) {}
        }
    }
}
