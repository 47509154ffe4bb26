/*
 * Keeps the app's settings, a beneficiary list with per-day spending, auto-transfer counters and a
 * queue of transfer commands in encrypted SharedPreferences, with each list stored as one JSON
 * array string under a single key. Every read parses the whole array and every change rewrites it
 * in full, so each list is replaced on every mutation rather than updated in place. Command
 * methods hold both this instance's monitor and the shared COMMAND_LOCK, so command changes stay
 * serialized even across separate SecureStore instances. A command starts PENDING, becomes
 * RUNNING, then ends SUCCEEDED or FAILED (retryable failures go back to PENDING), while WAVE
 * commands can also pass through AWAITING_VAULT_PROOF and VAULTED with backed-off sync attempts.
 * Reading beneficiaries normalizes them for today's date and may write the result back.
 */
package io.nordeza.transcof

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the application context, and opens the encrypted preferences lazily on first use.
 */
internal class SecureStore(context: Context) {
    /**
     * The application context is kept rather than the caller's context, so the store does not keep
     * a shorter-lived component alive.
     */
    private val appContext = context.applicationContext

    /**
     * Built on first access: the master key is created or loaded, then the encrypted file is
     * opened. Kotlin's default lazy is synchronized, so concurrent first calls open it only once.
     */
    private val prefs: SharedPreferences by lazy {
        val key = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names use AES256_SIV, which is deterministic so a name encrypts the same way on each
        // lookup, and values use AES256_GCM.
        EncryptedSharedPreferences.create(
            appContext,
            "transcof_secure",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    @Synchronized
    fun compterUnTransfert(montant: Long) {
        // Zero and negative amounts are ignored, so neither counter moves.
        if (montant <= 0L) return
        prefs.edit()
            .putInt("at_compte", prefs.getInt("at_compte", 0) + 1)
            .putLong("at_total", prefs.getLong("at_total", 0L) + montant)
            .apply()
    }

    /**
     * Resets both counters and stores the reset time in epoch milliseconds under at_depuis.
     */
    @Synchronized
    fun remettreLeCompteurAZero() {
        prefs.edit()
            .putInt("at_compte", 0)
            .putLong("at_total", 0L)
            .putLong("at_depuis", System.currentTimeMillis())
            .apply()
    }

    /**
     * These readers are not synchronized, but apply() updates the in-memory values at once, so
     * they see the latest edit. compteurDepuis returns 0 when no reset has ever happened.
     */
    fun nombreDeTransferts() = prefs.getInt("at_compte", 0)
    fun totalTransfere() = prefs.getLong("at_total", 0L)
    fun compteurDepuis() = prefs.getLong("at_depuis", 0L)

    /**
     * Builds the settings from stored values, with a default for each missing key; orEmpty turns a
     * null getString result into "".
     */
    @Synchronized
    fun settings(): TranscofSettings {
        val loaded = TranscofSettings(
            armed = prefs.getBoolean("armed", false),
            selectedProvider = storedProvider(),
            ompayPin = prefs.getString("ompay_pin", "").orEmpty(),
            wavePin = prefs.getString("wave_pin", "").orEmpty(),
            ompaySmsSenders = prefs.getString("ompay_sms_senders", "").orEmpty(),
            waveSmsSenders = prefs.getString("wave_sms_senders", "").orEmpty(),
            reserveAmount = prefs.getLong("reserve", 0L),
            maxTransferAmount = prefs.getLong("max_transfer", 1_000_000L),
            nordezaSmsToken = prefs.getString("nordeza_sms_token", "").orEmpty(),
            nordezaPlatformCode = prefs.getString("nordeza_platform_code", "").orEmpty(),
            intercompteActif = prefs.getBoolean("ic_actif", false),
            intercompteCode = prefs.getString("ic_code", "").orEmpty(),
            intercompteRacineUssd = prefs.getString("ic_ussd", "#144*133*{CODE}#").orEmpty(),
            intercompteMontantMin = prefs.getLong("ic_min", 100L),
            intercompteMontantMax = prefs.getLong("ic_max", 0L),
            intercompteSimSlot = prefs.getInt("ic_sim", 0),
            intercompteMotsSucces = prefs.getString("ic_succes", "reussi,effectue,succes,transfere,confirme").orEmpty(),
            intercompteMotsEchec = prefs.getString("ic_echec", "echec,echoue,insuffisant,incorrect,invalide,erreur,refuse,annule,impossible").orEmpty(),
            intercompteIntervalleMinutes = prefs.getInt("ic_interval", 5),
            autoTransfertActif = prefs.getBoolean("at_actif", false),
            autoTransfertReseau = prefs.getString("at_reseau", "ORANGE").orEmpty(),
            autoTransfertNumero = prefs.getString("at_numero", "").orEmpty(),
            autoTransfertCode = prefs.getString("at_code", "").orEmpty(),
            autoTransfertModele = prefs.getString("at_modele", "#144*11*{NUMERO}#\n{MONTANT}\n1\n{CODE}").orEmpty(),
            autoTransfertMontantMin = prefs.getLong("at_min", 100L),
            autoTransfertMontantMax = prefs.getLong("at_max", 0L),
            autoTransfertSimSlot = prefs.getInt("at_sim", 0),
            autoTransfertExpediteurs = prefs.getString("at_exp", "").orEmpty()
        )
        // Each load passes the result to TranscofLog.rememberActiveLane before it is returned.
        TranscofLog.rememberActiveLane(loaded)
        return loaded
    }

    /**
     * Cleans input before storing it, so later loads get values within bounds. For example, a
     * maxTransferAmount of 50 is stored as 100 and one of 30_000_000 is stored as 20_000_000.
     */
    @Synchronized
    fun saveSettings(value: TranscofSettings) {
        // PINs and codes keep only their digits and are then cut to a fixed length, so "12 34" is
        // stored as "1234".
        val ompayPin = value.ompayPin.filter(Char::isDigit)
        val wavePin = value.wavePin.filter(Char::isDigit)
        val intercompteCode = value.intercompteCode.filter(Char::isDigit)
        val autoTransfertNumero = value.autoTransfertNumero.filter(Char::isDigit)
        val autoTransfertCode = value.autoTransfertCode.filter(Char::isDigit)
        // The network string is trimmed and uppercased before the 12-character cut, so " abc " is
        // stored as "ABC".
        val autoTransfertReseau = value.autoTransfertReseau.trim().uppercase()
        // All keys go into one editor and one apply(), so they are committed together, with the
        // disk write done asynchronously. SIM slots are clamped to 0..1 and the interval to 1..60
        // minutes.
        prefs.edit()
            .putBoolean("armed", value.armed)
            .putString("selected_provider", value.selectedProvider.name)
            .putString("ompay_pin", ompayPin.take(8))
            .putString("wave_pin", wavePin.take(8))
            .putString("ompay_sms_senders", value.ompaySmsSenders.trim().take(240))
            .putString("wave_sms_senders", value.waveSmsSenders.trim().take(240))
            .putLong("reserve", value.reserveAmount.coerceAtLeast(0L))
            .putLong("max_transfer", value.maxTransferAmount.coerceIn(100L, 20_000_000L))
            .putString("nordeza_sms_token", value.nordezaSmsToken.trim().take(300))
            .putString("nordeza_platform_code", value.nordezaPlatformCode.trim().take(80))
            .putBoolean("ic_actif", value.intercompteActif)
            .putString("ic_code", intercompteCode.take(12))
            .putString("ic_ussd", value.intercompteRacineUssd.trim().take(40))
            .putLong("ic_min", value.intercompteMontantMin.coerceAtLeast(1L))
            .putLong("ic_max", value.intercompteMontantMax.coerceAtLeast(0L))
            .putInt("ic_sim", value.intercompteSimSlot.coerceIn(0, 1))
            .putString("ic_succes", value.intercompteMotsSucces.trim().take(300))
            .putString("ic_echec", value.intercompteMotsEchec.trim().take(300))
            .putInt("ic_interval", value.intercompteIntervalleMinutes.coerceIn(1, 60))
            .putBoolean("at_actif", value.autoTransfertActif)
            .putString("at_reseau", autoTransfertReseau.take(12))
            .putString("at_numero", autoTransfertNumero.take(15))
            .putString("at_code", autoTransfertCode.take(12))
            .putString("at_modele", value.autoTransfertModele.trim().take(240))
            .putLong("at_min", value.autoTransfertMontantMin.coerceAtLeast(1L))
            .putLong("at_max", value.autoTransfertMontantMax.coerceAtLeast(0L))
            .putInt("at_sim", value.autoTransfertSimSlot.coerceIn(0, 1))
            .putString("at_exp", value.autoTransfertExpediteurs.trim().take(300))
            .apply()
    }

    /**
     * LocalDate.toString gives an ISO date such as 2024-03-05 (format only), which is the form
     * spentDate is compared against. Entries that fail to parse are dropped from the result.
     */
    @Synchronized
    fun beneficiaries(): List<Beneficiary> {
        val today = LocalDate.now().toString()
        // A missing key defaults to "[]", and a malformed value parses to an empty list.
        val stored = parseArray(prefs.getString("beneficiaries", "[]"))
            .mapNotNull(::beneficiaryFromJson)
        return stored
            .map { it.normalized(today) }
            .also { loaded ->
                if (loaded != stored) {
                    // The list is written back only when normalization changed an entry, so this
                    // read can also write. Entries that were dropped for bad JSON leave storage
                    // only when such a write happens.
                    writeBeneficiaries(loaded)
                }
            }
    }

    /**
     * Throws IllegalArgumentException, carrying the user-facing message, when any require check
     * fails.
     */
    @Synchronized
    fun addBeneficiary(provider: Provider, phoneValue: String, limit: Long): Beneficiary {
        // WAVE always uses the fixed phone "COFFRE", so the duplicate check allows at most one
        // WAVE beneficiary.
        val phone = if (provider == Provider.WAVE) "COFFRE"
        else phoneValue.filter(Char::isDigit)
        // Other providers need 8 to 15 digits once non-digits are stripped; "12-34-56-78" passes
        // with 8 digits.
        require(provider == Provider.WAVE || phone.length in 8..15) { "Numéro invalide" }
        require(limit >= 100L) { "La limite doit être au moins 100 F" }
        val current = beneficiaries().toMutableList()
        // Duplicates are matched on provider and normalized phone, so the same digits under
        // another provider are accepted.
        require(current.none { it.provider == provider && it.phone == phone }) {
            if (provider == Provider.WAVE) "Le Coffre Wave existe déjà" else "Ce numéro existe déjà"
        }
        val beneficiary = Beneficiary(
            id = UUID.randomUUID().toString(),
            provider = provider,
            phone = phone,
            dailyLimit = limit,
            spentDate = LocalDate.now().toString(),
            priority = current.count { it.provider == provider }
        )
        current.add(beneficiary)
        writeBeneficiaries(current)
        return beneficiary
    }

    /**
     * Returns false without writing when no entry has this id.
     */
    @Synchronized
    fun removeBeneficiary(id: String): Boolean {
        val current = beneficiaries()
        val next = current.filterNot { it.id == id }
        if (next.size == current.size) return false
        writeBeneficiaries(next)
        return true
    }

    /**
     * Routing is left to BeneficiaryRouter, which is given the freshly normalized list and today's
     * date.
     */
    @Synchronized
    fun chooseBeneficiary(provider: Provider, amount: Long): Beneficiary? =
        BeneficiaryRouter.choose(beneficiaries(), provider, amount, LocalDate.now().toString())

    /**
     * Picks an enabled beneficiary of this provider that still has budget today. The lowest
     * priority wins, and ties are broken by id.
     */
    @Synchronized
    fun nextBeneficiary(provider: Provider): Beneficiary? {
        val today = LocalDate.now().toString()
        return beneficiaries()
            .asSequence()
            .filter { it.enabled && it.provider == provider && it.remaining(today) > 0L }
            .sortedWith(compareBy<Beneficiary> { it.priority }.thenBy { it.id })
            .firstOrNull()
    }

    /**
     * Adds the amount to today's spending of the beneficiary with this id. When no id matches, the
     * list is rewritten unchanged.
     */
    @Synchronized
    fun recordSuccess(id: String, amount: Long) {
        val today = LocalDate.now().toString()
        val next = beneficiaries().map { beneficiary ->
            val current = beneficiary.normalized(today)
            if (current.id == id) {
                // Normalizing first means a stale spentDate has its spending reset before the add;
                // for example, 3000 already spent today plus 2000 gives 5000.
                current.copy(spentToday = current.spentToday + amount, spentDate = today)
            } else current
        }
        writeBeneficiaries(next)
    }

    /**
     * Returns null when the source is a duplicate or no OMPAY beneficiary can take the amount, and
     * in those cases nothing is written. For WAVE it may return an existing command with new data
     * merged in.
     */
    @Synchronized
    fun enqueue(
        provider: Provider,
        balance: Long,
        amount: Long,
        sourceFingerprint: String,
        sourceText: String = "",
        sourcePackage: String = "",
        sourceEventId: String = "",
        targetPlatformCode: String = "",
        targetTokenFingerprint: String = "",
        balanceKnown: Boolean = true
    ): TransferCommand? = synchronized(COMMAND_LOCK) {
        // The fingerprint is the SHA-256 hex of the provider name and the normalized source, so
        // texts that differ only in case or spacing produce the same fingerprint.
        val fingerprint = sha256("${provider.name}|${normalizeSource(sourceFingerprint)}")
        val current = commands().toMutableList()
        // Both the command's own fingerprint and every merged source event are checked, so a text
        // already folded into a WAVE batch is rejected too.
        if (current.any { command ->
                command.fingerprint == fingerprint ||
                    command.sourceEvents.any { it.fingerprint == fingerprint }
            }
        ) return null

        val now = System.currentTimeMillis()
        // The window for rejecting a repeat by balance is 120 s when the balance is known, and 20
        // s otherwise. A value of 0 turns the balance check off.
        val fallbackBalanceWindow = when {
            balanceKnown -> WAVE_BATCH_WINDOW_MS
            // Sources carrying a reference are deduplicated by fingerprint only.
            sourceFingerprint.contains("|ref:") -> 0L
            else -> 20_000L
        }
        // Rejects a command that has the same provider and balance as one created inside the
        // window. For example, with a known balance, a match created 30 s ago is rejected; with an
        // unknown balance and no reference, it is accepted because 30 s is past 20 s. A createdAt
        // in the future falls outside 0..window and does not match.
        if (fallbackBalanceWindow > 0L && current.any { command ->
                command.provider == provider &&
                    command.balance == balance &&
                    (now - command.createdAt) in 0L..fallbackBalanceWindow
            }
        ) return null

        // A local function so the merge path and the new-command path build the same event,
        // sharing this fingerprint and time.
        fun sourceEvent() = WaveSourceEvent(
            fingerprint = fingerprint,
            text = sourceText.take(2_500),
            packageName = sourcePackage.take(120),
            eventId = sourceEventId.take(300),
            receivedAt = now
        )

        if (provider == Provider.WAVE) {
            // The merge target is the newest WAVE command that is PENDING or RUNNING, has the same
            // platform code and token fingerprint, has not been submitted, and was created within
            // 120 s.
            val waveIndex = current.indexOfLast { command ->
                command.provider == Provider.WAVE &&
                    (command.status == CommandStatus.PENDING || command.status == CommandStatus.RUNNING) &&
                    command.targetPlatformCode == targetPlatformCode &&
                    command.targetTokenFingerprint == targetTokenFingerprint &&
                    command.submittedAt == 0L &&
                    (now - command.createdAt) in 0L..WAVE_BATCH_WINDOW_MS
            }
            if (waveIndex >= 0) {
                val existing = current[waveIndex]
                // Balance and amount are replaced by the new values, not added, and the new source
                // event is appended to the batch.
                val updated = existing.copy(
                    balance = balance,
                    amount = amount,
                    sourceText = sourceText.take(2_500),
                    sourcePackage = sourcePackage.take(120),
                    sourceEventId = sourceEventId.take(300),
                    sourceEvents = existing.sourceEvents + sourceEvent()
                )
                current[waveIndex] = updated
                // Only the last 250 commands are kept. The fingerprints of dropped commands no
                // longer block repeats.
                writeCommands(current.takeLast(250))
                return updated
            }
        }

        val beneficiary = when (provider) {
            // The elvis return leaves enqueue with null when routing finds no beneficiary. The
            // WAVE beneficiary is built in place with the fixed id and is never saved to the
            // beneficiary list.
            Provider.OMPAY -> chooseBeneficiary(provider, amount) ?: return null
            Provider.WAVE -> Beneficiary(
                id = WAVE_COFFRE_ID,
                provider = Provider.WAVE,
                phone = "COFFRE",
                dailyLimit = 1_000_000L
            )
        }
        // The status is not set here, so it is whatever TransferCommand's constructor gives it.
        // Only WAVE commands get a first source event.
        val command = TransferCommand(
            id = UUID.randomUUID().toString(),
            fingerprint = fingerprint,
            provider = provider,
            balance = balance,
            amount = amount,
            beneficiaryId = beneficiary.id,
            beneficiaryPhone = beneficiary.phone,
            createdAt = now,
            sourceText = sourceText.take(2_500),
            sourcePackage = sourcePackage.take(120),
            sourceEventId = sourceEventId.take(300),
            targetPlatformCode = targetPlatformCode.take(80),
            targetTokenFingerprint = targetTokenFingerprint.take(64),
            sourceEvents = if (provider == Provider.WAVE) listOf(sourceEvent()) else emptyList()
        )
        current.add(command)
        writeCommands(current.takeLast(250))
        return command
    }

    /**
     * Returns the oldest PENDING command by createdAt, or null when none exists.
     */
    @Synchronized
    fun nextPending(): TransferCommand? = synchronized(COMMAND_LOCK) {
        val current = commands()
        val now = System.currentTimeMillis()
        // While any WAVE command is still within five minutes of submission and awaiting proof, no
        // pending command is handed out. Once that window passes, the queue resumes.
        val waveAwaitingVault = current.any { command ->
            command.provider == Provider.WAVE &&
                command.status == CommandStatus.AWAITING_VAULT_PROOF &&
                command.submittedAt > 0L &&
                (now - command.submittedAt) in 0L..VAULT_PROOF_WINDOW_MS
        }
        if (waveAwaitingVault) return null
        current
            .filter { it.status == CommandStatus.PENDING }
            .minByOrNull { it.createdAt }
    }

    /**
     * Counts the attempt and clears the old error. Returns null when the id is unknown.
     */
    @Synchronized
    fun markRunning(id: String): TransferCommand? = synchronized(COMMAND_LOCK) {
        updateCommand(id) { command ->
            command.copy(status = CommandStatus.RUNNING, attempts = command.attempts + 1, error = "")
        }
    }

    @Synchronized
    fun markSucceeded(id: String) {
        synchronized(COMMAND_LOCK) {
            // An unknown id returns at once, with no beneficiary or command change.
            val command = commands().firstOrNull { it.id == id } ?: return
            // The beneficiary total is recorded before the status changes, using the amount stored
            // on the command. Merged source events stay, so their fingerprints still reject a
            // repeat.
            recordSuccess(command.beneficiaryId, command.amount)
            // The texts are cleared, but the source events and their fingerprints are kept.
            updateCommand(id) { current ->
                current.copy(
                    status = CommandStatus.SUCCEEDED,
                    error = "",
                    sourceText = "",
                    vaultProofText = ""
                )
            }
        }
    }

    /**
     * Only a RUNNING WAVE command is changed. Any other command is returned as it is, so a
     * non-null result does not mean the update happened.
     */
    @Synchronized
    fun updateWaveAmount(id: String, balance: Long, amount: Long): TransferCommand? =
        synchronized(COMMAND_LOCK) {
            updateCommand(id) { command ->
                if (command.provider != Provider.WAVE || command.status != CommandStatus.RUNNING) {
                    command
                } else {
                    command.copy(balance = balance, amount = amount)
                }
            }
        }

    /**
     * Setting submittedAt stops later enqueue calls from merging into this command, and starts the
     * five-minute window used by nextPending and confirmVaultProof. The current status is not
     * checked.
     */
    @Synchronized
    fun markAwaitingVaultProof(id: String): TransferCommand? = synchronized(COMMAND_LOCK) {
        updateCommand(id) { command ->
            command.copy(
                status = CommandStatus.AWAITING_VAULT_PROOF,
                error = "En attente de la notification Wave confirmant le Coffre",
                submittedAt = System.currentTimeMillis()
            )
        }
    }

    /**
     * The now parameter lets callers supply the time; it defaults to the clock.
     */
    @Synchronized
    fun confirmVaultProof(
        proof: WaveVaultProof,
        rawText: String,
        now: Long = System.currentTimeMillis()
    ): TransferCommand? = synchronized(COMMAND_LOCK) {
        // A proof with a null amount matches any amount; otherwise the amounts must be equal.
        val matches = commands().filter { command ->
            command.provider == Provider.WAVE &&
                command.status == CommandStatus.AWAITING_VAULT_PROOF &&
                command.submittedAt > 0L &&
                (now - command.submittedAt) in 0L..VAULT_PROOF_WINDOW_MS &&
                (proof.amount == null || proof.amount == command.amount)
        }
        // Exactly one match is required. For example, two awaiting commands of 5000 and a proof
        // with no amount give two matches, so nothing changes and null is returned.
        if (matches.size != 1) return@synchronized null
        updateCommand(matches.single().id) { command ->
            command.copy(
                status = CommandStatus.VAULTED,
                error = "",
                vaultProofText = rawText.take(5_000),
                vaultProofAt = now
            )
        }
    }

    /**
     * A VAULTED WAVE command is eligible when it has never been tried, or when enough time has
     * passed since its last attempt. For example, with 2 attempts, the last one at time t, it is
     * eligible from t + 15000 ms.
     */
    @Synchronized
    fun nextVaultedForSync(now: Long = System.currentTimeMillis()): TransferCommand? =
        synchronized(COMMAND_LOCK) {
            commands()
                .filter { command ->
                    command.provider == Provider.WAVE &&
                        command.status == CommandStatus.VAULTED &&
                        (
                            command.lastSyncAttemptAt == 0L ||
                                now - command.lastSyncAttemptAt >= syncRetryDelay(command.syncAttempts)
                            )
                }
                .minByOrNull { it.vaultProofAt.takeIf { value -> value > 0L } ?: it.createdAt }
        }

    /**
     * Only VAULTED commands are counted. The attempt count and time feed the backoff in
     * nextVaultedForSync.
     */
    @Synchronized
    fun markSyncAttempt(id: String): TransferCommand? = synchronized(COMMAND_LOCK) {
        updateCommand(id) { command ->
            if (command.status != CommandStatus.VAULTED) {
                command
            } else {
                command.copy(
                    syncAttempts = command.syncAttempts + 1,
                    lastSyncAttemptAt = System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * Only the error text is recorded, and the status stays VAULTED, so the command is offered
     * again after its backoff.
     */
    @Synchronized
    fun markSyncError(id: String, error: String) {
        synchronized(COMMAND_LOCK) {
            updateCommand(id) { command ->
                if (command.status != CommandStatus.VAULTED) {
                    command
                } else {
                    command.copy(error = error.take(240))
                }
            }
        }
    }

    @Synchronized
    fun markVaultProofLocalOnly(id: String) {
        // Local-only proof is treated as a full success: the beneficiary total is updated and the
        // command's source and proof texts are cleared.
        synchronized(COMMAND_LOCK) { markSucceeded(id) }
    }

    /**
     * Records the message only while the command awaits proof. The status is kept, so the proof
     * window still applies.
     */
    @Synchronized
    fun preservePostSubmissionUncertain(id: String, error: String) {
        synchronized(COMMAND_LOCK) {
            updateCommand(id) { command ->
                if (command.status != CommandStatus.AWAITING_VAULT_PROOF) {
                    command
                } else {
                    command.copy(error = error.take(240))
                }
            }
        }
    }

    @Synchronized
    fun markFailed(id: String, error: String, retryable: Boolean) {
        synchronized(COMMAND_LOCK) {
            updateCommand(id) { command ->
                if (retryable && command.attempts < 3) {
                    command.copy(status = CommandStatus.PENDING, error = error.take(240))
                } else {
                    command.copy(status = CommandStatus.FAILED, error = error.take(240))
                }
            }
        }
    }

    /**
     * Requeues the oldest failed command without resetting attempts, so a later retryable failure
     * becomes FAILED at once once attempts are 3 or more.
     */
    @Synchronized
    fun retryOldestFailed(): TransferCommand? = synchronized(COMMAND_LOCK) {
        val command = commands()
            .filter { it.status == CommandStatus.FAILED }
            .minByOrNull { it.createdAt }
            ?: return null
        updateCommand(command.id) { current -> current.copy(status = CommandStatus.PENDING, error = "") }
    }

    /**
     * The 30 newest commands, by creation time.
     */
    @Synchronized
    fun recentCommands(): List<TransferCommand> {
        return synchronized(COMMAND_LOCK) {
            commands().sortedByDescending(TransferCommand::createdAt).take(30)
        }
    }

    /**
     * RUNNING commands left by a stopped process are set to FAILED rather than PENDING, so none is
     * run again automatically. Returns how many were changed, and writes only when at least one
     * was.
     */
    @Synchronized
    fun recoverInterruptedCommands(): Int = synchronized(COMMAND_LOCK) {
        var recovered = 0
        val next = commands().map { command ->
            if (command.status != CommandStatus.RUNNING) {
                command
            } else {
                recovered++
                command.copy(
                    status = CommandStatus.FAILED,
                    error = "Application interrompue : vérifiez le résultat avant une relance manuelle"
                )
            }
        }
        if (recovered > 0) writeCommands(next)
        recovered
    }

    /**
     * Commands that fail to parse are left out, and they are lost on the next write.
     */
    private fun commands(): List<TransferCommand> =
        parseArray(prefs.getString("commands", "[]")).mapNotNull(::commandFromJson)

    /**
     * A stored name wins, and an unknown stored name falls back to OMPAY. With no stored name,
     * WAVE is chosen only when the beneficiaries include WAVE and no OMPAY entry.
     */
    private fun storedProvider(): Provider {
        prefs.getString("selected_provider", null)?.let { stored ->
            return runCatching { Provider.valueOf(stored) }.getOrDefault(Provider.OMPAY)
        }
        val providers = parseArray(prefs.getString("beneficiaries", "[]"))
            .mapNotNull { json ->
                runCatching { Provider.valueOf(json.optString("provider")) }.getOrNull()
            }
            .toSet()
        return if (Provider.WAVE in providers && Provider.OMPAY !in providers) Provider.WAVE
        else Provider.OMPAY
    }

    /**
     * The list is written even when no id matches; in that case the result is null.
     */
    private fun updateCommand(id: String, transform: (TransferCommand) -> TransferCommand): TransferCommand? {
        var updated: TransferCommand? = null
        val next = commands().map { command ->
            if (command.id != id) command else transform(command).also { updated = it }
        }
        writeCommands(next)
        return updated
    }

    /**
     * Rewrites the whole list as one JSON string; apply() updates memory at once and saves to disk
     * later.
     */
    private fun writeBeneficiaries(values: List<Beneficiary>) {
        val array = JSONArray()
        values.forEach { beneficiary ->
            array.put(
                JSONObject()
                    .put("id", beneficiary.id)
                    .put("provider", beneficiary.provider.name)
                    .put("phone", beneficiary.phone)
                    .put("dailyLimit", beneficiary.dailyLimit)
                    .put("spentToday", beneficiary.spentToday)
                    .put("spentDate", beneficiary.spentDate)
                    .put("enabled", beneficiary.enabled)
                    .put("priority", beneficiary.priority)
            )
        }
        prefs.edit().putString("beneficiaries", array.toString()).apply()
    }

    /**
     * Each command is stored with its source events nested as an array.
     */
    private fun writeCommands(values: List<TransferCommand>) {
        val array = JSONArray()
        values.forEach { command ->
            val sourceEvents = JSONArray().apply {
                command.sourceEvents.forEach { event ->
                    put(
                        JSONObject()
                            .put("fingerprint", event.fingerprint)
                            .put("text", event.text)
                            .put("packageName", event.packageName)
                            .put("eventId", event.eventId)
                            .put("receivedAt", event.receivedAt)
                    )
                }
            }
            array.put(
                JSONObject()
                    .put("id", command.id)
                    .put("fingerprint", command.fingerprint)
                    .put("provider", command.provider.name)
                    .put("balance", command.balance)
                    .put("amount", command.amount)
                    .put("beneficiaryId", command.beneficiaryId)
                    .put("beneficiaryPhone", command.beneficiaryPhone)
                    .put("createdAt", command.createdAt)
                    .put("status", command.status.name)
                    .put("attempts", command.attempts)
                    .put("error", command.error)
                    .put("sourceText", command.sourceText)
                    .put("sourcePackage", command.sourcePackage)
                    .put("sourceEventId", command.sourceEventId)
                    .put("submittedAt", command.submittedAt)
                    .put("vaultProofText", command.vaultProofText)
                    .put("vaultProofAt", command.vaultProofAt)
                    .put("syncAttempts", command.syncAttempts)
                    .put("lastSyncAttemptAt", command.lastSyncAttemptAt)
                    .put("targetPlatformCode", command.targetPlatformCode)
                    .put("targetTokenFingerprint", command.targetTokenFingerprint)
                    .put("sourceEvents", sourceEvents)
            )
        }
        prefs.edit().putString("commands", array.toString()).apply()
    }

    /**
     * Null or malformed input gives an empty list, and array elements that are not objects are
     * skipped.
     */
    private fun parseArray(raw: String?): List<JSONObject> {
        return runCatching {
            val array = JSONArray(raw.orEmpty())
            (0 until array.length()).mapNotNull(array::optJSONObject)
        }.getOrDefault(emptyList())
    }

    /**
     * id, provider, phone and dailyLimit are required; if any is missing or the provider name is
     * unknown, the entry becomes null. enabled defaults to true and the other fields to zero or
     * "".
     */
    private fun beneficiaryFromJson(json: JSONObject): Beneficiary? = runCatching {
        Beneficiary(
            id = json.getString("id"),
            provider = Provider.valueOf(json.getString("provider")),
            phone = json.getString("phone"),
            dailyLimit = json.getLong("dailyLimit"),
            spentToday = json.optLong("spentToday"),
            spentDate = json.optString("spentDate"),
            enabled = json.optBoolean("enabled", true),
            priority = json.optInt("priority")
        )
    }.getOrNull()

    /**
     * A missing status reads as PENDING, but an unknown status name drops the whole command.
     */
    private fun commandFromJson(json: JSONObject): TransferCommand? = runCatching {
        TransferCommand(
            id = json.getString("id"),
            fingerprint = json.getString("fingerprint"),
            provider = Provider.valueOf(json.getString("provider")),
            balance = json.getLong("balance"),
            amount = json.getLong("amount"),
            beneficiaryId = json.getString("beneficiaryId"),
            beneficiaryPhone = json.getString("beneficiaryPhone"),
            createdAt = json.getLong("createdAt"),
            status = CommandStatus.valueOf(json.optString("status", "PENDING")),
            attempts = json.optInt("attempts"),
            error = json.optString("error"),
            sourceText = json.optString("sourceText"),
            sourcePackage = json.optString("sourcePackage"),
            sourceEventId = json.optString("sourceEventId"),
            submittedAt = json.optLong("submittedAt"),
            vaultProofText = json.optString("vaultProofText"),
            vaultProofAt = json.optLong("vaultProofAt"),
            syncAttempts = json.optInt("syncAttempts"),
            lastSyncAttemptAt = json.optLong("lastSyncAttemptAt"),
            targetPlatformCode = json.optString("targetPlatformCode"),
            targetTokenFingerprint = json.optString("targetTokenFingerprint"),
            sourceEvents = sourceEventsFromJson(json)
        )
    }.getOrNull()

    /**
     * Lowercases, collapses whitespace runs to one space, trims and keeps 1000 characters, so "
     * A\tB  C " becomes "a b c".
     */
    private fun normalizeSource(value: String): String =
        value.lowercase().replace(Regex("\\s+"), " ").trim().take(1_000)

    /**
     * Events with a blank fingerprint or text are skipped, and a missing array gives an empty
     * list.
     */
    private fun sourceEventsFromJson(json: JSONObject): List<WaveSourceEvent> {
        val array = json.optJSONArray("sourceEvents") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val event = array.optJSONObject(index) ?: return@mapNotNull null
            val fingerprint = event.optString("fingerprint")
            val text = event.optString("text")
            if (fingerprint.isBlank() || text.isBlank()) return@mapNotNull null
            WaveSourceEvent(
                fingerprint = fingerprint,
                text = text,
                packageName = event.optString("packageName"),
                eventId = event.optString("eventId"),
                receivedAt = event.optLong("receivedAt")
            )
        }
    }

    private fun sha256(value: String): String {
        // Kotlin's toByteArray uses UTF-8. The result is 64 lowercase hex characters, two for each
        // byte.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * Id of the WAVE beneficiary that enqueue builds in place, which is never saved.
         */
        internal const val WAVE_COFFRE_ID = "wave-coffre"
        /**
         * 120 s, used both as the WAVE merge window and as the balance repeat window.
         */
        internal const val WAVE_BATCH_WINDOW_MS = 120_000L
        /**
         * 300000 ms, the time a submitted WAVE command waits for its proof.
         */
        internal const val VAULT_PROOF_WINDOW_MS = 5 * 60_000L
        val COMMAND_LOCK = Any()

        /**
         * Backoff by attempt count: negative counts act as 0, and 5 or more wait 300000 ms.
         */
        fun syncRetryDelay(attempts: Int): Long = when (attempts.coerceAtLeast(0)) {
            0 -> 0L
            1 -> 5_000L
            2 -> 15_000L
            3 -> 60_000L
            4 -> 2 * 60_000L
            else -> 5 * 60_000L
        }
    }
}
