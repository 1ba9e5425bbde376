// Stand-in for the androidx flavour of the AppIntro library, which no registry here serves: an activity
// that shows its slides one at a time, with Skip, Next and Done, its views built in code.
package com.github.paolorotolo.appintro

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * The library's AppIntro holds its slides in a ViewPager, where they can also be swiped and
 * indicator dots show the position. In this stub, slides change only through Next, and no
 * indicator is drawn.
 */
abstract class AppIntro : AppCompatActivity() {
    private val slides = mutableListOf<Fragment>()
    private var current = -1
    private var fade = false
    private lateinit var nextButton: Button
    private lateinit var doneButton: Button
    private val slideFrame by lazy { FrameLayout(this).apply { id = View.generateViewId() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bar = LinearLayout(this)
        bar.addView(button("Skip") { onSkipPressed(slides[current]) })
        nextButton = button("Next") { showSlide(current + 1) }
        doneButton = button("Done") { onDonePressed(slides[current]) }
        bar.addView(nextButton)
        bar.addView(doneButton)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(slideFrame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bar)
        })
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        setOnClickListener { onClick() }
    }

    /** Slides are added after super.onCreate; the first shows once the activity starts. */
    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
    }

    override fun onStart() {
        super.onStart()
        if (current < 0 && slides.isNotEmpty()) showSlide(0)
    }

    private fun showSlide(index: Int) {
        val old = slides.getOrNull(current)
        current = index
        val transaction = supportFragmentManager.beginTransaction()
        if (fade) transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        transaction.replace(slideFrame.id, slides[index]).commitNow()
        val last = index == slides.size - 1
        nextButton.visibility = if (last) View.GONE else View.VISIBLE
        doneButton.visibility = if (last) View.VISIBLE else View.GONE
        onSlideChanged(old, slides[index])
    }

    fun setFadeAnimation() {
        fade = true
    }

    open fun onSkipPressed(currentFragment: Fragment) {}

    open fun onDonePressed(currentFragment: Fragment) {}

    open fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {}
}
