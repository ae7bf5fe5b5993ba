/*
 * A card-style row that inflates its own layout, exposes its header card and text views for
 * callers to fill, and switches between a highlighted and a plain look. setActive and setInactive
 * each rewrite the same stroke, header background and header text color, so whichever ran last
 * decides the appearance.
 */
package com.bravovel.chatixai.subscriptions

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.bravovel.chatixai.Helper
import com.bravovel.chatixai.R

class SubscriptionItemView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Public so callers can set texts directly; all are assigned in init, so they are ready once
     * construction ends.
     */
    lateinit var headerView: MaterialCardView
    lateinit var headerTextView: TextView
    lateinit var footerTextView: TextView
    lateinit var weeklyTextView: TextView
    lateinit var saveTextView: TextView
    lateinit var upperTextView: TextView

    private lateinit var containerView: MaterialCardView

    init {
        // Attaching to this makes the inflated views children of this layout, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.subscription_item_view, this, true)

        containerView = findViewById(R.id.container)

        headerView = findViewById(R.id.headerView)
        headerTextView = findViewById(R.id.headerTextView)
        footerTextView = findViewById(R.id.footerTextView)
        weeklyTextView = findViewById(R.id.weeklyTextView)
        saveTextView = findViewById(R.id.saveTextView)
        upperTextView = findViewById(R.id.upperTextView)
    }

    fun setActive() {
        containerView.strokeWidth = 4
        containerView.strokeColor = ContextCompat.getColor(context, R.color.globalOrangeColor)
        headerTextView.setTextColor(
            ContextCompat.getColor(context, R.color.white)
        )

        // setActive passes 0 as the solid color plus this gradient, while setInactive passes a
        // gray color and null instead.
        val gradient = intArrayOf(
            Color.parseColor("#FFE900"),
            Color.parseColor("#FFB400")
        )
        // The one non-zero radius is 8dp converted to pixels for the current screen.
        headerView.background = Helper.roundedCornersDrawable(0, 0, Helper.run { 8.dpToPixels(context) }.toFloat(), 0, gradient)
    }

    fun setInactive() {
        // Width 0 hides the border that setActive drew; the stroke color is left unchanged.
        containerView.strokeWidth = 0
        headerView.background = Helper.roundedCornersDrawable(0, 0, Helper.run { 8.dpToPixels(context) }.toFloat(), ContextCompat.getColor(context, R.color.globalGrayColor), null)
        headerTextView.setTextColor(
            ContextCompat.getColor(context, R.color.globalBeautifulTextColor)
        )
    }
}
