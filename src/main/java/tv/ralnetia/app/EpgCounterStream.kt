package tv.ralnetia.app

import java.io.FilterInputStream
import java.io.InputStream

/** zählt die gelesenen Bytes und meldet den fortschritt alle 5 MB an den EPG-Fortschrittsbalken */
    class EpgCounterStream(private val activity: MainActivity, stream: InputStream) : FilterInputStream(stream) {
        var bytes = 0L
        var lastMb = 0L
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // im ruhigen Modus das Lesen drosseln
            if (activity.quiet) try { Thread.sleep(40) } catch (e: InterruptedException) {}
            val n = super.read(b, off, len)
            if (n > 0) {
                bytes += n
                val mb = bytes / 1048576
                // Reports once per 5 MiB step. One large read that crosses several steps reports
                // only the latest value.
                if (mb >= lastMb + 5) {
                    lastMb = mb
                    activity.emitEpg("progress", "{\"mb\":$mb}")
                }
            }
            return n
        }
    }
