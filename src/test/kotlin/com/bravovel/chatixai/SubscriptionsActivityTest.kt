/*
 * Robolectric tests for the subscriptions screen, opened directly after a normal launch. isActive
 * treats a plan card with a visible stroke as the selected plan. The tests cover plan labels and
 * switching, restore waiting on the store, and subscribe and exit when no store package is
 * available.
 */
package com.bravovel.chatixai

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bravovel.chatixai.subscriptions.SubscriptionItemView
import com.bravovel.chatixai.subscriptions.SubscriptionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SubscriptionsActivityTest {

    private fun open(): SubscriptionsActivity {
        TestApp.launch()
        return Robolectric.buildActivity(SubscriptionsActivity::class.java).setup().get()
    }

    private fun SubscriptionsActivity.item(id: Int) = findViewById<SubscriptionItemView>(id)

    private fun SubscriptionItemView.isActive() = findViewById<com.google.android.material.card.MaterialCardView>(R.id.container).strokeWidth > 0

    @Test
    fun plansSwitchTheActiveOne() {
        val screen = open()
        // Weekly has an empty upper label, monthly is marked most popular and yearly best value.
        assertEquals(listOf("", screen.getString(R.string.most_popular), screen.getString(R.string.best_value)),
            listOf(R.id.itemWeekly, R.id.itemMonthly, R.id.itemYearly).map { screen.item(it).upperTextView.text.toString() })
        assertTrue(screen.findViewById<TextView>(R.id.termsTextView).text.startsWith(screen.getString(R.string.recurring_billing_cancel_anytime)))
        // Monthly is the plan selected when the screen opens.
        assertTrue(screen.item(R.id.itemMonthly).isActive())

        screen.item(R.id.itemWeekly).performClick()
        assertEquals(listOf(true, false, false),
            listOf(R.id.itemWeekly, R.id.itemMonthly, R.id.itemYearly).map { screen.item(it).isActive() })
        val header = screen.item(R.id.itemMonthly).headerView.background as GradientDrawable
        // An unselected plan's header turns gray.
        assertEquals(ContextCompat.getColor(screen, R.color.globalGrayColor), header.color!!.defaultColor)
    }

    @Test
    fun restoreShowsProgressUntilTheStoreAnswersUnpaid() {
        val screen = open()
        screen.findViewById<View>(R.id.restoreView).performClick()
        val hud = ShadowDialog.getLatestDialog()
        // A progress dialog shows while restore waits for the store.
        assertTrue(hud.isShowing)
        TestApp.idleUntil { !hud.isShowing }
        // The store reports no purchase, so the advanced subscription stays inactive.
        assertFalse(Core.isAdvancedSubscriptionActive)
    }

    @Test
    fun subscribeWithoutStorePackageDoesNothingAndExitCloses() {
        val screen = open()
        DBCache.instance.saveRequest(EventType.TEXT)
        screen.findViewById<View>(R.id.subscribeButton).performClick()
        assertNull(shadowOf(screen).nextStartedActivity)
        // Without a store package, subscribe starts nothing, and the request counted just before
        // stays counted.
        assertEquals(1, DBCache.instance.get24hRequestsCount(EventType.TEXT))
        assertFalse(Core.isAdvancedSubscriptionActive)

        screen.findViewById<View>(R.id.exitView).performClick()
        assertTrue(screen.isFinishing)
    }
}
