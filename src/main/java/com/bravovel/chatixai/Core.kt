/*
 * Holds app-wide settings and subscription state in a companion object: getCustomerInfo fetches
 * purchase data asynchronously and readCustomerInfo sets isAdvancedSubscriptionActive, which the
 * two request checks then use to pick between the free and advanced daily limits. Those checks
 * count events stored by DBCache over the last 24 hours, so requests must be recorded there for
 * the limits to take effect.
 */
package com.bravovel.chatixai

import android.util.Log
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback

class Core {
    companion object {
        const val BASE_SERVER_ADDRESS = "https://api.chat-service.example/"
        const val TOS_URL = "https://api.chat-service.example/terms"
        const val PRIVACY_URL = "https://api.chat-service.example/privacy"

        /**
         * The daily limits are mutable so they can be changed at runtime; the checks below read
         * them on each call.
         */
        @JvmStatic
        var dailyFreeTextLimit = 5
        @JvmStatic
        var dailyAdvancedTextLimit = 100

        @JvmStatic
        var dailyFreeImageLimit = 3
        @JvmStatic
        var dailyAdvancedImageLimit = 30

        const val ADVANCED_OFFERING = "advanced_access"
        const val SUBSCRIPTION_ADVANCED_MONTHLY = "com.bravovel.chatixai.advancedmonthly"
        const val SUBSCRIPTION_ADVANCED_WEEKLY = "com.bravovel.chatixai.advancedweekly"
        const val SUBSCRIPTION_ADVANCED_YEARLY = "com.bravovel.chatixai.advancedyearly"

        //ADS UNITS
        private const val ENTITLEMENT_ADVANCED = "advanced_access"
        @JvmStatic
        var kAdMobRewardedIdentifier = "YOUR_ADMOB_REWARDED_UNIT_ID"
        @JvmStatic
        var kAdMobInterstitialIdentifier = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID"
        @JvmStatic
        var kAdMobBannerIdentifier = "YOUR_ADMOB_BANNER_UNIT_ID"

        /**
         * Starts false and stays false until readCustomerInfo runs, so checks made before the
         * purchase data arrives use the free limits.
         */
        @JvmStatic
        var isAdvancedSubscriptionActive: Boolean = false
        @JvmStatic
        var activeProductIdentifier: String? = null

        @JvmStatic
        val maxResponseTokens: Int
            get() {
                return 250
            }
        @JvmStatic
        fun getCustomerInfo() {
            // The result arrives later through the callback; on error only a log line is written
            // and the flags keep their values.
            Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
                override fun onReceived(customerInfo: CustomerInfo) {
                    readCustomerInfo(customerInfo)
                }

                override fun onError(error: PurchasesError) {
                    Log.e("Purchases", error.message)
                }
            })
        }
        @JvmStatic
        fun readCustomerInfo(customerInfo: CustomerInfo) {
            // A missing entitlement under that key clears the flag; an entitlement that exists but
            // is inactive leaves both fields as they were.
            val entitlement = customerInfo.entitlements[ENTITLEMENT_ADVANCED] ?: let {
                isAdvancedSubscriptionActive = false
                return
            }

            if (entitlement.isActive) {
                isAdvancedSubscriptionActive = true
                activeProductIdentifier = entitlement.productIdentifier
            }
        }

        @JvmStatic
        fun canMakeTextRequest(): Boolean {
            val count = DBCache.instance.get24hRequestsCount(EventType.TEXT)

            // A limit of N allows N requests; with the free limit of 5, a count of 5 returns
            // false.
            return if (isAdvancedSubscriptionActive) {
                count < dailyAdvancedTextLimit
            } else {
                count < dailyFreeTextLimit
            }
        }
        @JvmStatic
        fun canMakeImageRequest(): Boolean {
            // With the free image limit of 3, counts 0 to 2 allow a request and a count of 3
            // refuses it.
            val count = DBCache.instance.get24hRequestsCount(EventType.IMAGE)

            return if (isAdvancedSubscriptionActive) {
                count < dailyAdvancedImageLimit
            } else {
                count < dailyFreeImageLimit
            }
        }
    }
}
