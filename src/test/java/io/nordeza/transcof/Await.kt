/*
 * awaitMain polls while background threads finish and post their results to the main looper;
 * journal reads TranscofLog's stored array directly.
 */
package io.nordeza.transcof

import android.content.Context
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds: the app's work finishes on its own threads. */
fun awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000L
    while (!done() && System.currentTimeMillis() < deadline) {
        // Idling the paused main looper runs the callbacks posted to it, such as status updates.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10L)
    }
    // After 20 seconds the test fails instead of hanging.
    assertTrue("condition not met within 20 s", done())
}

/** TranscofLog's journal, oldest entry first. */
fun journal(context: Context): List<JSONObject> {
    val entries = JSONArray(context.getSharedPreferences("transcof_log", Context.MODE_PRIVATE).getString("entries", "[]"))
    return (0 until entries.length()).map(entries::getJSONObject)
}
