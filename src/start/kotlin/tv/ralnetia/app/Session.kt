package tv.ralnetia.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.service.notification.StatusBarNotification
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

/**
 * The start: runs the app as a program under Robolectric (see README):
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=tv.ralnetia.app.SessionMain
 */
object SessionMain {
    @JvmStatic
    fun main(args: Array<String>) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val r = JUnitCore().run(Session::class.java)
        r.failures.forEach { System.err.println(it.trace) }
        System.out.flush()
        System.exit(if (r.wasSuccessful()) 0 else 1) // the main looper thread is not a daemon: exit explicitly
    }
}

/**
 * Plays the device and the page: the app and MainActivity come up from the manifest, the main
 * looper runs in real time, started services run and due alarms fire. Standard input gives the
 * page's part, one line each: a bridge call ("open http://127.0.0.1:8000/live/u/p/1.ts 0 0 1 1",
 * arguments with spaces in '…', \n there a line break), "GET <url>" through the request interception, "key DPAD_UP",
 * "result <requestCode> ok|cancel [key=value …]" (the other app's or system dialog's answer), "background",
 * "foreground", "tap" (the last notification), "serve <port>" (a fake provider on 127.0.0.1 with a test stream),
 * "sleep <ms>", "quit". Every script the activity evaluates in the page, activity it starts and notification
 * it posts is printed.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingWebView::class, DeviceSurfaceView::class, DeviceAudioTrack::class])
class Session {
    @Test
    fun run() {
        val instr = InstrumentationRegistry.getInstrumentation()
        val app = RuntimeEnvironment.getApplication()
        // DoH lookups of the VPN go to this machine, not to the fixed resolvers.
        app.getSharedPreferences("ovpn", 0).edit().putString("doh", "http://127.0.0.1:8053/dns-query?type=A&name=").commit()
        Harness.installDecoders()
        // What a TV box has: the system's dialogs (VPN consent, permissions, chooser), a video player, a browser, the
        // settings and the package installer; an intent nobody takes fails as on a device.
        val vpnDialog = ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        ShadowVpnService.setPrepareResult(Intent().setComponent(vpnDialog))
        fun takes(action: String, type: String? = null, schemes: List<String> = if (type == null) listOf() else listOf("http", "https", "content", "file")) =
            IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); type?.let { addDataType(it) }; schemes.forEach { addDataScheme(it) } }
        for ((c, label, filter) in listOf(Triple(vpnDialog.flattenToString(), "VPN", null),
                Triple("org.robolectric.permissioncontroller/.GrantPermissionsActivity", "Berechtigungen", takes("android.content.pm.action.REQUEST_PERMISSIONS")),
                Triple("android/com.android.internal.app.ChooserActivity", "Öffnen mit", takes(Intent.ACTION_CHOOSER)),
                Triple("org.videolan.vlc/.gui.video.VideoPlayerActivity", "VLC", takes(Intent.ACTION_VIEW, "video/*")),
                Triple("com.android.browser/.BrowserActivity", "Browser", takes(Intent.ACTION_VIEW, schemes = listOf("http", "https"))),
                Triple("com.android.tv.settings/.MainSettings", "Einstellungen", takes(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, schemes = listOf("package"))),
                Triple("com.android.packageinstaller/.InstallStart", "Paketinstaller", takes(Intent.ACTION_VIEW, "application/vnd.android.package-archive")))) {
            val cn = ComponentName.unflattenFromString(c)!!
            shadowOf(app.packageManager).addActivityIfNotPresent(cn).nonLocalizedLabel = label
            filter?.let { shadowOf(app.packageManager).addIntentFilterForActivity(cn, it) }
        }
        shadowOf(app).checkActivities(true)
        lateinit var ctl: ActivityController<MainActivity>
        instr.runOnMainSync { ctl = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup() }
        val activity = ctl.get()
        val notes = app.getSystemService(NotificationManager::class.java)
        fun note(n: StatusBarNotification) = n.notification.extras.let { "${it.getCharSequence(Notification.EXTRA_TITLE)}: ${it.getCharSequence(Notification.EXTRA_TEXT)}" }
        lateinit var wv: WebView
        instr.runOnMainSync { wv = findWebView(activity.window.decorView)!! }
        val rec = Shadow.extract<RecordingWebView>(wv)
        val bridge = rec.getJavascriptInterface("AndroidBridge")
        println("READY app=${app.javaClass.simpleName} url=${rec.lastLoadedUrl}")

        val running = java.util.concurrent.atomic.AtomicBoolean(true)
        thread(isDaemon = true, name = "clock") {
            var last = System.nanoTime()
            while (running.get()) {
                Thread.sleep(10)
                val now = System.nanoTime()
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last))
                last = now
            }
        }
        val cmds = LinkedBlockingQueue<String>()
        thread(isDaemon = true, name = "stdin") {
            System.`in`.bufferedReader().forEachLine { cmds.put(it) }
            cmds.put("quit")
        }
        var seen = 0
        var wake = 0L // until a "sleep" ends, the loop turns without taking a line
        val asked = mutableMapOf<Int, Intent>() // request code -> the last intent started for a result
        var shown = mapOf<Int, String>()
        var lastNote: StatusBarNotification? = null
        var hidden = false
        while (true) {
            val line = if (System.currentTimeMillis() < wake) null.also { Thread.sleep(20) } else cmds.poll(20, TimeUnit.MILLISECONDS)
            instr.runOnMainSync {
                Harness.runStartedServices(app)
                Harness.fireDueAlarms(app)
                generateSequence { shadowOf(activity).nextStartedActivityForResult }.forEach { r -> val i = r.intent
                    if (r.requestCode >= 0) asked[r.requestCode] = i
                    println("activity: " + listOfNotNull(i.action, i.dataString, i.type, i.component?.flattenToShortString() ?: i.`package`,
                        i.extras?.let { b -> b.keySet().associateWith { b.get(it).let { v -> if (v is Array<*>) v.toList() else v } } }, "request ${r.requestCode}").joinToString(" "))
                }
                val active = shadowOf(notes).activeNotifications.associateBy { it.id }
                active.values.filter { shown[it.id] != note(it) }.forEach { println("notification ${it.id} ${note(it)}"); lastNote = it }
                shown = active.mapValues { note(it.value) }
            }
            val scripts = rec.scripts.toList()
            while (seen < scripts.size) println("eval: ${scripts[seen++]}")
            if (line == null) continue
            val words = Regex("'([^']*)'|(\\S+)").findAll(line).map { m -> m.groups[1]?.value?.replace("\\n", "\n") ?: m.groupValues[2] }.toList()
            if (words.isEmpty()) continue
            try {
                when (words[0]) {
                    "quit" -> { running.set(false); println("bye"); return }
                    "sleep" -> wake = System.currentTimeMillis() + words[1].toLong()
                    "result" -> {
                        val i = asked.remove(words[1].toInt()) ?: throw IllegalArgumentException("no request ${words[1]} waits for a result")
                        val ok = words[2] == "ok"
                        val data = Intent().apply { words.drop(3).map { it.split("=", limit = 2) }.forEach { (k, v) ->
                            v.toLongOrNull()?.let { putExtra(k, it) } ?: v.toDoubleOrNull()?.let { putExtra(k, it) } ?: putExtra(k, v) } }
                        if (ok && i.component == vpnDialog) ShadowVpnService.setPrepareResult(null) // agreed once, as on a device
                        instr.runOnMainSync { shadowOf(activity).receiveResult(i, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data) }
                    }
                    "background" -> { instr.runOnMainSync { ctl.pause().stop() }; hidden = true }
                    "foreground" -> { instr.runOnMainSync { ctl.restart().resume() }; hidden = false }
                    "tap" -> { // as the system does: the content intent brings the activity to the front and hands it over
                        val n = lastNote ?: throw IllegalArgumentException("no notification")
                        instr.runOnMainSync {
                            if (hidden) ctl.restart().resume()
                            ctl.newIntent(shadowOf(n.notification.contentIntent).savedIntent)
                            if (n.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notes.cancel(n.tag, n.id)
                        }
                        hidden = false
                    }
                    "serve" -> serve(words[1].toInt())
                    "GET" -> get(wv, words[1])
                    "key" -> {
                        val code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1])
                        instr.runOnMainSync {
                            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                        }
                    }
                    else -> {
                        val m = bridge.javaClass.methods.firstOrNull {
                            it.name == words[0] && it.parameterCount == words.size - 1 && it.isAnnotationPresent(JavascriptInterface::class.java)
                        } ?: throw IllegalArgumentException("no bridge method ${words[0]} with ${words.size - 1} arguments")
                        val argv = m.parameterTypes.mapIndexed { i, t -> val w = words[i + 1]
                            when (t) { Int::class.java -> w.toInt(); Long::class.java -> w.toLong(); Double::class.java -> w.toDouble()
                                Boolean::class.java -> w.toBoolean(); else -> w } }
                        var res: Any? = null
                        // from a background thread, as the WebView calls its bridge
                        thread(name = "JavaBridge") { res = runCatching { m.invoke(bridge, *argv.toTypedArray()) }.getOrElse { it.cause ?: it } }.join()
                        println("${words[0]} -> $res")
                    }
                }
            } catch (e: Exception) { println("error: $e") }
        }
    }

    private fun findWebView(v: android.view.View): WebView? = v as? WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    /** The page's request through the WebView's request interception. */
    private fun get(wv: WebView, url: String) {
        val req = Harness.pageRequest(url)
        val client = shadowOf(wv).webViewClient
        var out = ""
        thread {
            val r = client.shouldInterceptRequest(wv, req)
            out = if (r == null) "not intercepted (the WebView loads it itself)" else {
                val body = r.data?.use { it.readBytes() } ?: ByteArray(0)
                val text = r.mimeType.startsWith("text/") || r.mimeType.contains("json")
                "${r.statusCode} ${r.mimeType}\n" + if (text) String(body, charset(r.encoding ?: "utf-8")) else "<${body.size} bytes>"
            }
        }.join()
        println("GET $url -> $out")
    }

    /** A fake provider on 127.0.0.1: every .ts path answers a test stream (/live/: 10 minutes long). */
    private fun serve(port: Int) {
        val short = TsMaker.make(20)
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex ->
                val live = ex.requestURI.path.contains("/live/")
                ex.responseHeaders.add("Content-Type", "video/mp2t")
                ex.sendResponseHeaders(200, if (live) 0 else short.size.toLong())
                runCatching { ex.responseBody.use { o -> if (live) repeat(30) { o.write(TsMaker.make(20, 10_000L + it * 20_000L)); o.flush(); Thread.sleep(15_000) } else o.write(short) } }
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        println("serving test streams on http://127.0.0.1:$port/")
    }
}
