/*
 * Picks which beneficiary receives a transfer of a given amount, based on each one's remaining
 * daily limit.
 */
package io.nordeza.transcof

/**
 * Example: with nothing spent, limits of 1,000 and 5,000 and an amount of 1,001, only the second
 * passes the filter.
 */
object BeneficiaryRouter {
    /**
     * The amount is never split: only an enabled beneficiary of the provider whose remaining limit
     * covers all of it is chosen, lowest priority then id first. Null when none can take it.
     */
    fun choose(beneficiaries: List<Beneficiary>, provider: Provider, amount: Long, today: String): Beneficiary? =
        beneficiaries
            .asSequence()
            .filter { it.enabled && it.provider == provider && it.remaining(today) >= amount }
            .sortedWith(compareBy<Beneficiary> { it.priority }.thenBy { it.id })
            .firstOrNull()
}
