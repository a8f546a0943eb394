package com.fennobex.clavier

/** Shift key state. */
enum class ShiftState {
    OFF,
    ONCE,
    LOCKED,
}
