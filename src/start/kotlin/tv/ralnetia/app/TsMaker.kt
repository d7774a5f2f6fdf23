/*
 * Builds an MPEG-TS byte stream in memory. The H.264 parameter sets and slice are bit-packed once.
 * make writes each 40 ms frame as a PAT and PMT once a second, one video PES with PCR, and then
 * enough audio PES on both audio PIDs to keep up with the video time. packets cuts any payload
 * into 188-byte TS packets, section frames PSI tables, and pes adds a PTS-only header.
 */
package tv.ralnetia.app

import java.io.ByteArrayOutputStream

/**
 * A small MPEG-TS for the tests and the start (a fake provider stream): H.264 video (PID 0x100) and two AAC audio streams
 * (0x101 "deu", 0x102 "eng"), 25 frames a second, PTS starting at [firstPtsMs].
 */
object TsMaker {
    /**
     * Writes bits most significant first; cur collects up to seven pending bits and n counts them.
     */
    private class Bits { val out = ByteArrayOutputStream(); private var cur = 0; private var n = 0
        fun u(v: Int, bits: Int) { for (i in bits - 1 downTo 0) { cur = (cur shl 1) or ((v shr i) and 1); if (++n == 8) { out.write(cur); cur = 0; n = 0 } } }
        /**
         * Exp-Golomb: v=2 gives x=3 and len=2, so the bits written are 0 then 11.
         */
        fun ue(v: Int) { val x = v + 1; val len = 32 - Integer.numberOfLeadingZeros(x); u(0, len - 1); u(x, len) }
        /**
         * Appends a 1 stop bit and pads with zeros to a byte boundary.
         */
        fun bytes(): ByteArray { u(1, 1); while (n != 0) u(0, 1); return out.toByteArray() }
    }
    /**
     * Each NAL unit is its one-byte header followed by the packed fields. They are built once and
     * reused, so every video frame carries the same IDR picture.
     */
    private val sps = Bits().run { u(66, 8); u(0xC0, 8); u(30, 8); ue(0); ue(0); ue(2); ue(1); u(0, 1); ue(19); ue(14); u(1, 1); u(1, 1); u(0, 1); u(0, 1); byteArrayOf(0x67) + bytes() }
    private val pps = Bits().run { ue(0); ue(0); u(0, 1); u(0, 1); ue(0); ue(0); ue(0); u(0, 1); u(0, 2); ue(0); ue(0); ue(0); u(1, 1); u(0, 1); u(0, 1); byteArrayOf(0x68) + bytes() }
    private val idr = Bits().run { ue(0); ue(7); ue(0); u(0, 4); ue(0); u(0, 1); u(0, 1); ue(0); u(0xAB, 8); byteArrayOf(0x65) + bytes() + ByteArray(40) { 0x55 } }
    private val start = byteArrayOf(0, 0, 0, 1)

