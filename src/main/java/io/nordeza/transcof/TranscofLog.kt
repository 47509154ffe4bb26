/*
 * Each entry records the time, the lane remembered from the last settings read, a tag and a
 * message; until rememberActiveLane is called, the lane is an empty string.
 */
package io.nordeza.transcof

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's journal: a JSON array in private preferences, newest entry last, last 200 kept.
 */
object TranscofLog {
    private const val PREFS = "transcof_log"
    private const val KEY_ENTRIES = "entries"
    private const val MAX_ENTRIES = 200

    /**
     * Set from the last settings read, so each entry says which lane was active when it was made.
     */
    @Volatile
    private var activeLane = ""

    fun rememberActiveLane(settings: TranscofSettings) {
        activeLane = if (settings.intercompteActif) "INTERCOMPTE" else settings.selectedProvider.name
    }

    /**
     * Synchronized so two writers cannot read the same array and lose one entry in the read,
     * append and write.
     */
    @Synchronized
    fun add(context: Context, tag: String, message: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A malformed journal starts again from an empty array.
        val stored = runCatching { JSONArray(prefs.getString(KEY_ENTRIES, "[]")) }.getOrDefault(JSONArray())
        stored.put(
            JSONObject()
                .put("time", System.currentTimeMillis())
                .put("lane", activeLane)
                .put("tag", tag)
                .put("message", message)
        )
        val kept = JSONArray()
        // Keeps only the newest entries: with 201 stored, the copy starts at index 1 and ends with
        // 200 entries.
        for (index in (stored.length() - MAX_ENTRIES).coerceAtLeast(0) until stored.length()) {
            kept.put(stored.get(index))
        }
        prefs.edit().putString(KEY_ENTRIES, kept.toString()).apply()
    }
}
