package tv.ralnetia.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.IOException
import java.io.InterruptedIOException

/**
 * Live-Spiegel für IPTV-TS-Streams.
 *
 * Ein Hintergrund-Thread liest die Live-TS-Datei fortlaufend und füllt einen
 * Ringpuffer aus Chunks, jeweils mit der ersten darin gefundenen Video-PTS.
 * Über synctap://-URIs liest der Player aus diesem Puffer; ein Sprung setzt
 * die Leseposition auf den Chunk zur gewünschten PTS.
 */
object SyncTap {

    private class Chunk(val data: ByteArray, val pts: Double)

    private val lock = Any()
    private val ring = ArrayList<Chunk>()
    private var url = ""
    private var thread: Thread? = null
    private var gen = 0
    private var ringBytes = 0L
    private var firstAbs = 0L   // absoluter Index des ältesten Chunks im Puffer
    private var ended = false
    private var opened = false  // erster open() startet am Anfang des Puffers
    private var jumpPts = -1.0  // Soll-PTS des letzten Sprungs; -> open() startet dort im Puffer
    private var lastAbs = 0L    // zuletzt gelesene Position, für Wiederöffnung mit Position
    private var lastOff = 0

    @Volatile
    var lastPts = -1.0
        private set

    /** URI für einen neuen Sprung: synctap://tap/s<gen>-<rnd>.ts — gen in der URI. */
    fun uri(): Uri = Uri.parse("synctap://tap/s${gen}-${System.nanoTime() % 100000}.ts")

    val active: Boolean get() = synchronized(lock) { thread != null }

    /**
     * Merkt sich die Ziel-PTS für den nächsten open() und liefert einen frischen
     * synctap-URI; null, wenn kein Spiegel läuft oder der Puffer leer ist.
     */
    fun prepareJump(pts: Double): Uri? = synchronized(lock) {
        if (thread == null || ring.isEmpty()) return null  // kein Tap aktiv
        // A negative pts leaves open() on its non-jump paths, since only values >= 0 count as a
        // jump.
        jumpPts = pts
        uri()
    }

    /** Startet den Hintergrund-Lese-Thread für die Live-Datei [u]. */
    fun start(u: String, http: HttpDataSource.Factory): Uri {
        // The old pump is stopped first. Its gen no longer matches, so it cannot write into the
        // fresh ring.
        stop()
        synchronized(lock) {
            gen++
            url = u; ended = false; opened = false; jumpPts = -1.0
            ring.clear(); ringBytes = 0L; firstAbs = 0L
            lastAbs = 0L; lastOff = 0; lastPts = -1.0; carry = ByteArray(0); pcrPid = -1
            // gen is captured under the lock so the new pump owns exactly this generation.
            val myGen = gen
            thread = Thread({ pump(myGen, u, http) }, "synctap").also { it.start() }
        }
        return uri()
    }

    fun stop() {
        synchronized(lock) {
            gen++
            thread?.interrupt()
            thread = null
            ring.clear(); ringBytes = 0L
            ended = true
            (lock as Object).notifyAll()
        }
    }

