package app.milavia.data.db

import app.milavia.editor.PageBackgroundConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object PageBackgroundsConverter {
    /**
     * Pages use keys of 0 and above, so -1 never collides with a page, and reading drops it from
     * the per-page map.
     */
    private const val DEFAULT_KEY = -1
    private val gson = Gson()

    /** Serialize plain page-background map (no global default). */
    fun toJson(backgrounds: Map<Int, PageBackgroundConfig>): String =
        if (backgrounds.isEmpty()) "" else gson.toJson(backgrounds)

    /**
     * Serialize backgrounds + global default.
     * The default is stored under key -1; existing per-page entries remain unchanged.
     */
    fun toJsonWithDefault(
        pageBackgrounds: Map<Int, PageBackgroundConfig>,
        defaultBackground: PageBackgroundConfig
    ): String {
        // Copies the map so the caller's map is not changed; an existing -1 entry is replaced by
        // the default.
        val combined = pageBackgrounds.toMutableMap()
        combined[DEFAULT_KEY] = defaultBackground
        return gson.toJson(combined)
    }

    /** Deserialize plain map (no global default). */
    fun fromJson(json: String): Map<Int, PageBackgroundConfig> {
        // toJson writes an empty map as "", so blank input reads back as an empty map rather than
        // Gson's null.
        if (json.isBlank()) return emptyMap()
        val type = object : TypeToken<Map<Int, PageBackgroundConfig>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Deserialize combined JSON into (globalDefault, perPageMap).
     * If key -1 is absent the global default is null.
     */
    fun fromJsonWithDefault(json: String): Pair<PageBackgroundConfig?, Map<Int, PageBackgroundConfig>> {
        if (json.isBlank()) return Pair(null, emptyMap())
        val type = object : TypeToken<Map<Int, PageBackgroundConfig>>() {}.type
        val raw: Map<Int, PageBackgroundConfig> = gson.fromJson(json, type)
        val globalDefault = raw[DEFAULT_KEY]
        // Removes -1 and any other negative key from the per-page result.
        val perPage = raw.filterKeys { it >= 0 }
        return Pair(globalDefault, perPage)
    }
}
