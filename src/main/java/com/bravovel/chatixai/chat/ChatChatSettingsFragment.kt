/*
 * Shows a bottom sheet with one setting, the temperature stored in SettingsWrapper, plus an info
 * card and an OK button that dismisses the sheet. onCreateView inflates the layout and
 * configureView binds the views, so the lateinit fields are set before any listener runs. The
 * slider starts at the stored value, and the label and text show it rounded to two decimals. The
 * setting is written only when a drag ends.
 */
package com.bravovel.chatixai.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.bravovel.chatixai.R
import com.bravovel.chatixai.SettingsWrapper
import kotlin.math.roundToInt

class ChatChatSettingsFragment : BottomSheetDialogFragment() {

    private lateinit var okButton: MaterialCardView
    private lateinit var temperatureInfo: MaterialCardView
    private lateinit var temperatureSlider: Slider
    private lateinit var temperatureText: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false since the dialog fragment attaches the returned view.
        val view = inflater.inflate(
            R.layout.fragment_chat_chat_settings,
            container,
            false
        )
        configureView(view)
        return view
    }

    private fun configureView(view: View) {
        configureTemperature(view)
        okButton = view.findViewById(R.id.okButton)
        okButton.setOnClickListener {
            dismiss()
        }
    }

    private fun configureTemperature(view: View) {
        temperatureInfo = view.findViewById(R.id.temperatureInfo)
        temperatureSlider = view.findViewById(R.id.temperatureSlider)
        temperatureText = view.findViewById(R.id.temperatureText)
        // The info card explains the setting in a dialog; its OK button has no listener and just
        // closes the dialog.
        temperatureInfo.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.ai_creativity))
                .setMessage(getString(R.string.ai_creativity_desc))
                .setPositiveButton("OK", null)
                .show()
        }
        // Rounds to two decimals for display, so 0.5 prints as 0.5 and 0.456 prints as 0.46.
        temperatureText.text = getString(R.string.ai_creativity)+
                ": " + (SettingsWrapper.getInstance().temperature*100.0).roundToInt().toDouble()/100 + " / 1.0"
        temperatureSlider.value = SettingsWrapper.getInstance().temperature
        temperatureSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStopTrackingTouch(slider: Slider) {
                // Saved on release only, so the stored value never reflects a drag in progress.
                SettingsWrapper.getInstance().temperature = slider.value
                val temp = (slider.value*100.0).roundToInt().toDouble()/100
                temperatureText.text = getString(R.string.ai_creativity)+": " + temp + " / 1.0"
            }
            override fun onStartTrackingTouch(slider: Slider) {}
        })
        temperatureSlider.setLabelFormatter { value: Float ->  ((value.toDouble() * 100).roundToInt().toDouble()/100).toString() }
    }
}
