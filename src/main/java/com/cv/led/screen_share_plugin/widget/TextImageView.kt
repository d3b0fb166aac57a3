package com.cv.led.screen_share_plugin.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A button that shows an image above its text. The image comes from android:src (or
 * android:drawableTop), the text from android:text.
 */
class TextImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.src))
        val image = a.getDrawable(0)
        a.recycle()
        if (image != null) {
            setCompoundDrawablesWithIntrinsicBounds(null, image, null, null)
        }
    }
}
