package tv.ralnetia.app

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceResponse
import androidx.media3.datasource.DefaultHttpDataSource
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var httpFactory: DefaultHttpDataSource.Factory
    private val marks = "\\p{InCombiningDiacriticalMarks}+".toRegex()

    private class FbQuery(val key: String, val words: List<String>, val t: Long) {
        val hits = ArrayList<LongArray>()        // [score, start, stop, dist]
        val titles = ArrayList<String>()
        val ids = ArrayList<String>()
    }

    /** Leitet einen Aufruf an einen Provider weiter. Probiert der Reihe nach die Identitäten aus
     *  [getApiAgents] (bei HTTP 403 die nächste), liest Inhaltstyp und Zeichensatz aus dem Header
     *  und merkt sich eine funktionierende Identität je Host. */
    private fun providerResponse(url: String): WebResourceResponse? {
        val host = Uri.parse(url).host ?: return null
        val store = getSharedPreferences("api_agents", MODE_PRIVATE)
        val learned = store.getString(host, null)
        // The learned identity is tried first, then the others in their usual order, with no
        // duplicate.
        val agents = if (learned != null) listOf(learned) + (getApiAgents().filter { it != learned } )
                     else getApiAgents()
        for ((i, ua) in agents.withIndex()) {
            // A connection failure ends the whole call with null; the next identity is not tried.
            val (status, conn) = providerFetch(url, ua) ?: return null
            // 403: die nächste Identität probieren, solange noch eine übrig ist
            if (status == 403 && i < agents.size - 1) {
                try { conn.errorStream?.close() } catch (_: Throwable) { }
                conn.disconnect()
                continue
            }
            // Erfolg: Identität für diesen Host merken.
            if (status in 200..299) {
                if (ua != learned) store.edit().putString(host, ua).apply()
                // The shared factory is switched only when a non-default identity works.
                if (ua != getApiAgents()[0]) try { httpFactory.setUserAgent(ua) } catch (_: Throwable) { }
            }
            val ctype = (conn.contentType ?: "application/json").substringBefore(';').trim()
                .ifEmpty { "application/json" }
            val enc = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE)
                .find(conn.contentType ?: "")?.groupValues?.get(1)?.trim() ?: "utf-8"
            val stream: InputStream? = try {
                if (status >= 400) conn.errorStream else conn.inputStream
            } catch (_: Throwable) { conn.errorStream }
            // WebResourceResponse rejects an empty reason phrase, so a blank server message is
            // replaced.
            val reason = conn.responseMessage?.takeIf { it.isNotBlank() } ?: if (status in 200..299) "OK" else "Error"
            // WebResourceResponse rejects 3xx codes and codes outside 100..599, so these are
            // reported as 502.
            return WebResourceResponse(ctype, enc, if (status in 300..399 || status < 100 || status > 599) 502 else status,
                reason, mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store"),
                stream ?: ByteArrayInputStream(ByteArray(0)))
        }
        // Reached only when there are no identities at all.
        return null
    }

    /** Klartext-Rücksendung für Fehlermeldungen. */
    private fun plainResponse(code: Int, text: String): WebResourceResponse {
        val reason = if (code in 200..299) "OK" else "Error"
        return WebResourceResponse("text/plain", "utf-8", code, reason,
            mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store"),
            ByteArrayInputStream(text.toByteArray()))
    }

    /** Lädt eine Liste vom Provider und bildet sie je nach KIND (Standard: live) über [ListMapper]
     *  als NDJSON ab; unter /raw wird die Antwort unverändert weitergereicht. */
    private fun listResponse(uri: Uri): WebResourceResponse {
        val target = uri.getQueryParameter("u") ?: return plainResponse(400, "Adresse fehlt")
        // /raw: nur http(s) zulassen und die Antwort ohne Umsetzung weiterreichen.
        if (uri.path == "/raw") {
            return if ((android.net.Uri.parse(target).scheme ?: "") in listOf("http", "https"))
                runCatching { providerResponse(target) }.getOrNull()
                    ?: plainResponse(502, "Die Liste ist nicht erreichbar. Prüfe den Link und die Internetverbindung.")
            else plainResponse(400, "Ungültige Adresse")
        }
        val kind = uri.getQueryParameter("kind") ?: "live"
        val resp = runCatching { providerResponse(target) }.getOrNull()
            ?: return plainResponse(502, "Der Server ist nicht erreichbar. Prüfe die Adresse und die Internetverbindung.")
        // A response without a body becomes 599.
        val stream = resp.data ?: return plainResponse(599, "")
        // Non-2xx responses from the provider are passed on unmapped.
        if (resp.statusCode !in 200..299) return resp
        val mapped = try {
            ByteArrayInputStream(ListMapper.map(stream, resp.encoding ?: "utf-8", kind)).let { ndjson ->
                WebResourceResponse("application/x-ndjson", "utf-8", 200, "OK",
                    mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store"), ndjson)
            }
        } catch (_: Throwable) { plainResponse(599, "") }
        // The source stream is closed whether or not mapping succeeded.
        runCatching { stream.close() }
        return mapped
    }

    /**
     * Lowercases, strips combining accents and expands ß. For example, "Größe Café" becomes
     * "grosse cafe".
     */
    private fun foldText(s: String): String =
        Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(marks, "")
            .replace("ß", "ss")

    private fun hasWord(text: String, w: String): Boolean {
        var i = text.indexOf(w)
        while (i >= 0) {
            // The start and end of the text count as word boundaries.
            val before = if (i > 0) text[i - 1] else ' '
            val after = if (i + w.length < text.length) text[i + w.length] else ' '
            if (!before.isLetterOrDigit() && !after.isLetterOrDigit()) return true
            // Searching from i + 1 also finds overlapping occurrences.
            i = text.indexOf(w, i + 1)
        }
        return false
    }

    /** EPG-Programmsuche in einem Durchlauf über alle Sender: prüft nur Programme, deren Sendezeit
     *  grob zu einer der Anfragen passt, und schreibt je Anfrage bis zu vier Treffer (je Sender einer)
     *  nach [out]. */
    private fun epgSearchRun(map: Map<String, String>, query: String, out: JSONObject) {
        val arr = JSONArray(query)
        val queries = ArrayList<FbQuery>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val wa = o.getJSONArray("w")
            // Words shorter than three characters are dropped. A query left with no words is
            // skipped entirely.
            val words = (0 until wa.length()).map { wa.getString(it) }.filter { it.length >= 3 }
            if (words.isNotEmpty()) queries.add(FbQuery(o.getString("k"), words, o.getLong("t")))
        }
        if (queries.isEmpty()) return
        val allWords = queries.flatMap { it.words }.toSet()
        // Zeitfenster: drei Stunden vor der frühesten bis drei Stunden nach der spätesten Anfrage
        val from = queries.minOf { it.t } - 10800000L
        val to = queries.maxOf { it.t } + 10800000L
        for ((id, raw) in map) {
            // Schneller Vorfilter auf dem ganzen Sendertext
            if (allWords.none { foldText(raw).contains(it) }) continue
            val progs = try { JSONArray(raw) } catch (_: Throwable) { continue }
            for (i in 0 until progs.length()) {
                val p = progs.optJSONArray(i) ?: continue
                val start = p.optLong(0)
                val stop = p.optLong(1)
                if (stop < from || start > to) continue
                val title = p.optString(2)
                val titleF = foldText(title)
                val descF = foldText(p.optString(3))
                for (q in queries) {
                    // Keeps a programme that starts within 45 minutes of t, or starts at most 10
                    // minutes after t and runs until at least 30 minutes after it. For t = 20:00,
                    // a programme from 18:00 to 21:00 is kept.
                    if (Math.abs(start - q.t) > 2700000L && (start > q.t + 600000L || stop < q.t + 1800000L)) continue
                    // Treffer im Titel zählen doppelt
                    var score = 0
                    for (w in q.words) {
                        // Query words are compared as given, so they only match if they are
                        // already folded.
                        if (hasWord(titleF, w)) score += 2 else if (hasWord(descF, w)) score++
                    }
                    if (score != 0) {
                        q.hits.add(longArrayOf(score.toLong(), start, stop, Math.abs(start - q.t)))
                        q.titles.add(title)
                        q.ids.add(id)
                    }
                }
            }
        }
        for (q in queries) {
            if (q.hits.isEmpty()) continue
            // Ranks hits by score, highest first, then by distance from t. Ties keep their
            // insertion order.
            val order = q.hits.indices.sortedWith(compareBy<Int>({ -q.hits[it][0] }, { q.hits[it][3] }))
            val best = JSONArray()
            val seen = HashSet<String>()
            for (idx in order) {
                // Only the best-ranked programme of each channel is kept.
                if (!seen.add(q.ids[idx])) continue
                // Each row is [channel id, score, start, stop, title].
                best.put(JSONArray().put(q.ids[idx]).put(q.hits[idx][0]).put(q.hits[idx][1])
                    .put(q.hits[idx][2]).put(q.titles[idx]))
                if (best.length() >= 4) break
            }
            out.put(q.key, best)
        }
    }

    /** Öffnet die Verbindung und folgt Weiterleitungen selbst (höchstens fünf). */
    private fun providerFetch(address: String, agent: String): Pair<Int, HttpURLConnection>? {
        var url = URL(address)
        var hops = 0
        while (true) {
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            conn.setRequestProperty("User-Agent", agent)
            conn.setRequestProperty("Accept", "*/*")
            conn.setRequestProperty("Connection", "keep-alive")
            // If the connection fails, there is no status, so null is returned.
            val code = try { conn.responseCode } catch (_: Throwable) { conn.disconnect(); return null }
            // After five redirects, a further 3xx is returned as it stands.
            if (code !in 300..399 || hops >= 5) return Pair(code, conn)
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            if (location.isNullOrBlank()) return null
            // A relative Location is resolved against the current URL.
            url = URL(url, location)
            hops++
        }
    }

}
