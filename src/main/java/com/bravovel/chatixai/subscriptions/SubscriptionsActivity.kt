/*
 * Shows a paywall of weekly, monthly and yearly subscription plans backed by RevenueCat packages.
 * onCreate binds the views and click handlers, then requests offerings; when they arrive the
 * packages of one offering are stored and updatePrices fills each plan with its price, per-week
 * cost and saving, and marks the active plan. Tapping a plan highlights it and selects the package
 * whose Google product id matches. Subscribe buys the selected package and restore restores
 * earlier purchases, and both hand the resulting customer info to Core. configureUI must run
 * before loadSubscriptions, because updatePrices writes to the lateinit views.
 */
package com.bravovel.chatixai.subscriptions

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.window.layout.WindowMetricsCalculator

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.models.googleProduct
import com.revenuecat.purchases.restorePurchasesWith
import com.bravovel.chatixai.Core
import com.bravovel.chatixai.DBCache
import com.bravovel.chatixai.R

import io.github.rupinderjeet.kprogresshud.KProgressHUD

import java.math.BigDecimal
import java.math.RoundingMode

class SubscriptionsActivity : AppCompatActivity() {

    /**
     * Empty until offerings load, so plan taps before then change only the highlight and the
     * selection stays as it was.
     */
    private var subscriptions: List<Package> = mutableListOf()
    /**
     * Null until a plan is tapped or updatePrices defaults it to the monthly package; the
     * subscribe button does nothing while it is null.
     */
    private var selectedSubscriptionPackage: Package? = null