    /** Hintergrund-Pumpe: liest [u] am Stück und füllt den Puffer per PTS. */
    private fun pump(myGen: Int, u: String, http: HttpDataSource.Factory) {
        val buf = ByteArray(64 * 1024)
        var fails = 0
        while (true) {
            // start() and stop() bump gen, and that makes an older pump exit.
            if (synchronized(lock) { myGen != gen }) return
            var ok = true
            var dead = false
            val src = http.createDataSource()
            try {
                src.open(DataSpec(Uri.parse(u)))
            } catch (_: Throwable) { ok = false }
            if (ok) {
                try {
                    while (true) {
                        val n = src.read(buf, 0, buf.size)
                        if (n == -1) break
                        if (n <= 0) continue
                        // buf is reused for the next read, so each chunk needs its own copy.
                        val chunk = buf.copyOf(n)
                        dead = synchronized(lock) {
                            if (myGen != gen) return@synchronized true  // neuer Syncer hat übernommen
                            // Parsed under the lock after the gen check, so an old pump cannot touch the new carry.
                            val pts = parse(chunk)
                            ring.add(Chunk(chunk, pts)); ringBytes += n
                            // Evicts oldest chunks until under cap, but always keeps at least one.
                            // firstAbs grows with each eviction, so absolute positions held by
                            // readers stay valid.
                            while (ringBytes > cap && ring.size > 1) {
                                ringBytes -= ring[0].data.size; ring.removeAt(0); firstAbs++
                            }
                            (lock as Object).notifyAll()
                            false
                        }
                        if (dead) break
                    }
                } catch (_: Throwable) {}
                if (dead) { src.close(); return }
                // Only consecutive failed opens count toward the limit. A connection that opened
                // resets it, so seven failed attempts in a row, 800 ms apart, end the mirror.
                fails = 0   // Verbindung stand -> Fehlzähler zurücksetzen
            }
            try { src.close() } catch (_: Throwable) {}
            synchronized(lock) { if (myGen != gen) return }
            // Nach mehr als 6 Fehlversuchen in Folge aufgeben,
            // sonst kurz warten und neu verbinden.
            if (++fails > 6) {
                synchronized(lock) { if (myGen == gen) { ended = true; (lock as Object).notifyAll() } }
                return
            }
            // stop() interrupts the thread, which ends the pump here.
            try { Thread.sleep(800) } catch (_: InterruptedException) { return }
        }
    }

    /**
     * Fabrik: synctap://-URIs lesen aus dem Spiegel, alle anderen Anfragen gehen an [normal].
     */
    class Factory(private val normal: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = Router(normal.createDataSource())
    }

    private class Router(private val normal: DataSource) : DataSource {
        private var cur: DataSource? = null
        private val listeners = ArrayList<TransferListener>()
        override fun addTransferListener(l: TransferListener) { listeners.add(l); normal.addTransferListener(l) }
        override fun open(dataSpec: DataSpec): Long {
            // The source is chosen per open, and each synctap open gets a fresh Source.
            val ds: DataSource = if (dataSpec.uri.scheme == "synctap") Source() else normal
            cur = ds
            return ds.open(dataSpec)
        }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            cur?.read(buffer, offset, length) ?: -1
        override fun getUri(): Uri? = cur?.uri
        override fun getResponseHeaders(): Map<String, List<String>> =
            cur?.responseHeaders ?: emptyMap()
        /**
         * cur is cleared even if close throws.
         */
        override fun close() { try { cur?.close() } finally { cur = null } }
    }

    /**
     * Quelle: liest aus dem Spiegel-Puffer ab der beim open() bestimmten Position und
     * wartet auf neue Chunks, bis der Spiegel endet oder neu gestartet wird.
     */
    class Source : BaseDataSource(true) {
        private var uri: Uri? = null
        private var abs = 0L
        private var off = 0
        private var myGen = -1

        override fun open(dataSpec: DataSpec): Long {
            uri = dataSpec.uri
            synchronized(lock) {
                myGen = gen
                if (thread == null) throw IOException("SyncTap aus")  // kein aktiver Spiegel
                if (jumpPts >= 0) {
                    // Sprung: einen Chunk vor dem ersten mit PTS >= Ziel-PTS beginnen
                    var i = ring.indexOfFirst { it.pts >= jumpPts }
                    if (i < 0) i = ring.size - 1
                    // Starts one chunk before the match. With PTS 1000, 2000 and 3000 and a target
                    // of 2500, i is 2 and reading starts at 2000. If nothing matches, it starts at
                    // the second-newest chunk.
                    abs = firstAbs + maxOf(0, i - 1)
                    off = 0
                    jumpPts = -1.0
                } else if (!opened) {
                    // erster Aufruf: am Anfang des Puffers anfangen
                    abs = firstAbs; off = 0
                } else if (dataSpec.position > 0) {
                    // Wiederöffnung mit Position: an der zuletzt gelesenen Stelle weitermachen
                    abs = lastAbs; off = lastOff
                } else {
                    // sonstige Wiederöffnung -> am neuesten Chunk weiterlesen
                    abs = firstAbs + maxOf(0, ring.size - 1); off = 0
                }
                opened = true
            }
            // A live mirror has no known length.
            return C.LENGTH_UNSET.toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            synchronized(lock) {
                while (true) {
                    // A restart or stop bumps gen, which ends every reader opened under the old
                    // generation.
                    if (myGen != gen) return C.RESULT_END_OF_INPUT
                    // The reader fell behind eviction and resumes at the oldest chunk still held.
                    if (abs < firstAbs) { abs = firstAbs; off = 0 }   // Anschluss verloren -> ältester Chunk
                    var rel = (abs - firstAbs).toInt()
                    if (rel < ring.size) {
                        val d = ring[rel].data
                        val n = minOf(length, d.size - off)
                        System.arraycopy(d, off, buffer, offset, n)
                        off += n
                        if (off >= d.size) { abs++; off = 0 }
                        lastAbs = abs; lastOff = off   // Leseposition für spätere Wiederöffnung merken
                        return n
                    }
                    if (ended) return C.RESULT_END_OF_INPUT
                    // wait releases the lock. The pump and stop() wake readers through notifyAll.
                    try { (lock as Object).wait(15000) } catch (_: InterruptedException) { throw InterruptedIOException() }
                    rel = (abs - firstAbs).toInt()
                    // After a 15 s wait with no new chunk on a still-running mirror, the read
                    // fails instead of blocking forever.
                    if (rel >= ring.size && !ended && myGen == gen) {
                        throw IOException("SyncTap: keine Daten")
                    }
                }
            }
        }

