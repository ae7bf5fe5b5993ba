/*
 * Shows a bottom sheet where the user picks the size of generated images, and saves each choice to
 * the SettingsWrapper singleton as soon as its radio button is clicked. onCreateView inflates the
 * layout and calls configureView, which wires the size buttons first and then the OK button. The
 * 512 and 1024 sizes require Core.isAdvancedSubscriptionActive; without it the selection snaps
 * back to 256 and the subscriptions screen opens. Each time the view is created, the checked
 * button is set from the stored size.
 */
package com.bravovel.chatixai.image

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.bravovel.chatixai.Core
import com.bravovel.chatixai.R
import com.bravovel.chatixai.SettingsWrapper
import com.bravovel.chatixai.subscriptions.SubscriptionsActivity

class ImageGeneratorSettingsFragment : BottomSheetDialogFragment() {

    private lateinit var okButton: MaterialCardView
    private lateinit var x256Button: RadioButton
    private lateinit var x512Button: RadioButton
    private lateinit var x1024Button: RadioButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_image_generator_settings, container, false)
        configureView(view)
        return view
    }

    private fun configureView(view: View) {
        configureImageSizes(view)

        okButton = view.findViewById(R.id.okButton)
        // OK only closes the sheet, because every choice has already been saved when its button
        // was clicked.
        okButton.setOnClickListener { dismiss() }
    }

    private fun configureImageSizes(view: View) {
        x256Button = view.findViewById(R.id.x256)
        x512Button = view.findViewById(R.id.x512)
        x1024Button = view.findViewById(R.id.x1024)

        x256Button.setOnClickListener {
            SettingsWrapper.getInstance().generatorImageSize = GeneratorImageSize.X_256
        }
        x512Button.setOnClickListener {
            // Without the advanced subscription, re-checking the 256 button undoes the visible
            // choice and the stored size is not written. The subscriptions screen opens instead.
            if (!Core.isAdvancedSubscriptionActive) {
                x256Button.isChecked = true
                startActivity(Intent(context, SubscriptionsActivity::class.java))
                return@setOnClickListener
            }

            SettingsWrapper.getInstance().generatorImageSize = GeneratorImageSize.X_512
        }
        x1024Button.setOnClickListener {
            if (!Core.isAdvancedSubscriptionActive) {
                x256Button.isChecked = true
                startActivity(Intent(context, SubscriptionsActivity::class.java))
                return@setOnClickListener
            }

            SettingsWrapper.getInstance().generatorImageSize = GeneratorImageSize.X_1024
        }

        // Runs after the listeners are attached, but setting isChecked in code fires no click
        // listener, so nothing is saved here. If the stored size is none of the three, no button
        // is checked.
        if (SettingsWrapper.getInstance().generatorImageSize == GeneratorImageSize.X_256) {
            x256Button.isChecked = true
        } else if (SettingsWrapper.getInstance().generatorImageSize == GeneratorImageSize.X_512) {
            x512Button.isChecked = true
        } else if (SettingsWrapper.getInstance().generatorImageSize == GeneratorImageSize.X_1024) {
            x1024Button.isChecked = true
        }
    }
}
