/*
 * Drives SecureStore's command queue through the calls a transfer makes: enqueue, markRunning,
 * then a success, failure or vault-proof step. State is read back through fresh stores, so every
 * change must persist.
 */
package io.nordeza.transcof

import io.nordeza.transcof.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The transfer command queue and the Wave vault proof and its sync, through SecureStore. */
@RunWith(RobolectricTestRunner::class)
class CommandQueueTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: SecureStore

    /**
     * The test keystore must be registered before SecureStore is opened.
     */
    @Before
    fun openStore() {
        AndroidKeyStoreProvider.register()
        store = SecureStore(app)
    }

    /**
     * A new SecureStore for each lookup shows that the status was saved, not only kept in memory.
     */
    private fun status(id: String) = SecureStore(app).recentCommands().single { it.id == id }

    @Test
    fun anOmpayCommandIsQueuedOnceAndRunsToSuccess() {
        val beneficiary = store.addBeneficiary(Provider.OMPAY, "770000001", 10_000L)
        // The amount of 2,500 fits the 10,000 limit, so the command routes to the only
        // beneficiary.
        val command = store.enqueue(Provider.OMPAY, 20_000L, 2_500L, "Dépôt 2500F ref:A1", sourceText = "Dépôt 2500F")!!
        assertEquals(beneficiary.id, command.beneficiaryId)
        assertEquals(CommandStatus.PENDING, command.status)
        // The same text, differing only in case and spacing, is refused as a duplicate even with a
        // new balance.
        assertNull(store.enqueue(Provider.OMPAY, 30_000L, 2_500L, "  dépôt   2500f REF:a1 "))
        // A different text at the already seen balance of 20,000 is refused too.
        assertNull(store.enqueue(Provider.OMPAY, 20_000L, 100L, "Autre dépôt"))
        // 10,001 exceeds every limit, so no beneficiary can take it and nothing is queued.
        assertNull(store.enqueue(Provider.OMPAY, 40_000L, 10_001L, "Gros dépôt"))
        val reopened = SecureStore(app)
        assertEquals(command.id, reopened.nextPending()?.id)
        assertEquals(1, reopened.markRunning(command.id)?.attempts)
        reopened.markSucceeded(command.id)
        val done = status(command.id)
        assertEquals(CommandStatus.SUCCEEDED, done.status)
        // Success clears sourceText and adds 2,500 to the beneficiary's spending for today.
        assertEquals("", done.sourceText)
        assertEquals(2_500L, SecureStore(app).beneficiaries().single().spentToday)
        assertNull(SecureStore(app).nextPending())
    }

    @Test
    fun anUnknownBalanceHoldsOffRepeatsUnlessTheSourceCarriesAReference() {
        store.addBeneficiary(Provider.OMPAY, "770000001", 10_000L)
        // With balanceKnown false, the distinct references let two equal deposits through; one
        // without a reference is held off.
        assertNotNull(store.enqueue(Provider.OMPAY, 0L, 100L, "Dépôt|ref:1", balanceKnown = false))
        assertNotNull(store.enqueue(Provider.OMPAY, 0L, 100L, "Dépôt|ref:2", balanceKnown = false))
        assertNull(store.enqueue(Provider.OMPAY, 0L, 100L, "Dépôt sans référence", balanceKnown = false))
    }

    @Test
    fun waveEventsFoldIntoOneBatchPerTargetUntilSubmitted() {
        val first = store.enqueue(Provider.WAVE, 1_000L, 1_000L, "Wave reçu 1000F", sourceText = "Wave reçu 1000F")!!
        // WAVE commands route to SecureStore.WAVE_COFFRE_ID, not to a stored beneficiary.
        assertEquals(SecureStore.WAVE_COFFRE_ID, first.beneficiaryId)
        // A WAVE message that arrives while the first is still pending joins it: same id, amount
        // 3,000, and both texts kept in order.
        val batch = store.enqueue(Provider.WAVE, 3_000L, 3_000L, "Wave reçu 2000F", sourceText = "Wave reçu 2000F")!!
        assertEquals(first.id, batch.id)
        assertEquals(3_000L, status(first.id).amount)
        assertEquals(listOf("Wave reçu 1000F", "Wave reçu 2000F"), status(first.id).sourceEvents.map { it.text })
        // A folded text repeated with other case and spacing is refused.
        assertNull(store.enqueue(Provider.WAVE, 4_000L, 4_000L, "wave REÇU   2000f"))
        // Another targetPlatformCode starts a separate batch.
        assertNotEquals(first.id, store.enqueue(Provider.WAVE, 5_000L, 5_000L, "Wave reçu", targetPlatformCode = "P2")?.id)
        store.markRunning(first.id)
        store.markAwaitingVaultProof(first.id)
        // Once the batch awaits its proof, a new event opens a new command instead of joining it.
        assertNotEquals(first.id, store.enqueue(Provider.WAVE, 6_000L, 1_000L, "Wave reçu 1000F bis")?.id)
        store.markSucceeded(first.id)
        // After success, the text of a folded event still blocks a repeat.
        assertNull(store.enqueue(Provider.WAVE, 7_000L, 2_000L, "Wave reçu 2000F"))
    }

    @Test
    fun failuresAreRetriedUpToThreeAttemptsAndTheOldestFailedCanBeRequeued() {
        store.addBeneficiary(Provider.OMPAY, "770000001", 100_000L)
        val retried = store.enqueue(Provider.OMPAY, 1_000L, 100L, "Dépôt 1")!!.id
        val refused = store.enqueue(Provider.OMPAY, 2_000L, 100L, "Dépôt 2")!!.id
        // Two retryable failures return the command to PENDING; the third attempt leaves it
        // FAILED.
        repeat(2) {
            store.markRunning(retried)
            store.markFailed(retried, "USSD sans réponse", retryable = true)
            assertEquals(CommandStatus.PENDING, status(retried).status)
        }
        store.markRunning(retried)
        store.markFailed(retried, "USSD sans réponse", retryable = true)
        assertEquals(CommandStatus.FAILED, status(retried).status)
        store.markRunning(refused)
        // A non-retryable failure is final on the first attempt.
        store.markFailed(refused, "Solde insuffisant", retryable = false)
        assertEquals(CommandStatus.FAILED, status(refused).status)
        // Each call requeues the oldest FAILED command with its error cleared, and returns null
        // once none remain.
        assertEquals(retried, store.retryOldestFailed()?.id)
        assertEquals(CommandStatus.PENDING to "", status(retried).run { status to error })
        assertEquals(refused, store.retryOldestFailed()?.id)
        assertNull(store.retryOldestFailed())
    }

    @Test
    fun interruptedRunsEndFailedWhileCommandsAwaitingProofStay() {
        store.addBeneficiary(Provider.OMPAY, "770000001", 10_000L)
        val ompay = store.enqueue(Provider.OMPAY, 1_000L, 100L, "Dépôt")!!.id
        val wave = store.enqueue(Provider.WAVE, 1_000L, 100L, "Wave")!!.id
        store.markRunning(ompay)
        store.markRunning(wave)
        store.markAwaitingVaultProof(wave)
        // Only the RUNNING command is failed; the one awaiting proof stays, and a second pass
        // changes 0 commands.
        assertEquals(1, SecureStore(app).recoverInterruptedCommands())
        assertEquals(CommandStatus.FAILED, status(ompay).status)
        assertEquals(CommandStatus.AWAITING_VAULT_PROOF, status(wave).status)
        assertEquals(0, store.recoverInterruptedCommands())
    }

    @Test
    fun aVaultProofConfirmsTheAwaitingWaveCommandWhichThenSyncs() {
        val id = store.enqueue(Provider.WAVE, 1_000L, 1_000L, "Wave reçu 1000F")!!.id
        // The amount update is ignored while the command is pending and applied once it is
        // running.
        assertEquals(1_000L, store.updateWaveAmount(id, 1_500L, 1_500L)?.amount)
        store.markRunning(id)
        assertEquals(1_500L, store.updateWaveAmount(id, 1_500L, 1_500L)?.amount)
        val submittedAt = store.markAwaitingVaultProof(id)!!.submittedAt
        store.preservePostSubmissionUncertain(id, "Réseau coupé après validation")
        assertEquals("Réseau coupé après validation", status(id).error)
        // A proof of another amount, or one arriving after VAULT_PROOF_WINDOW_MS, confirms
        // nothing; a proof naming no amount matches within the window.
        assertNull(store.confirmVaultProof(WaveVaultProof(999L), "Coffre +999F", submittedAt + 1_000L))
        assertNull(store.confirmVaultProof(WaveVaultProof(1_500L), "Coffre +1500F", submittedAt + SecureStore.VAULT_PROOF_WINDOW_MS + 1L))
        val vaulted = store.confirmVaultProof(WaveVaultProof(null), "Coffre +1500F", submittedAt + 1_000L)!!
        assertEquals(listOf(CommandStatus.VAULTED, "", "Coffre +1500F"), listOf(vaulted.status, vaulted.error, vaulted.vaultProofText))
        // Once the command is VAULTED, a later uncertainty note no longer sets the error.
        store.preservePostSubmissionUncertain(id, "Trop tard")
        assertEquals("", status(id).error)

        assertEquals(id, store.nextVaultedForSync(submittedAt + 2_000L)?.id)
        val attempt = store.markSyncAttempt(id)!!
        assertEquals(1, attempt.syncAttempts)
        // Sync is not due 4,999 ms after an attempt and is due again at 5,000 ms.
        assertNull(store.nextVaultedForSync(attempt.lastSyncAttemptAt + 4_999L))
        assertEquals(id, store.nextVaultedForSync(attempt.lastSyncAttemptAt + 5_000L)?.id)
        store.markSyncError(id, "HTTP 503")
        assertEquals("HTTP 503", status(id).error)
        // Local-only ends the command SUCCEEDED without proof text; later sync calls no longer
        // change its count or error.
        store.markVaultProofLocalOnly(id)
        assertEquals(listOf(CommandStatus.SUCCEEDED, "", ""), status(id).run { listOf(status, error, vaultProofText) })
        store.markSyncAttempt(id)
        store.markSyncError(id, "HTTP 500")
        assertEquals(1 to "", status(id).run { syncAttempts to error })
    }

    @Test
    fun aProofMatchingTwoCommandsChangesNothingAndAwaitingProofHoldsTheQueue() {
        val first = store.enqueue(Provider.WAVE, 1_000L, 1_000L, "Wave 1")!!.id
        store.markRunning(first)
        store.markAwaitingVaultProof(first)
        val second = store.enqueue(Provider.WAVE, 2_000L, 1_000L, "Wave 2")!!.id
        // nextPending returns null while an earlier command awaits its proof.
        assertNull(store.nextPending())
        store.markRunning(second)
        val submittedAt = store.markAwaitingVaultProof(second)!!.submittedAt
        // A proof that matches two awaiting commands of 1,000 confirms neither.
        assertNull(store.confirmVaultProof(WaveVaultProof(1_000L), "Coffre +1000F", submittedAt + 1_000L))
        assertEquals(listOf(CommandStatus.AWAITING_VAULT_PROOF, CommandStatus.AWAITING_VAULT_PROOF), listOf(first, second).map { status(it).status })
    }
}
