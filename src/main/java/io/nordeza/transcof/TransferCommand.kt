/*
 * One queued transfer: the amount sent to a beneficiary of a provider, its progress through
 * CommandStatus with attempts and error, its source message, and its vault-proof and sync
 * bookkeeping.
 */
package io.nordeza.transcof

data class TransferCommand(
    val id: String,
    val fingerprint: String,
    val provider: Provider,
    val balance: Long,
    val amount: Long,
    val beneficiaryId: String,
    val beneficiaryPhone: String,
    val createdAt: Long,
    val status: CommandStatus = CommandStatus.PENDING,
    val attempts: Int = 0,
    val error: String = "",
    val sourceText: String = "",
    val sourcePackage: String = "",
    val sourceEventId: String = "",
    val submittedAt: Long = 0L,
    val vaultProofText: String = "",
    val vaultProofAt: Long = 0L,
    val syncAttempts: Int = 0,
    val lastSyncAttemptAt: Long = 0L,
    val targetPlatformCode: String = "",
    val targetTokenFingerprint: String = "",
    val sourceEvents: List<WaveSourceEvent> = emptyList()
)
