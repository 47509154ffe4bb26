/*
 * Saves settings through SecureStore and hands BootReceiver an intent. Robolectric shadows then
 * show which service started, which broadcasts reached this package and what rule JSON was
 * written.
 */
package io.nordeza.transcof

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import io.nordeza.transcof.stubs.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Boot recovery through BootReceiver, the rule refresh and the keep-alive service. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val rules = app.getSharedPreferences("transcof_trigger_rules", Context.MODE_PRIVATE)

    /**
     * Registered before each test so SecureStore can open its keys; the last test unregisters it
     * to make the store fail.
     */
    @Before
    fun registerKeyStore() = AndroidKeyStoreProvider.register()

    /**
     * The sender strings mix separators and spaces so the stored rules show the splitting and
     * trimming; armed decides whether boot starts any work.
     */
    private fun saveSettings(armed: Boolean) {
        val store = SecureStore(app)
        store.saveSettings(
            store.settings().copy(
                armed = armed,
                ompaySmsSenders = "OrangeMoney; OM",
                waveSmsSenders = "Wave",
                autoTransfertActif = true,
                autoTransfertExpediteurs = "MaBanque,\nOM"
            )
        )
    }

    @Test
    fun armedBootStartsTheServiceSendsRunAndPrepareAndRefreshesTheRules() {
        saveSettings(armed = true)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(TranscofKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Expects RUN then PREPARE, in that order, counting only broadcasts addressed to this
        // package.
        assertEquals(
            listOf("io.nordeza.transcof.RUN", "io.nordeza.transcof.PREPARE"),
            shadowOf(app).broadcastIntents.filter { it.`package` == app.packageName }.map { it.action }
        )
        // The rules are written on their own thread, so the test waits for the key to appear.
        awaitMain { rules.contains("rules") }
        val stored = JSONObject(rules.getString("rules", "{}")!!)
        assertEquals("""["OrangeMoney","OM"]""", stored.getJSONArray("OMPAY").toString())
        assertEquals("""["Wave"]""", stored.getJSONArray("WAVE").toString())
        // AUTO_TRANSFERT is present because autoTransfertActif was saved as true; both the comma
        // and the newline split the names.
        assertEquals("""["MaBanque","OM"]""", stored.getJSONArray("AUTO_TRANSFERT").toString())

        // The service is then driven directly: it must return START_STICKY and post exactly one
        // notification.
        val service = Robolectric.setupService(TranscofKeepAliveService::class.java)
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun unarmedBootOnlyRefreshesTheRules() {
        saveSettings(armed = false)
        // A package-replaced intent also refreshes the rules, but unarmed settings start nothing
        // and send nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        awaitMain { rules.contains("rules") }
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun anotherOrNoActionDoesNothing() {
        saveSettings(armed = true)
        // Unrelated actions and a null intent do nothing, even when armed.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        BootReceiver().onReceive(app, null)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun aStoreFailureIsJournalledAsBootRecovered() {
        // With the keystore provider gone, the store fails, so the receiver journals
        // BOOT_RECOVERED and starts no service.
        AndroidKeyStoreProvider.unregister()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        // The rule refresh fails on its own thread and is journalled too.
        awaitMain { journal(app).size == 2 }
        assertEquals(setOf("BOOT_RECOVERED", "TRIGGER_RULES"), journal(app).map { it.getString("tag") }.toSet())
        // The failed refresh writes no rules key.
        assertTrue(!rules.contains("rules"))
    }
}
