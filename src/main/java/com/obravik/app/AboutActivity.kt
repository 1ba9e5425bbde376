package com.obravik.app

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Shows one text; Up leads back to the main screen, its parent in the manifest. */
open class AboutActivity(private val textId: Int = R.string.app_description) : AppCompatActivity() {
    /**
     * textId is a string resource. Subclasses pass their own text, as GuideActivity does.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16 dp in pixels: at a density of 2.0 this gives 32.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            setText(textId)
            setPadding(padding, padding, padding, padding)
        })
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
