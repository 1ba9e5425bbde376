/*
 * Inflates the main layout and looks up each of its views once, handing them out as typed fields.
 * The private constructor makes inflate the only way to get one.
 */
package com.obravik.app.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import com.obravik.app.R

/** What view binding generates from res/layout/activity_main.xml. */
class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val tvPath: TextView,
    val btnSelect: Button,
    val btnPlay: Button,
    val btnPower: ToggleButton,
    val cbChargePlugin: CheckBox,
    val cbChargeUnplug: CheckBox,
    val bannerAdViewContainer: FrameLayout,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // Inflated with no parent, so the caller must pass root to setContentView itself.
            val root = inflater.inflate(R.layout.activity_main, null, false) as LinearLayout
            // Each id must be in the layout: a missing one makes findViewById give null, which
            // fails Kotlin's non-null check on that parameter here.
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.tvPath),
                root.findViewById(R.id.btnSelect),
                root.findViewById(R.id.btnPlay),
                root.findViewById(R.id.btnPower),
                root.findViewById(R.id.cbChargePlugin),
                root.findViewById(R.id.cbChargeUnplug),
                root.findViewById(R.id.bannerAdViewContainer),
            )
        }
    }
}
