package io.nordeza.transcof

/**
 * A null amount is a proof that names no amount; it matches a command of any amount.
 */
data class WaveVaultProof(val amount: Long?)
