/*
 * Turns a JSON array of live, movie or series entries into compact text lines of nested arrays,
 * reading with an Android JsonReader and writing UTF-8 into an in-memory buffer. map skips an
 * optional UTF-8 BOM, picks the key set for the kind, collects the wanted fields of each object
 * into one reused map and hands them to writeItem, which writes one inner array per entry or drops
 * entries without a usable id. The helpers str, jsInt, jsFloat, rating and num normalise values in
 * a JavaScript-like way, and quote escapes text for the output. Each output line holds up to CHUNK
 * entries and ends with "]\n".
 */
package tv.ralnetia.app

import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.charset.Charset

/**
 * Wandelt eine JSON-Liste (live/movie/series) STREAMEND (JsonReader + BufferedWriter) in das
 * kompakte Array-Format um: je Zeile bis zu [CHUNK] Einträge, nur die benötigten Felder.
 */
object ListMapper {

    /**
     * After this many written entries the current line is closed; for example, 4500 entries give
     * lines of 2000, 2000 and 500.
     */
    private const val CHUNK = 2000

    /**
     * Thrown by map when the top-level value is not an array, so callers can tell it apart from an
     * IOException.
     */
    class NotJson(@Suppress("unused") val prefix: String) : Exception("not json")

    /**
     * Only keys in the set for the kind are stored; others are skipped, except that an
     * array-valued category_id is read for every kind.
     */
    private val LIVE_KEYS  = setOf("stream_id", "name", "stream_icon", "category_id",
        "epg_channel_id", "category_ids", "tv_archive", "tv_archive_duration")
    private val MOVIE_KEYS = setOf("stream_id", "name", "stream_icon", "category_id",
        "container_extension", "year", "release_date", "releaseDate", "rating",
        "rating_5based", "added", "genre")
    private val SERIES_KEYS = setOf("series_id", "name", "cover", "category_id",
        "releaseDate", "release_date", "year", "rating", "rating_5based",
        "last_modified", "genre", "plot")
    /**
     * Matches 1900–2099 anywhere in the text, so "2019-05-01" yields 2019.
     */
    private val YEAR = Regex("(19|20)\\d{2}")
    /**
     * Used only on series plots; matches word stems anywhere and in any case, so "Zombies" or
     * "haunted" also count.
     */
    private val HORROR = Regex(
        "(zombie|vampir|werw[oö]lf|werewol|d[äa]mon|demon|exorz|exorcis|spuk|besessen|possess|untote|undead|poltergeist|okkult|occult|haunt|horror)",
        RegexOption.IGNORE_CASE)
    /**
     * Needs a non-letter or the text boundary on both sides, so "anime-serie" matches but "animes"
     * does not.
     */
    private val ANIME = Regex("(^|[^a-z])(anime|manga)([^a-z]|$)", RegexOption.IGNORE_CASE)
    /**
     * Round or square brackets around a year, e.g. "Dune (2021)" or "[1999]"; the two brackets
     * need not be of the same kind.
     */
    private val YEAR_BRACKET = Regex("[(\\[](19|20)\\d{2}[)\\]]")
    /**
     * Year only at the very end after a space, dot, underscore or hyphen: "Film.2020" gives 2020,
     * "Film 2020 HD" gives nothing.
     */
    private val YEAR_END = Regex("[ ._-](19|20)\\d{2}\\z")
    // JS-ähnliche Zahlenformate.
    private val INT_FLOAT = Regex("^-?\\d+\\.0+$")                       // "50.0" -> 50
    /**
     * Takes the longest leading number, e.g. "1e5x" gives "1e5" and ".5" is allowed.
     */
    private val FLOAT_START = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")  // "8.5x" -> 8.5

