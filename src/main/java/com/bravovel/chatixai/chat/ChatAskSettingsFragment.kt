/*
 * Shows a bottom sheet that edits the ask settings stored in SettingsWrapper: which model the ask
 * screen uses, and the temperature. onCreateView inflates the layout and configureView binds every
 * view, so the lateinit fields are set before any listener reads them. Radio button taps write the
 * model at once, with DAVINCI gated by the subscription. The slider writes the temperature only
 * when a drag ends.
 */
package com.bravovel.chatixai.chat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.bravovel.chatixai.Core
import com.bravovel.chatixai.R
import com.bravovel.chatixai.SettingsWrapper
import com.bravovel.chatixai.chat.data.AskModel
import com.bravovel.chatixai.subscriptions.SubscriptionsActivity
import kotlin.math.roundToInt

class ChatAskSettingsFragment : BottomSheetDialogFragment() {

    private lateinit var okButton: MaterialCardView
    private lateinit var curieButton: RadioButton
    private lateinit var davinciButton: RadioButton
    private lateinit var temperatureInfo: MaterialCardView
    private lateinit var temperatureSlider: Slider
    private lateinit var temperatureText: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the dialog fragment adds the returned view itself.
        val view = inflater.inflate(
            R.layout.fragment_chat_ask_settings,
            container,
            false
        )
        configureView(view)
        return view
    }

    private fun configureView(view: View) {
        configureModels(view)
        configureTemperature(view)
        okButton = view.findViewById(R.id.okButton)
        okButton.setOnClickListener {
            dismiss()
        }
    }

    private fun configureModels(view: View) {
        davinciButton = view.findViewById(R.id.davinci)
        curieButton = view.findViewById(R.id.curie)
        (if (SettingsWrapper.getInstance().askModel == AskModel.DAVINCI) davinciButton else curieButton).isChecked = true
        davinciButton.setOnClickListener {
            // Without the advanced subscription the tap is undone: curie is checked again, the
            // subscriptions screen opens and the stored model is left unchanged.
            if (!Core.isAdvancedSubscriptionActive) {
                curieButton.isChecked = true
                startActivity(Intent(context, SubscriptionsActivity::class.java))
                return@setOnClickListener
            }
            SettingsWrapper.getInstance().askModel = AskModel.DAVINCI
        }
        curieButton.setOnClickListener {
            SettingsWrapper.getInstance().askModel = AskModel.CURIE
        }
    }

    private fun configureTemperature(view: View) {
        temperatureInfo = view.findViewById(R.id.temperatureInfo)
        temperatureSlider = view.findViewById(R.id.temperatureSlider)
        temperatureText = view.findViewById(R.id.temperatureText)
        temperatureInfo.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.ai_creativity))
                .setMessage(getString(R.string.ai_creativity_desc))
                .setPositiveButton("OK", null)
                .show()
        }
        // Shows the stored temperature rounded to two decimals; for example, 0.734 becomes 73.4,
        // rounds to 73 and prints as 0.73.
        temperatureText.text = getString(R.string.ai_creativity)+
                ": " + (SettingsWrapper.getInstance().temperature*100.0).roundToInt().toDouble()/100 + " / 1.0"
        temperatureSlider.value = SettingsWrapper.getInstance().temperature
        temperatureSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            // Settings are written once per drag, on release, not on every value change.
            override fun onStopTrackingTouch(slider: Slider) {
                SettingsWrapper.getInstance().temperature = slider.value
                val temp = (slider.value*100.0).roundToInt().toDouble()/100
                temperatureText.text = getString(R.string.ai_creativity)+": " + temp + " / 1.0"
            }
            override fun onStartTrackingTouch(slider: Slider) {}
        })
        // The bubble shown while dragging uses the same two-decimal rounding as the text.
        temperatureSlider.setLabelFormatter { value: Float ->  ((value.toDouble() * 100).roundToInt().toDouble()/100).toString() }
    }
}
