// Stand-in for the AppIntro library's slide: a title, an image and a description in white on one colour.
package com.github.paolorotolo.appintro

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * The library's slide inflates its own layout resource. This one builds fixed views in code
 * instead, so that layout's styles and ids are absent.
 */
class AppIntroFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        fun text(value: CharSequence?, size: Float) = TextView(context).apply {
            text = value
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(args.getInt(BG_COLOR))
            addView(text(args.getCharSequence(TITLE), 28f))
            addView(ImageView(context).apply { setImageResource(args.getInt(DRAWABLE)) })
            addView(text(args.getCharSequence(DESCRIPTION), 18f))
        }
    }

    companion object {
        private const val TITLE = "title"
        private const val DESCRIPTION = "description"
        private const val DRAWABLE = "drawable"
        private const val BG_COLOR = "bg_color"

        @JvmStatic
        fun newInstance(title: CharSequence, description: CharSequence, imageDrawable: Int, bgColor: Int) =
            AppIntroFragment().apply {
                arguments = Bundle().apply {
                    putCharSequence(TITLE, title)
                    putCharSequence(DESCRIPTION, description)
                    putInt(DRAWABLE, imageDrawable)
                    putInt(BG_COLOR, bgColor)
                }
            }
    }
}
