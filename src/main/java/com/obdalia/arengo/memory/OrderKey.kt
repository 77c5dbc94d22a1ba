package com.obdalia.arengo.memory

import kotlin.math.ceil
import kotlin.math.ln

// Position keys for the ordered tree, compared as plain TEXT.
object OrderKey {
    // A key sorting after the given one: the key extended by a base36 "1" padded to the
    // digit count, followed by "i".
    fun appendAfter(after: String): String {
        // ln 2 / ln 36 is about 0.19, so this is 1 and minBody is "1i"; "a0" becomes "a01i", which
        // sorts after its own prefix.
        val precision = maxOf(1, ceil(ln(2.0) / ln(36.0)).toInt())
        val minBody = 1.toString(36).padStart(precision, '0') + "i"
        return after + minBody
    }
}
