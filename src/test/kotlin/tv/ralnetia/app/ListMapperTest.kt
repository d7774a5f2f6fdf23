/*
 * Tests ListMapper, which turns provider JSON lists read from a stream into newline-separated JSON
 * arrays of compact row arrays for the kinds live, movie and series. lines() runs the mapper over
 * bytes and parses each non-empty line. rows() expects exactly one line and returns its rows as
 * JSON text.
 */
package tv.ralnetia.app

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListMapperTest {
    /**
     * The bytes can be given separately, so a BOM can be tested.
     */
    private fun lines(json: String, kind: String, bytes: ByteArray = json.toByteArray()) =
        ListMapper.map(bytes.inputStream(), "utf-8", kind).toString(Charsets.UTF_8).lines().filter { it.isNotEmpty() }.map { JSONArray(it) }
    private fun rows(json: String, kind: String) = lines(json, kind).single().let { l -> (0 until l.length()).map { l.getJSONArray(it).toString() } }

    @Test
    fun liveListsAreChunkedWithSourcePositionsAndCategoryLists() {
        // 4,502 elements, of which the number and the object without stream_id give no row.
        val big = lines("[1,{\"name\":\"ohne ID\"}," + (1..4500).joinToString(",") { "{\"stream_id\":$it}" } + "]", "live")
        // The 4,500 rows come in chunks of at most 2,000.
        assertEquals(listOf(2000, 2000, 500), big.map { it.length() })
        // Stream 1 is the third source element and gets position 3; its missing name becomes
        // "Sender 1".
        assertEquals("[1,3,\"Sender 1\",\"\",\"\",\"\"]", big[0].getJSONArray(0).toString())
        // A category_id list gives its first entry plus the joined list. B's category_ids 5,7 are
        // added, while C's single-entry list adds no seventh field.
        assertEquals(listOf("[1,1,\"A\",\"\",\"2\",\"\",\"2,3\"]", "[2,2,\"B\",\"\",\"5\",\"\",\"5,7\"]", "[3,3,\"C\",\"\",\"4\",\"\"]"),
            rows("""[{"stream_id":1,"name":"A","category_id":["2","3"]},{"stream_id":2,"name":"B","category_id":"5","category_ids":[5,7]},
                {"stream_id":3,"name":"C","category_id":"4","category_ids":["4"]}]""", "live"))
    }

    @Test
    fun yearsAndRatingsFollowTheirFallbacks() {
        // Rating "81" becomes 8.1, and a non-numeric rating falls back to rating_5based × 2 (4.25
        // gives 8.5). A's year is null and B's comes from "(2019)". C's year "N/A" falls back to
        // release_date, giving 2023. mp4 is the default extension.
        assertEquals(listOf("[1,\"A\",\"\",\"\",\"mkv\",null,8.1,0,\"\"]", "[2,\"B (2019)\",\"\",\"\",\"mp4\",2019,8.5,0,\"\"]",
                "[3,\"C 1999\",\"\",\"\",\"mp4\",2023,0,0,\"\"]"),
            rows("""[{"stream_id":1,"name":"A","rating":"81","container_extension":"mkv"},
                {"stream_id":2,"name":"B (2019)","rating":"abc","rating_5based":"4.25"},
                {"stream_id":3,"name":"C 1999","year":"N/A","release_date":"2023-05-01","rating":"0"}]""", "movie"))
        // releaseDate (2020) takes precedence over year (2018), and the plot yields the " horror"
        // tag.
        assertEquals(listOf("[7,\"S\",\"\",\"\",2020,0,0,\" horror\"]"),
            rows("""[{"series_id":"7","name":"S","releaseDate":"2020-01-01","year":"2018","plot":"Ein Zombie kommt"}]""", "series"))
    }

    @Test
    fun aBomIsSkippedAndNonListsAreNotJson() {
        // A UTF-8 BOM before the list is skipped, and Ä survives decoding.
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "[{\"stream_id\":1,\"name\":\"Ärzte TV\"}]".toByteArray()
        assertEquals("[1,1,\"Ärzte TV\",\"\",\"\",\"\"]", lines("", "live", bom).single().getJSONArray(0).toString())
        // HTML, or a JSON object instead of a list, throws NotJson.
        assertThrows(ListMapper.NotJson::class.java) { lines("<html>Wartung</html>", "live") }
        assertThrows(ListMapper.NotJson::class.java) { lines("{\"user_info\":{}}", "movie") }
    }
}
