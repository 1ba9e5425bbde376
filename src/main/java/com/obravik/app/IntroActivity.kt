/*
 * Shows a two-slide onboarding carousel, then hands control to MainActivity. Each way out (skip,
 * done, or the INTRO flag already being set) goes through goToNextPage, which stores the flag,
 * starts MainActivity and finishes this activity so that Back does not return here.
 */
package com.obravik.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.AppIntro
import com.github.paolorotolo.appintro.AppIntroFragment
import com.obravik.CoreApplication

class IntroActivity : AppIntro() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intro shows on the first start only: once INTRO is stored, the main screen opens at once.
        if (CoreApplication.instance.tinyDB.getBoolean("INTRO")) {
            goToNextPage()
            // The return is needed because finish() inside goToNextPage does not stop onCreate,
            // which would otherwise go on to build slides for a closing activity.
            return
        }

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Lays the content out under the now transparent status and navigation bars and hides the
        // navigation bar; immersive sticky lets a swipe reveal it only briefly.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        addSlide(AppIntroFragment.newInstance(getString(R.string.title_intro_1), getString(R.string.intro_1), R.drawable.ic_sound_charge_intro , ContextCompat.getColor(this, R.color.md_red_500)))

        addSlide(AppIntroFragment.newInstance(getString(R.string.title_intro_3), "", R.drawable.ic_rocket_start , ContextCompat.getColor(this, R.color.md_green_500)))
        setFadeAnimation()
    }

    override fun onSkipPressed(currentFragment: Fragment) {
        super.onSkipPressed(currentFragment)
        goToNextPage()
    }

    override fun onDonePressed(currentFragment: Fragment) {
        super.onDonePressed(currentFragment)
        goToNextPage()
    }

    override fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {
        super.onSlideChanged(oldFragment, newFragment)
    }

    /**
     * Storing the flag here, before navigating, means every exit path marks the intro as seen,
     * including the early return in onCreate.
     */
    private fun goToNextPage() {
        CoreApplication.instance.tinyDB.putBoolean("INTRO", true)
        startActivity(Intent(this@IntroActivity, MainActivity::class.java))
        finish()
    }
}
