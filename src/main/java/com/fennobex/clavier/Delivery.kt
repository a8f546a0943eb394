/*
 * Names two delivery modes, INSERT and SHARE, with no behaviour attached.
 */
package com.fennobex.clavier

enum class Delivery {
    INSERT,
    SHARE,
}