    private lateinit var itemWeekly: SubscriptionItemView
    private lateinit var itemMonthly: SubscriptionItemView
    private lateinit var itemYearly: SubscriptionItemView
    private lateinit var termsTextView: TextView
    private lateinit var subscribeButton: Button
    private lateinit var restoreView: TextView
    private lateinit var exitView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscriptions)
        configureUI()
        loadSubscriptions()
    }

    private fun configureUI() {
        configureSubscriptionItems()
        configureTerms()
        configureSubscribeButton()
        configureRestore()
        configureExit()
        configurePromo()
    }

    private fun configureSubscriptionItems() {
        itemWeekly = findViewById(R.id.itemWeekly)
        itemMonthly = findViewById(R.id.itemMonthly)
        itemYearly = findViewById(R.id.itemYearly)

        // Monthly starts highlighted to match updatePrices, which selects the monthly package when
        // nothing has been chosen yet.
        itemMonthly.setActive()
        itemWeekly.upperTextView.visibility = View.GONE
        itemMonthly.upperTextView.text = getString(R.string.most_popular)
        itemYearly.upperTextView.text = getString(R.string.best_value)

        itemWeekly.setOnClickListener {
            itemWeekly.setActive()
            itemMonthly.setInactive()
            itemYearly.setInactive()

            // Only a package whose Google product id matches replaces the selection, so a missing
            // weekly package leaves the earlier choice in place.
            subscriptions.find { offer ->
                offer.product.googleProduct?.productId == Core.SUBSCRIPTION_ADVANCED_WEEKLY
            }?.let {
                selectedSubscriptionPackage = it
            }
        }

        itemMonthly.setOnClickListener {
            itemWeekly.setInactive()
            itemMonthly.setActive()
            itemYearly.setInactive()

            subscriptions.find { offer ->
                offer.product.googleProduct?.productId == Core.SUBSCRIPTION_ADVANCED_MONTHLY
            }?.let {
                selectedSubscriptionPackage = it
            }
        }

        itemYearly.setOnClickListener {
            itemWeekly.setInactive()
            itemMonthly.setInactive()
            itemYearly.setActive()

            subscriptions.find { offer ->
                offer.product.googleProduct?.productId == Core.SUBSCRIPTION_ADVANCED_YEARLY
            }?.let {
                selectedSubscriptionPackage = it
            }
        }
    }

    private fun configureTerms() {
        termsTextView = findViewById(R.id.termsTextView)

        val builder = SpannableStringBuilder()

        // The trailing newline is part of the bold span, so the unbolded explanation starts on its
        // own line.
        val spannableString = SpannableString(getString(R.string.recurring_billing_cancel_anytime) + "\n")
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(spannableString)

        builder.append(SpannableString(getString(R.string.by_tapping_subscribe_your_google_play_store_payment_will_be_charged_your_subscription_will_auto_renew_for_the_same_price_and_package_length_until_you_cancel_at_any_time_via_google_play_store_settings)))

        termsTextView.text = builder
    }

    private fun configurePromo() {
        val promoTextView = findViewById<TextView>(R.id.subscriptionsPromo)
        // The bounds are in pixels, so the 800 threshold is compared with the raw window height
        // rather than dp.
        val displayInfo = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(this).bounds
        var text = getString(R.string.subscriptions_promo)

        // Collapse blank lines on short windows
        if (displayInfo.height() <= 800) {
            // Each pair of newlines becomes one, which drops the blank lines between paragraphs.
            text = text.replace("\n\n", "\n")
        }

        promoTextView.text = text
    }

    private fun configureSubscribeButton() {
        subscribeButton = findViewById(R.id.subscribeButton)

        subscribeButton.setOnClickListener {
            // With no package selected, for example before offerings arrive, the tap is ignored
            // and no purchase starts.
            val selectedPackage = this.selectedSubscriptionPackage ?: return@setOnClickListener

            Purchases.sharedInstance.purchasePackage(this, selectedPackage, object : PurchaseCallback {
                override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
                    // On success Core is updated, the DBCache requests are cleared, and
                    // updatePrices runs again so the "active" label can appear on the bought plan.
                    Core.readCustomerInfo(customerInfo)
                    DBCache.instance.deleteAllRequests()
                    updatePrices()
                }

                override fun onError(error: PurchasesError, userCancelled: Boolean) {
                    Log.e("Purchases", error.message)
                }
            })
        }
    }

    private fun configureRestore() {
        restoreView = findViewById(R.id.restoreView)

        restoreView.setOnClickListener {
            // The HUD cannot be cancelled and is dismissed in both the error and success
            // callbacks.
            val hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false).show()

            Purchases.sharedInstance.restorePurchasesWith(
                onError = { error ->
                    Log.e("Purchases", error.message)
                    hud.dismiss()
                },
                onSuccess = { purchaserInfo ->
                    Core.readCustomerInfo(purchaserInfo)
                    hud.dismiss()
                }
            )
        }
    }

    private fun configureExit() {
        exitView = findViewById(R.id.exitView)

        exitView.setOnClickListener {
            onBackPressed()
        }
    }

    private fun loadSubscriptions() {
        Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsCallback {
            override fun onReceived(offerings: Offerings) {
                // A missing offering yields an empty list, so updatePrices still sets the headers
                // but fills in no prices.
                subscriptions = offerings.getOffering(Core.ADVANCED_OFFERING)?.availablePackages ?: mutableListOf()
                updatePrices()
            }

            override fun onError(error: PurchasesError) {
                Log.e("Purchases", error.message)
            }
        })
    }

    /**
     * Every package lookup matches by Google product id and uses the first match; each plan's
     * fields are filled only if its package exists.
     */
    fun updatePrices() {
        itemWeekly.headerTextView.text = "1\n" + getText(R.string.week)
        val weeklyPackages = subscriptions.filter { offer -> offer.product.googleProduct?.productId == Core.SUBSCRIPTION_ADVANCED_WEEKLY }
        if (weeklyPackages.isNotEmpty()) {
            itemWeekly.footerTextView.text = formatPrice(weeklyPackages[0].product.price.formatted, getString(R.string.weekly))
            // amountMicros is millionths of the currency unit, so 4_990_000 becomes 4.99 after
            // rounding to two places.
            val weeklyPrice = BigDecimal(weeklyPackages[0].product.price.amountMicros / 1000000.0).setScale(2, RoundingMode.HALF_EVEN)
            itemWeekly.weeklyTextView.text = "$weeklyPrice / ${getString(R.string.week)}"
        }

        itemMonthly.headerTextView.text = "1\n" + getText(R.string.month)
        val monthlyPackages = subscriptions.filter { offer -> offer.product.googleProduct?.productId == Core.SUBSCRIPTION_ADVANCED_MONTHLY }
        if (monthlyPackages.isNotEmpty()) {
            itemMonthly.footerTextView.text = formatPrice(monthlyPackages[0].product.price.formatted, getString(R.string.monthly))
            // A month is counted as four weeks: 12_000_000 micros gives 12.0 / 4 = 3.0, shown as
            // "3.00 / week". The unrounded value is kept for the saving calculation.
            val monthlyPrice = BigDecimal(monthlyPackages[0].product.price.amountMicros / 1000000.0 / 4.0)
            itemMonthly.weeklyTextView.text = "${monthlyPrice.setScale(2, RoundingMode.HALF_EVEN)} / ${getString(R.string.week)}"
            if (weeklyPackages.isNotEmpty()) {
                // The saving is 100 minus the ratio of the monthly per-week price to the weekly
                // price, times 100, truncated by toInt. The quotient keeps the scale of the
                // per-week BigDecimal.
                itemMonthly.saveTextView.text = getString(R.string.save_money_context) + " "+ (BigDecimal(100.0).subtract(monthlyPrice.divide(BigDecimal((weeklyPackages[0].product.price.amountMicros / 1000000.0)), RoundingMode.HALF_EVEN).multiply(BigDecimal(100.0)))).toInt()  +"%"
            }

            if (selectedSubscriptionPackage == null) {
                // This default runs only when the monthly package exists and no plan was tapped,
                // so a user's earlier choice survives a reload.
                selectedSubscriptionPackage = monthlyPackages[0]
            }
        }

        itemYearly.headerTextView.text = "12\n" + getText(R.string.months)
        val yearlyPackages = subscriptions.filter { offer -> offer.product.googleProduct?.productId == Core.SUBSCRIPTION_ADVANCED_YEARLY }
        if (yearlyPackages.isNotEmpty()) {
            itemYearly.footerTextView.text = formatPrice(yearlyPackages[0].product.price.formatted, getString(R.string.yearly))
            // A year is counted as 52 weeks: 104_000_000 micros gives 104.0 / 52 = 2.0, shown as
            // "2.00 / week".
            val yearlyPrice = BigDecimal(yearlyPackages[0].product.price.amountMicros / 1000000.0/ 52.0)
            itemYearly.weeklyTextView.text = "${yearlyPrice.setScale(2, RoundingMode.HALF_EVEN)} / ${getString(R.string.week)}"
            if (weeklyPackages.isNotEmpty()) {
                itemYearly.saveTextView.text = getString(R.string.save_money_context) + " "+ (BigDecimal(100.0).subtract(yearlyPrice.divide(BigDecimal((weeklyPackages[0].product.price.amountMicros / 1000000.0)), RoundingMode.HALF_EVEN).multiply(BigDecimal(100.0)))).toInt()  +"%"
            }
        }

        // This runs after the saving texts are set, so "active" replaces the saving figure on the
        // current plan. Only the weekly item's visibility is set here.
        if (Core.isAdvancedSubscriptionActive && Core.activeProductIdentifier  != null) {
            when (Core.activeProductIdentifier) {
                Core.SUBSCRIPTION_ADVANCED_WEEKLY -> {
                    itemWeekly.saveTextView.visibility = View.VISIBLE
                    itemWeekly.saveTextView.text = getString(R.string.active)
                }
                Core.SUBSCRIPTION_ADVANCED_MONTHLY -> {
                    itemMonthly.saveTextView.text = getString(R.string.active)
                }
                Core.SUBSCRIPTION_ADVANCED_YEARLY -> {
                    itemYearly.saveTextView.text = getString(R.string.active)
                }
            }
        }
    }

    /**
     * Builds the two-line footer of a plan: the formatted store price in 17 dp bold, then the
     * billing period in 14 dp. The whole text gets one color.
     */
    private fun formatPrice(firstRow: String, secondRow: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder()

        val spannableFirstRow = SpannableString(firstRow + "\n")
        // The span ends at firstRow.length, so the appended newline is left out of the size and
        // bold spans.
        spannableFirstRow.setSpan(AbsoluteSizeSpan(17, true), 0, firstRow.length, 0)
        spannableFirstRow.setSpan(StyleSpan(Typeface.BOLD), 0, firstRow.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(spannableFirstRow)

        val spannableSecondRow = SpannableString(secondRow)
        spannableSecondRow.setSpan(AbsoluteSizeSpan(14, true), 0, secondRow.length, 0)
        builder.append(spannableSecondRow)
        // The color span is set on the builder after both rows are appended, so it covers the full
        // combined length.
        builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.globalBeautifulTextColor)), 0, builder.length, 0)

        return builder
    }

}