    /** JSON-Liste -> Zeilen `[[…],[…]]\n` mit je bis zu CHUNK Einträgen. NotJson, falls keine Liste. */
    @Throws(IOException::class, NotJson::class)
    fun map(raw: InputStream, encoding: String, kind: String): ByteArray {
        /**
         * An unknown or invalid encoding name falls back to UTF-8 instead of failing.
         */
        val charset = try { Charset.forName(encoding) } catch (e: Throwable) { Charsets.UTF_8 }
        // Optionales UTF-8-BOM (EF BB BF) vor dem JSON überspringen.
        val mark = BufferedInputStream(raw, 65536)
        /**
         * The mark lets the three probed bytes be read again after reset when they are not a BOM.
         */
        mark.mark(8)
        val probe = ByteArray(3)
        /**
         * A stream shorter than three bytes returns fewer bytes here, and then nothing is skipped.
         */
        val pn = mark.read(probe, 0, 3)
        mark.reset()
        /**
         * Skipping after reset drops exactly the three BOM bytes from the buffered data.
         */
        if (pn == 3 && probe[0] == 0xEF.toByte() && probe[1] == 0xBB.toByte() && probe[2] == 0xBF.toByte()) mark.skip(3)
        /**
         * Any kind other than movie or series uses the live key set.
         */
        val wanted = when (kind) { "movie" -> MOVIE_KEYS; "series" -> SERIES_KEYS; else -> LIVE_KEYS }
        /**
         * Output is always UTF-8, whatever the input charset; the writer buffer is flushed before
         * the bytes are copied out.
         */
        val out = ByteArrayOutputStream(256 * 1024)
        val w: BufferedWriter = OutputStreamWriter(out, Charsets.UTF_8).buffered(65536)
        val reader = JsonReader(InputStreamReader(mark, charset))
        /**
         * Lenient mode also accepts non-strict input such as unquoted names, single quotes or
         * comments.
         */
        reader.isLenient = true
        try {
            // A top-level object or scalar throws NotJson; the finally block still closes the
            // reader.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) throw NotJson("")
            reader.beginArray()
            // index counts every array element from 1, including skipped non-objects and entries
            // later dropped for a missing id, so live rows keep their position in the source list.
            var index = 0
            // Entries written on the current line; zero means the next written entry opens a new
            // line with "[".
            var rows = 0
            // One map is reused for all entries and cleared per object, so fields of one entry
            // never carry over to the next.
            val f = java.util.HashMap<String, String?>(16)
            while (reader.hasNext()) {
                index++
                if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
                f.clear()
                reader.beginObject()
                while (reader.hasNext()) {
                    // A key repeated within one object overwrites its earlier value.
                    val name = reader.nextName()
                    when {
                        // „category_ids" wird als ID-Liste gelesen.
                        name == "category_ids" && name in wanted -> f[name] = readIdList(reader)
                        // Manche Portale liefern "category_id" als ARRAY ["2","3"]:
                        // die erste ID wird category_id, ein skalarer Wert bleibt unverändert.
                        name == "category_id" && reader.peek() == JsonToken.BEGIN_ARRAY -> {
                            // For ["2","3"] this yields "2,3" and category_id becomes "2"; an
                            // array of blank ids leaves both null.
                            val ids = readIdList(reader) // -> "2,3"
                            f[name] = ids?.substringBefore(',')
                            // category_ids bei Live mitnehmen, wenn das Portal keine liefert.
                            if (kind == "live" && f["category_ids"] == null) f["category_ids"] = ids
                        }
                        // Nested objects or arrays come back as null and count as missing.
                        name in wanted -> f[name] = readValue(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                // writeItem returns false for entries without a parsable id; those do not advance
                // rows.
                if (writeItem(w, kind, f, index, rows == 0)) {
                    rows++
                    if (rows >= CHUNK) { w.write("]\n"); rows = 0 }   // nach CHUNK Einträgen neue Zeile
                }
            }
            // Closes the last partial line; an empty array, or one with no valid ids, yields an
            // empty byte array.
            if (rows > 0) w.write("]\n")
            w.flush(); return out.toByteArray()
        } finally { runCatching { reader.close() } }
    }

    // Werte "0"/"null"/"N/A" gelten als nicht gesetzt.
    private fun str(v: String?): String {
        // Trims the value; "0", "null" in any case and "N/A" become empty, e.g. " N/A " gives "".
        if (v == null) return ""
        val s = v.trim()
        return if (s == "0" || s.equals("null", ignoreCase = true) || s == "N/A") "" else s
    }

    private fun firstYear(s: String): Int? = YEAR.find(s)?.value?.toIntOrNull()

    // Jahr aus dem Namen: erst in Klammern, sonst nur am Namensende.
    private fun yearFromName(name: String): Int? =
        (YEAR_BRACKET.find(name) ?: YEAR_END.find(name))?.let { firstYear(it.value) }

    /**
     * Strings are returned as read, without trimming.
     */
    private fun readValue(r: JsonReader): String? = when (r.peek()) {
        JsonToken.STRING -> r.nextString()
        // Zahl -> roher JSON-Text; Ganzzahl-Doubles "50.0" -> "50".
        JsonToken.NUMBER -> {
            // On a NUMBER token nextString returns the literal text, so large ids keep all their
            // digits.
            val t = r.nextString()
            // "50.0" gives "50" and "-3.00" gives "-3", while "1.5" stays as it is.
            if (INT_FLOAT.matches(t)) t.substringBefore('.') else t
        }
        // Booleans become "true" or "false", which the tv_archive check accepts.
        JsonToken.BOOLEAN -> r.nextBoolean().toString()
        JsonToken.NULL -> { r.nextNull(); null }
        // Objekte/Arrays -> überspringen.
        else -> { r.skipValue(); null }
    }

    /** Liest ein ID-Array -> "2,5" (getrimmt, leere Einträge ausgelassen). */
    private fun readIdList(r: JsonReader): String? {
        // A non-array value is consumed and yields null, so the reader stays at the next name.
        if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return null }
        val sb = StringBuilder()
        r.beginArray()
        while (r.hasNext()) {
            val id = readValue(r)
            // Once 200 characters are collected no more ids are appended, but the rest of the
            // array is still consumed; numeric ids are accepted too.
            if (!id.isNullOrBlank() && sb.length < 200) { if (sb.isNotEmpty()) sb.append(','); sb.append(id.trim()) }
        }
        r.endArray()
        // Null when no non-blank id was found.
        return sb.toString().ifEmpty { null }
    }

    /**
     * Writes "[" before the first entry of a line and "," before the others, then one inner array;
     * returns whether anything was written.
     */
    private fun writeItem(out: Writer, kind: String, f: Map<String, String?>, index: Int, first: Boolean): Boolean {
        val idKey = if (kind == "series") "series_id" else "stream_id"
        val idRaw = f[idKey]
        // Einträge ohne gültige ID überspringen.
        val id = jsInt(idRaw) ?: return false
        // category_id is written raw, not through str, so "0" stays "0".
        val catId = f["category_id"] ?: ""
        val sep = if (first) "[" else ","
        out.write(sep); out.write("["); out.write(id.toString())
        // Live row: id, index, name, icon, category, EPG id, then an optional category list and
        // archive days.
        if (kind == "live") {
            val name = str(f["name"]).ifEmpty { "Sender $idRaw" }
            out.write(",")
            out.write(index.toString()); out.write(",")
            quote(out, name); out.write(",")
            quote(out, str(f["stream_icon"])); out.write(",")
            quote(out, catId); out.write(",")
            quote(out, str(f["epg_channel_id"]))
            // Mehrfach-Kategorien aus category_ids.
            val catIds = f["category_ids"]
            // Multi when several ids are listed, or when category_ids exists but category_id is
            // missing; category_ids "5" next to category_id "5" is not multi.
            val multi = catIds != null && (catIds.contains(',') || catId.isEmpty())
            // Catch-up-Felder nur anhängen, wenn ein Archiv aktiv ist (tv_archive==1/true) – sonst
            // bleiben die Zeilen kurz.
            val tv = str(f["tv_archive"])
            // Days count only when tv_archive is "1" or "true"; e.g. "1" with duration "7" gives
            // 7, and a negative duration gives no archive fields.
            val archiveDays = (if (tv == "1" || tv == "true") jsInt(f["tv_archive_duration"]) else null) ?: 0L
            // The list slot is written as "" when only archive days exist, so the days always sit
            // in the eighth position.
            if (multi || archiveDays > 0) {
                out.write(",")
                quote(out, if (multi) catIds!! else "")
            }
            if (archiveDays > 0) {
                out.write(",")
                out.write(archiveDays.toString())
            }
        } else {
            val isMovie = kind == "movie"
            val name = str(f["name"]).ifEmpty { (if (isMovie) "Film " else "Serie ") + idRaw }
            // Movie row: id, name, icon, category, extension, year or null, rating, added, genre.
            if (isMovie) {
                // Year sources in order: year, release_date, releaseDate, then the name.
                val year = firstYear(str(f["year"]))
                    ?: firstYear(str(f["release_date"]))
                    ?: firstYear(str(f["releaseDate"]))
                    ?: yearFromName(name)            // „(2023)"/am Namensende
                out.write(","); quote(out, name); out.write(",")
                quote(out, str(f["stream_icon"])); out.write(",")
                quote(out, catId); out.write(",")
                quote(out, str(f["container_extension"])
                    .ifEmpty { "mp4" })   // Fallback mp4
                out.write(",")
                out.write(year?.toString() ?: "null"); out.write(",")
                out.write(num(rating(f["rating"], f["rating_5based"]))); out.write(",")
                // added: Zeitstempel des Hinzufügens.
                out.write((jsInt(f["added"]) ?: 0L).toString()); out.write(",")
                // Genre is cut to 80 characters before quoting.
                quote(out, str(f["genre"]).take(80))
            } else {
                // Bei Serien hat releaseDate Vorrang.
                val year = firstYear(str(f["releaseDate"]))
                    ?: firstYear(str(f["release_date"]))
                    ?: firstYear(str(f["year"]))
                    ?: yearFromName(name)
                // Series row: id, name, cover, category, year or null, rating, last_modified,
                // genre with tags.
                out.write(","); quote(out, name); out.write(",")
                quote(out, str(f["cover"])); out.write(",")
                quote(out, catId); out.write(",")
                out.write(year?.toString() ?: "null"); out.write(",")
                out.write(num(rating(f["rating"], f["rating_5based"]))); out.write(",")
                // last_modified: Änderungszeitstempel.
                out.write((jsInt(f["last_modified"]) ?: 0L).toString())
                // horror/anime aus der Beschreibung als Zusatz ans Genre hängen.
                val plot = str(f["plot"])
                val isH = HORROR.containsMatchIn(plot)
                val isA = ANIME.containsMatchIn(plot)
                // Tags are added after the cut, so this field can exceed 80 characters by at most
                // 13.
                out.write(","); quote(out, str(f["genre"]).take(80)
                    + (if (isH) " horror" else "") + (if (isA) " anime" else ""))
            }
        }
        out.write("]")
        return true
    }

    /**
     * JS-`parseFloat`-ähnliche Auswertung: führende Zahl parsen (Exponent/Punkt erlaubt), sonst NaN.
     * Beispiel: "8.5x" -> 8.5, "abc" -> NaN.
     */
    private fun jsFloat(v: String?): Double {
        if (v == null) return Double.NaN
        // Leading whitespace and trailing text are ignored, e.g. "  7.2/10" gives 7.2.
        val m = FLOAT_START.find(v.trimStart()) ?: return Double.NaN
        return m.value.toDoubleOrNull() ?: Double.NaN
    }

    /** JS-`parseInt`-Stil: führende Leerzeichen, optionales Vorzeichen, dann führende Ziffern. */
    private fun jsInt(v: String?): Long? {
        if (v == null) return null
        var i = 0
        // "  -42px" gives -42, while "", "+" or "x1" give null.
        while (i < v.length && v[i].isWhitespace()) i++
        var neg = false
        if (i < v.length && (v[i] == '+' || v[i] == '-')) { neg = v[i] == '-'; i++ }
        val s = i
        while (i < v.length && v[i] in '0'..'9') i++
        if (i == s) return null
        // Höchstens 18 Ziffern, damit Long nicht überläuft.
        val n = v.substring(s, i).take(18).toLongOrNull() ?: return null
        return if (neg) -n else n
    }

    private fun rating(r: String?, r5: String?): Double {
        // Ungültiges rating (z.B. "8,5" -> NaN) -> Fallback rating_5based * 2.
        var n = jsFloat(r)
        // Values above 10 up to 100 are read as a 0–100 scale; exactly 10 stays 10.
        if (n > 10 && n <= 100) n /= 10  // 81 -> 8.1 (0–100-Skala)
        // NaN, zero, negatives or values above 100 fall back to twice rating_5based, e.g. "4.2"
        // gives 8.4; if that is also invalid the result is 0.0.
        if (!(n > 0) || n > 10) n = jsFloat(r5) * 2
        // Rounds to one decimal: 7.25 gives 7.3, and anything outside (0, 10] gives 0.0.
        return if (n > 0 && n <= 10) Math.round(n * 10) / 10.0 else 0.0
    }
    /**
     * Whole values print without a decimal point: 8.0 gives "8", 7.3 stays "7.3".
     */
    private fun num(v: Double): String = if (v == Math.floor(v)) v.toLong().toString() else v.toString()
    private fun quote(out: Writer, s: String) {
        out.write('"'.code)
        for (ch in s) {
            when (ch) {
                '"' -> out.write("\\\"")
                '\\' -> out.write("\\\\")
                '\n' -> out.write("\\n")
                '\r' -> out.write("\\r")
                '\t' -> out.write("\\t")
                else -> if (ch.code < 32 || ch.code == 0x2028 || ch.code == 0x2029) out.write(String.format("\\u%04x", ch.code))
                        else out.write(ch.code);
            }
        }
        out.write('"'.code)
    }
}
