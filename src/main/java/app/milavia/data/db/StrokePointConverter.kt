/*
 * Turns stroke point lists to and from JSON text with Gson, using a TypeToken for the list type; a
 * blank string reads back as an empty list.
 */
package app.milavia.data.db

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object StrokePointConverter {
    private val gson = Gson()

    fun toJson(points: List<StrokePoint>): String = gson.toJson(points)

    fun fromJson(json: String): List<StrokePoint> {
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<StrokePoint>>() {}.type
        return gson.fromJson(json, type)
    }
}
