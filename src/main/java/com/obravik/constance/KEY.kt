/*
 * Shared string constants: PLUG, UNPLUG and IS_ON serve as boolean keys in tinyDB storage read by
 * the service code.
 */
package com.obravik.constance

object KEY {
    const val RINGTONE = "RINGTONE"
    const val IS_ON = "IS_ON"
    const val STARTED = "STARTED"
    const val PLUG = "PLUG"
    const val UNPLUG = "UNPLUG"
    const val THEME = "THEME"
    const val GOD_MODE = "GOD_MODE"

    val PRODUCTS = arrayListOf("com.obravik.donate.1", "com.obravik.donate.2", "com.obravik.donate.3")
}
