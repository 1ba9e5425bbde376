package com.obravik.utils

import android.view.MotionEvent
import android.view.View

object TouchEffect {
    fun interface TouchCallback {
        fun onTouch()
    }

    /** Dims the view while it is pressed and calls the callback on each click. */
    fun attach(view: View, callback: TouchCallback) {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.alpha = 0.6f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            // Returning false lets the view go on handling the touch, so the click listener still
            // fires.
            false
        }
        view.setOnClickListener { callback.onTouch() }
    }
}
