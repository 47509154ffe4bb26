/*
 * Each test writes through one SecureStore and reads back through new instances, so only persisted
 * state passes. Refused additions are checked by their IllegalArgumentException messages, and one
 * test writes raw JSON into the store's own preferences.
 */
package io.nordeza.transcof

import android.content.SharedPreferences
import io.nordeza.transcof.stubs.AndroidKeyStoreProvider
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The transfer counter, the settings and the beneficiaries, each read back through a fresh store. */
@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun registerKeyStore() = AndroidKeyStoreProvider.register()

    @Test
    fun counterAddsPositiveAmountsAndResets() {
        val store = SecureStore(app)
        // Zero and negative amounts are not counted: four calls give 2 transfers totalling 2,000.
        store.compterUnTransfert(1_500L)
        store.compterUnTransfert(500L)
        store.compterUnTransfert(0L)
        store.compterUnTransfert(-20L)
        val reopened = SecureStore(app)
        assertEquals(2, reopened.nombreDeTransferts())
        assertEquals(2_000L, reopened.totalTransfere())
        val before = System.currentTimeMillis()
        reopened.remettreLeCompteurAZero()
        assertEquals(0, SecureStore(app).nombreDeTransferts())
        assertEquals(0L, SecureStore(app).totalTransfere())
        // compteurDepuis after the reset is no earlier than the time taken just before it.
        assertTrue(SecureStore(app).compteurDepuis() >= before)
    }

    @Test
    fun settingsDefaultWhenNothingIsSavedAndWaveOnlyWithWaveBeneficiariesAlone() {
        val store = SecureStore(app)
        // Nothing has been saved yet, so every setting reads as its default.
        val defaults = store.settings()
        assertFalse(defaults.armed)
        assertEquals(Provider.OMPAY, defaults.selectedProvider)
        assertEquals(1_000_000L, defaults.maxTransferAmount)
        assertEquals("#144*133*{CODE}#", defaults.intercompteRacineUssd)
        assertEquals(5, defaults.intercompteIntervalleMinutes)
        assertEquals("ORANGE", defaults.autoTransfertReseau)
        // With only a WAVE beneficiary, the selected provider reads as WAVE; adding an OMPAY one
        // turns it back to OMPAY.
        store.addBeneficiary(Provider.WAVE, "", 1_000L)
        assertEquals(Provider.WAVE, SecureStore(app).settings().selectedProvider)
        store.addBeneficiary(Provider.OMPAY, "770000001", 1_000L)
        assertEquals(Provider.OMPAY, SecureStore(app).settings().selectedProvider)
    }

    @Test
    fun savedSettingsComeBackAsDigitsCutAndBounded() {
        val store = SecureStore(app)
        // Each value is untidy or out of range, so the reads below show the store's cleaning.
        // Non-digits are stripped, the PIN is cut to 8 and senders trimmed, a negative reserve
        // becomes 0 and the maximum becomes 100, SIM slot 4 and interval 0 read back as 1, the
        // network is upper-cased and the number is cut to 15 digits.
        store.saveSettings(
            store.settings().copy(
                armed = true,
                selectedProvider = Provider.WAVE,
                ompayPin = "12 34-5",
                wavePin = "1234567890",
                waveSmsSenders = "  Wave , WAVE-CI ",
                reserveAmount = -10L,
                maxTransferAmount = 5L,
                intercompteSimSlot = 4,
                intercompteIntervalleMinutes = 0,
                autoTransfertReseau = " free ",
                autoTransfertNumero = "+221 77 000 00 00 99 88"
            )
        )
        val saved = SecureStore(app).settings()
        assertTrue(saved.armed)
        assertEquals(Provider.WAVE, saved.selectedProvider)
        assertEquals("12345", saved.ompayPin)
        assertEquals("12345678", saved.wavePin)
        assertEquals("Wave , WAVE-CI", saved.waveSmsSenders)
        assertEquals(0L, saved.reserveAmount)
        assertEquals(100L, saved.maxTransferAmount)
        assertEquals(1, saved.intercompteSimSlot)
        assertEquals(1, saved.intercompteIntervalleMinutes)
        assertEquals("FREE", saved.autoTransfertReseau)
        assertEquals("221770000000998", saved.autoTransfertNumero)
        // Upper bounds: 50,000,000 comes back as 20,000,000 and 90 minutes as 60.
        store.saveSettings(saved.copy(maxTransferAmount = 50_000_000L, intercompteIntervalleMinutes = 90))
        assertEquals(20_000_000L, SecureStore(app).settings().maxTransferAmount)
        assertEquals(60, SecureStore(app).settings().intercompteIntervalleMinutes)
    }

    @Test
    fun journalEntriesCarryTheLaneThatTheLastSettingsReadMadeActive() {
        val store = SecureStore(app)
        store.saveSettings(store.settings().copy(selectedProvider = Provider.WAVE))
        // The settings read after each save is what updates TranscofLog's remembered lane before
        // the next entry is added.
        store.settings()
        TranscofLog.add(app, "TEST", "Wave")
        store.saveSettings(store.settings().copy(intercompteActif = true))
        store.settings()
        TranscofLog.add(app, "TEST", "Intercompte")
        assertEquals(
            listOf("WAVE|Wave", "INTERCOMPTE|Intercompte"),
            journal(app).map { it.getString("lane") + "|" + it.getString("message") }
        )
    }

    @Test
    fun beneficiariesAreAddedWithTheirChecksAndRemoved() {
        val store = SecureStore(app)
        // Spaces are stripped from the phone number.
        val ompay = store.addBeneficiary(Provider.OMPAY, "77 123 45 67", 1_000L)
        assertEquals("771234567", ompay.phone)
        // A WAVE beneficiary ignores the given phone and stores COFFRE.
        val wave = store.addBeneficiary(Provider.WAVE, "ignoré", 500L)
        assertEquals("COFFRE", wave.phone)
        // Refused: a 7-digit number, a limit under 100, a number equal to an existing one once
        // dashes are stripped, and a second WAVE entry.
        assertRefused("Numéro invalide") { store.addBeneficiary(Provider.OMPAY, "1234567", 1_000L) }
        assertRefused("La limite doit être au moins 100 F") { store.addBeneficiary(Provider.OMPAY, "770000000", 99L) }
        assertRefused("Ce numéro existe déjà") { store.addBeneficiary(Provider.OMPAY, "771-234-567", 1_000L) }
        assertRefused("Le Coffre Wave existe déjà") { store.addBeneficiary(Provider.WAVE, "", 1_000L) }
        assertEquals(listOf(ompay, wave), SecureStore(app).beneficiaries())
        assertTrue(store.removeBeneficiary(ompay.id))
        // removeBeneficiary returns true once, then false for the same id.
        assertFalse(store.removeBeneficiary(ompay.id))
        assertEquals(listOf(wave), SecureStore(app).beneficiaries())
    }

    @Test
    fun routingFollowsPriorityAndWhatTodayStillAllows() {
        val store = SecureStore(app)
        val first = store.addBeneficiary(Provider.OMPAY, "770000001", 1_000L)
        val second = store.addBeneficiary(Provider.OMPAY, "770000002", 5_000L)
        // With limits of 1,000 and 5,000, an amount of 1,000 fits the first and is routed there;
        // 1,001 fits only the second, and 5,001 fits neither.
        assertEquals(first.id, store.chooseBeneficiary(Provider.OMPAY, 1_000L)?.id)
        assertEquals(second.id, store.chooseBeneficiary(Provider.OMPAY, 1_001L)?.id)
        assertNull(store.chooseBeneficiary(Provider.OMPAY, 5_001L))
        assertNull(store.chooseBeneficiary(Provider.WAVE, 100L))
        // recordSuccess adds 600 to first's spending, leaving 400 of its limit, so 500 now goes to
        // second.
        store.recordSuccess(first.id, 600L)
        assertEquals(600L, SecureStore(app).beneficiaries().first { it.id == first.id }.spentToday)
        assertEquals(second.id, store.chooseBeneficiary(Provider.OMPAY, 500L)?.id)
        // nextBeneficiary still returns first while 400 remains; after 400 more, first has 0 left
        // and second follows.
        assertEquals(first.id, store.nextBeneficiary(Provider.OMPAY)?.id)
        store.recordSuccess(first.id, 400L)
        assertEquals(second.id, store.nextBeneficiary(Provider.OMPAY)?.id)
    }

    @Test
    fun storedEntriesLoseAPastDaysSpendingAndDisabledOrMalformedOnesAreSkipped() {
        // Each entry claims 900 spent on a long-past day, so loading must reset it to 0 for today.
        fun entry(id: String, spentDate: String, enabled: Boolean) = JSONObject()
            .put("id", id).put("provider", "OMPAY").put("phone", "77000000$id").put("dailyLimit", 1_000L)
            .put("spentToday", 900L).put("spentDate", spentDate).put("enabled", enabled)
        val stored = JSONArray()
            .put(entry("1", "2000-01-01", enabled = false))
            .put(entry("2", "2000-01-01", enabled = true))
            .put(JSONObject().put("id", "3").put("provider", "ORANGE"))
        SecureStore(app).preferences().edit().putString("beneficiaries", stored.toString()).commit()
        val today = LocalDate.now().toString()
        val loaded = SecureStore(app).beneficiaries()
        // Entries 1 and 2 load, the disabled one included; entry 3 is dropped.
        assertEquals(listOf("1", "2"), loaded.map { it.id })
        assertTrue(loaded.all { it.spentToday == 0L && it.spentDate == today })
        // With the full 1,000 free again, routing skips the disabled entry 1 and picks 2.
        assertEquals("2", SecureStore(app).chooseBeneficiary(Provider.OMPAY, 1_000L)?.id)
    }

    /**
     * Checks both that the call throws IllegalArgumentException and that the message is exact.
     */
    private fun assertRefused(message: String, call: () -> Unit) {
        assertEquals(message, assertThrows(IllegalArgumentException::class.java, call).message)
    }

    /** The store's own encrypted preferences, to lay down entries of an earlier day. */
    private fun SecureStore.preferences(): SharedPreferences {
        val field = SecureStore::class.java.getDeclaredField("prefs\$delegate").apply { isAccessible = true }
        return (field.get(this) as Lazy<*>).value as SharedPreferences
    }
}
