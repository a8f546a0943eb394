package com.fennobex.clavier.translation

/**
 * What the voice server kept of an enrolled sample.
 *
 * [seconds] is the usable length of the sample; [deviceSecret] is null when the server issued no
 * secret, in which case the one already stored is kept.
 */
data class Enrollment(val seconds: Double, val deviceSecret: String?)
