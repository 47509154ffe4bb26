/*
 * refreshAsync reads settings from SecureStore on its own thread and writes one JSON object. The
 * object holds OMPAY, WAVE and, only when autoTransfertActif, AUTO_TRANSFERT, each mapped to an
 * array of sender names.
 */
package io.nordeza.transcof

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The trigger rules: for each lane, the SMS senders whose messages trigger it, built from the
 * saved settings and kept in private preferences.
 */
object TriggerRuleRepository {
    private const val PREFS = "transcof_trigger_rules"
    private const val KEY_RULES = "rules"

    /**
     * Rebuilds on a background thread when forced or when nothing is stored yet. A failure is
     * journalled and leaves the stored rules as they were.
     */
    fun refreshAsync(context: Context, force: Boolean) {
        // The thread keeps only the application context, so it holds no reference to the calling
        // activity or receiver.
        val appContext = context.applicationContext
        Thread(
            {
                try {
                    val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    // Without force, any stored rules are kept, even stale ones, and no settings
                    // are read.
                    if (!force && prefs.contains(KEY_RULES)) return@Thread
                    val settings = SecureStore(appContext).settings()
                    // Example: a sender setting of "A; B,\n" gives ["A","B"], with the trailing
                    // blank dropped.
                    val rules = JSONObject()
                        .put(Provider.OMPAY.name, senders(settings.ompaySmsSenders))
                        .put(Provider.WAVE.name, senders(settings.waveSmsSenders))
                    // When auto-transfer is off the key is left out, so a forced rebuild drops an
                    // earlier AUTO_TRANSFERT list.
                    if (settings.autoTransfertActif) {
                        rules.put("AUTO_TRANSFERT", senders(settings.autoTransfertExpediteurs))
                    }
                    prefs.edit().putString(KEY_RULES, rules.toString()).apply()
                } catch (error: Throwable) {
                    TranscofLog.add(appContext, "TRIGGER_RULES", "Règles non actualisées après ${error.javaClass.simpleName}")
                }
            },
            "transcof-trigger-rules"
        ).start()
    }

    /**
     * Senders are separated by commas, semicolons or line breaks; blank names are skipped.
     */
    private fun senders(value: String): JSONArray =
        JSONArray(value.split(',', ';', '\n').map(String::trim).filter(String::isNotEmpty))
}
