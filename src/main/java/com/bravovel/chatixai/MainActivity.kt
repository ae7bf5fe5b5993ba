/*
 * Runs at launch: it enables the settings store, configures RevenueCat with the app id string from
 * resources, and then opens RootActivity with no transition animation.
 */
package com.bravovel.chatixai

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before any SettingsWrapper property is used, because until then getters return
        // null or defaults and setters drop their values.
        SettingsWrapper.enable(applicationContext)

        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        Purchases.configure(
            PurchasesConfiguration.Builder(
                applicationContext,
                getString(R.string.revenue_cat_app_id)
            ).build()
        )

        startActivity(Intent(this, RootActivity::class.java))
        overridePendingTransition(0, 0)
    }

}
