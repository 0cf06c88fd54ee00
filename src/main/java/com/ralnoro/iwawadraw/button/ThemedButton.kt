/*
 * Builds two cards alike, one white and one #FFFFCA28, stacked over the whole frame, each with a
 * 48dp icon above a centred text. setIcon and setText write to both cards so they stay the same,
 * and setSelected chooses which card shows. applistId only returns the string the caller last set.
 */
package com.ralnoro.iwawadraw.button

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide

/**
 * One button of a ThemedToggleButtonGroup: an icon over a text on a card; a selected button shows
 * its selected card instead.
 */
class ThemedButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var listId = ""
    /**
     * Index 0 is the normal card and 1 the selected one. Because the selected card is added later,
     * it draws on top.
     */
    private val cards = listOf(card(Color.parseColor("#FFFFFFFF")), card(Color.parseColor("#FFFFCA28")))

    /** The card of the button while it is not selected. */
    val cvCard: LinearLayout = cards[0]
    private val selectedCard: LinearLayout = cards[1]

    val applistId: String
        get() = listId

    init {
        cards.forEach { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        // Runs setSelected(false) so the selected card starts GONE. init runs after the property
        // initialisers above, so both cards already exist.
        isSelected = false
    }

    private fun card(color: Int) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(color)
        addView(ImageView(context), LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(TextView(context).apply { gravity = Gravity.CENTER; setTextColor(Color.DKGRAY) })
    }

    /**
     * For example, 48dp at density 2.0 gives 96 pixels; toInt drops any fraction.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun setApplistId(applistId: String) {
        listId = applistId
    }

    fun setIcon(url: String) {
        cards.forEach { Glide.with(this).load(url).into(it.getChildAt(0) as ImageView) }
    }

    fun setText(text: String) {
        cards.forEach { (it.getChildAt(1) as TextView).text = text }
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // The normal card turns INVISIBLE rather than GONE, so it is still measured and the frame
        // keeps its size while the selected card shows.
        cvCard.visibility = if (selected) INVISIBLE else VISIBLE
        selectedCard.visibility = if (selected) VISIBLE else GONE
    }
}
