/*
 * The two lanes, OMPAY and WAVE, that beneficiaries, commands and trigger rules are keyed by.
 */
package io.nordeza.transcof

enum class Provider {
    OMPAY,
    WAVE
}
