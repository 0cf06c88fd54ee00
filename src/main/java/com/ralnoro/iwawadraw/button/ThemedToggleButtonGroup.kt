package com.ralnoro.iwawadraw.button

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/** A row of ThemedButtons of which one is selected; tapping one selects it. */
class ThemedToggleButtonGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private var selectListener: ((ThemedButton) -> Unit)? = null

    fun setOnSelectListener(listener: (ThemedButton) -> Unit) {
        selectListener = listener
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        if (child is ThemedButton) {
            child.setOnClickListener { selectButton(child) }
        }
    }

    /** Selects button, unselects the others, and tells the listener. */
    fun selectButton(button: ThemedButton) {
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = getChildAt(i) == button
        }
        selectListener?.invoke(button)
    }
}
