/*
 * Inflates the limit_view layout into this LinearLayout and exposes its ad and subscriptions cards
 * so that callers can attach click handlers.
 */
package com.bravovel.chatixai

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.google.android.material.card.MaterialCardView

class LimitView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var adButton: MaterialCardView
    var subscriptionsButton: MaterialCardView

    init {
        val inflater = LayoutInflater.from(context)
        // attachToRoot true makes the inflated views children of this view, so the findViewById
        // calls below can find them.
        inflater.inflate(R.layout.limit_view, this, true)

        adButton = findViewById(R.id.adButton)
        subscriptionsButton = findViewById(R.id.subscriptionsButton)
    }
}
