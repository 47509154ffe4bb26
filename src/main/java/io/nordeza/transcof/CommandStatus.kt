/*
 * Enumerates the six states a command can be in.
 */
package io.nordeza.transcof

enum class CommandStatus {
    PENDING,
    RUNNING,
    AWAITING_VAULT_PROOF,
    VAULTED,
    SUCCEEDED,
    FAILED,
}
