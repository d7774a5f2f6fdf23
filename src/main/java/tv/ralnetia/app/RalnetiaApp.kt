package tv.ralnetia.app

import android.app.Application
import android.os.Handler
import android.os.Looper

/**
 * Initialisiert beim Prozessstart die VPN-Bibliothek und schützt den Main-Looper vor
 * bekannten Systemdienst-Fehlern beim Zustellen von Broadcasts.
 */
class RalnetiaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // A failed library init does not stop app startup.
        try { RalnetiaOVpn.initLibrary(this) } catch (_: Throwable) {}
        guardMainLoop()
    }

    /**
     * Lässt den Main-Looper in einer Schleife laufen: bekannte Broadcast-Zustellfehler des
     * Systems werden geschluckt und der Looper neu gestartet, alle anderen Fehler weitergeworfen.
     */
    private fun guardMainLoop() {
        // Posting runs this inside the main looper. After a swallowed glitch the loop is entered
        // again, and a normal return ends it.
        Handler(Looper.getMainLooper()).post {
            while (true) {
                try {
                    Looper.loop()
                    break
                } catch (t: Throwable) {
                    if (!isSystemBroadcastGlitch(t)) throw t
                }
            }
        }
    }

    /**
     * Prüft die Ursachenkette auf CannotDeliverBroadcastException bzw. eine
     * RemoteServiceException mit "can't deliver broadcast".
     */
    private fun isSystemBroadcastGlitch(t: Throwable): Boolean {
        var c: Throwable? = t
        while (c != null) {
            val name = c.javaClass.name
            // Matching by suffix works for whatever package the class lives in.
            if (name.endsWith("CannotDeliverBroadcastException")) return true
            if (name == "android.app.RemoteServiceException") {
                val m = c.message ?: ""
                if (m.contains("can't deliver broadcast", ignoreCase = true)) return true
            }
            c = c.cause
        }
        return false
    }
}
