/*
 * A beneficiary's daily limit and spending for one provider; spending belongs to the date string
 * it was recorded under, so reading it with another date, as remaining does, counts it as 0.
 */
package io.nordeza.transcof

data class Beneficiary(
    val id: String,
    val provider: Provider,
    val phone: String,
    val dailyLimit: Long,
    val spentToday: Long = 0L,
    val spentDate: String = "",
    val enabled: Boolean = true,
    val priority: Int = 0
) {
    /**
     * Spending recorded on another day no longer counts: it restarts at 0 for today.
     */
    fun normalized(today: String): Beneficiary =
        if (spentDate == today) this else copy(spentToday = 0L, spentDate = today)

    /**
     * What today's limit still allows, never below 0.
     */
    fun remaining(today: String): Long =
        (dailyLimit - normalized(today).spentToday).coerceAtLeast(0L)
}