        override fun getUri(): Uri? = uri
        override fun close() { uri = null }
    }

    // ---- TS-PTS (PES-PTS der Video-PID) ----

    private val cap = 40L * 1024 * 1024   // Obergrenze des Puffers in Bytes

    private var carry = ByteArray(0)
    private var pcrPid = -1

    /** Parst die Video-PES-PTS eines TS-Chunks mit Paket-Übertrag; liefert die erste PTS in ms oder -1. */
    private fun parse(input: ByteArray): Double {
        val buf = if (carry.isEmpty()) input else carry + input
        val totalLen = buf.size

        var first = -1.0
        var i = 0
        while (i + 188 <= totalLen) {
            // Resyncs byte by byte until a 0x47 sync byte, then steps a whole 188-byte packet.
            if ((buf[i].toInt() and 0xFF) != 0x47) { i++; continue }
            val pusi = (buf[i + 1].toInt() and 0x40) != 0
            val afc = (buf[i + 3].toInt() shr 4) and 0x3
            var p = 4
            // Skips the adaptation field: its length byte plus that many bytes.
            if ((afc and 0x2) != 0) { p += 1 + (buf[i + 4].toInt() and 0xFF) }
            // Only packets that start a payload and carry one are checked. p + 14 <= 188 keeps
            // header bytes pb..pb+13 inside this packet.
            if (pusi && (afc and 0x1) != 0 && p + 14 <= 188) {
                val pb = i + p
                val streamId = buf[pb + 3].toInt() and 0xFF
                if (buf[pb].toInt() == 0 && buf[pb + 1].toInt() == 0 && buf[pb + 2].toInt() == 1 &&
                    streamId in 0xE0..0xEF && (buf[pb + 7].toInt() and 0x80) != 0) {   // hasPTS
                    val hi = (buf[pb + 9].toLong() and 0xFF); val mid = (buf[pb + 10].toLong() and 0xFF)
                    val lo = (buf[pb + 11].toLong() and 0xFF); val lo2 = (buf[pb + 12].toLong() and 0xFF)
                    val lowest = (buf[pb + 13].toLong() and 0xFF)
                    // Rebuilds the 33-bit PTS from five header bytes, dropping the marker bits.
                    // The clock runs at 90 kHz, so 900000 ticks become 10000 ms after the division
                    // below.
                    val pts = (((hi shr 1) and 0x7) shl 30) or (mid shl 22) or ((lo shr 1) shl 15) or (lo2 shl 7) or (lowest shr 1)
                    if (first < 0) first = pts / 90.0
                    lastPts = pts / 90.0
                }
            }
            i += 188
        }
        // A trailing partial packet is kept and prepended to the next chunk, so a header split
        // across reads is still parsed.
        carry = if (i < totalLen) buf.copyOfRange(i, totalLen) else ByteArray(0)
        if (carry.size > 188 * 4) carry = ByteArray(0)
        return first
    }
}