    fun make(seconds: Int = 10, firstPtsMs: Long = 10_000): ByteArray {
        val out = ByteArrayOutputStream()
        // One continuity counter per 13-bit PID; only its low four bits reach the packet.
        val cc = IntArray(0x2000)
        fun packets(pid: Int, data: ByteArray, pcr: Long = -1) {
            var off = 0; var first = true
            // `first` makes even an empty payload yield one packet.
            while (off < data.size || first) {
                val p = ByteArray(188) { 0xFF.toByte() }
                p[0] = 0x47; p[1] = (((if (first) 0x40 else 0) or (pid shr 8))).toByte(); p[2] = pid.toByte()
                var pos = 4
                val room = 184 - (if (first && pcr >= 0) 8 else 0)
                val n = minOf(room, data.size - off)
                // Example with a 300-byte payload and a PCR. The first packet has room=176 and
                // n=176, so afLen=7 and the payload fills bytes 12..187. The second packet has
                // n=124, so afLen=59 and the payload fills bytes 64..187. With n=183, afLen=0 and
                // only the length byte is written.
                val afLen = if (first && pcr >= 0) 7 + (room - n) else if (n < 184) 183 - n else -1
                p[3] = ((if (afLen >= 0) 0x30 else 0x10) or (cc[pid]++ and 0xF)).toByte()
                if (afLen >= 0) {
                    p[4] = afLen.toByte(); pos = 5
                    if (afLen > 0) { p[5] = (if (first && pcr >= 0) 0x10 else 0).toByte(); pos = 6
                        // PCR base in 90 kHz ticks: the 33 bits span p[6..9] and the top bit of
                        // p[10]. The reserved bits are set and the extension is zero; for example,
                        // 10000 ms gives 900000.
                        if (first && pcr >= 0) { val b = pcr * 90
                            p[6] = (b shr 25).toByte(); p[7] = (b shr 17).toByte(); p[8] = (b shr 9).toByte(); p[9] = (b shr 1).toByte()
                            p[10] = (((b and 1) shl 7) or 0x7E).toInt().toByte(); p[11] = 0; pos = 12 }
                        // pos skips the whole adaptation field; stuffing bytes keep their 0xFF.
                        pos = 5 + afLen }
                }
                System.arraycopy(data, off, p, pos, n); off += n; first = false
                out.write(p)
            }
        }
        fun section(tableId: Int, ext: Int, body: ByteArray): ByteArray {
            // section_length counts the five header bytes after it, the body and the four CRC
            // bytes.
            val len = 5 + body.size + 4
            val s = byteArrayOf(tableId.toByte(), (0xB0 or (len shr 8)).toByte(), len.toByte(), (ext shr 8).toByte(), ext.toByte(), 0xC1.toByte(), 0, 0) + body
            var crc = -1
            // MSB-first CRC, starting from all ones with no final inversion, over everything from
            // the table id through the body.
            for (b in s) { crc = crc xor ((b.toInt() and 0xFF) shl 24); repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 } }
            // The leading zero is the pointer field.
            return byteArrayOf(0) + s + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
        }
        // Program 1 with its PMT on PID 0x1000 once the reserved bits are masked, which is the PID
        // the PMT is sent on.
        val pat = section(0, 1, byteArrayOf(0, 1, 0xF0.toByte(), 0))
        fun es(type: Int, pid: Int, lang: String?): ByteArray {
            val d = if (lang == null) ByteArray(0) else byteArrayOf(0x0A, 4) + lang.toByteArray() + byteArrayOf(0)
            return byteArrayOf(type.toByte(), (0xE0 or (pid shr 8)).toByte(), pid.toByte(), 0xF0.toByte(), d.size.toByte()) + d
        }
        // The PCR PID is 0x100, the video PID, which is the one whose packets carry pcr.
        val pmt = section(2, 1, byteArrayOf(0xE1.toByte(), 0, 0xF0.toByte(), 0) + es(0x1B, 0x100, null) + es(0x0F, 0x101, "deu") + es(0x0F, 0x102, "eng"))
        fun pes(streamId: Int, ptsMs: Long, payload: ByteArray): ByteArray {
            val t = ptsMs * 90
            // PES length 0 (unbounded) and PTS only. The 33-bit PTS is split into 3+15+15 bits
            // with marker bits.
            val h = byteArrayOf(0, 0, 1, streamId.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5,
                (0x21 or ((t shr 29) and 0x0E).toInt()).toByte(), (t shr 22).toByte(), (((t shr 14) and 0xFE) or 1).toByte(),
                (t shr 7).toByte(), (((t shl 1) and 0xFE) or 1).toByte())
            return h + payload
        }
        // The 13-bit frame length field, spread over bytes 3 to 5, holds len=31, which is the
        // header plus 24 zero bytes.
        val adts = ByteArray(7 + 24).also { val len = it.size
            it[0] = 0xFF.toByte(); it[1] = 0xF1.toByte(); it[2] = ((1 shl 6) or (3 shl 2)).toByte()
            it[3] = ((2 shl 6) or (len shr 11)).toByte(); it[4] = (len shr 3).toByte(); it[5] = (((len and 7) shl 5) or 0x1F).toByte(); it[6] = 0xFC.toByte() }
        var audioMs = 0.0
        for (f in 0 until seconds * 25) {
            val ms = firstPtsMs + f * 40L
            if (f % 25 == 0) { packets(0, pat); packets(0x1000, pmt) }
            packets(0x100, pes(0xE0, ms, byteArrayOf(0, 0, 0, 1, 9, 0xF0.toByte()) + start + sps + start + pps + start + idr), pcr = ms)
            // audio up to the video time: 1024 samples at 48 kHz per ADTS frame
            while (audioMs < (f + 1) * 40.0) {
                val a = firstPtsMs + audioMs.toLong()
                val four = adts + adts + adts + adts
                packets(0x101, pes(0xC0, a, four)); packets(0x102, pes(0xC1, a, four))
                audioMs += 4 * 1024 * 1000.0 / 48000
            }
        }
        return out.toByteArray()
    }
}
