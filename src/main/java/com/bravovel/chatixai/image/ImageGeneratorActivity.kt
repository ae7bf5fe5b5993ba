/*
 * Runs the image generator screen, which sends a trimmed prompt, the user's uid and token, and the
 * chosen size string to APINetworkService, then loads the returned url into imageView with Glide.
 * isSendingRequest is set before each request and cleared on every outcome, so the button accepts
 * one request at a time. A request is recorded in DBCache only after its image has loaded. Once
 * Core.canMakeImageRequest refuses, the screen opens subscriptions and shows limitView, whose ad
 * button plays a rewarded ad that deletes one recorded image request. The ad is loaded when the
 * screen is created and reloaded after each dismissal, and the share button exports the shown
 * bitmap as a PNG.
 */
package com.bravovel.chatixai.image

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.card.MaterialCardView
import com.bravovel.chatixai.APINetworkService
import com.bravovel.chatixai.Core
import com.bravovel.chatixai.DBCache
import com.bravovel.chatixai.EventType
import com.bravovel.chatixai.LimitView
import com.bravovel.chatixai.R
import com.bravovel.chatixai.SettingsWrapper
import com.bravovel.chatixai.subscriptions.SubscriptionsActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ImageGeneratorActivity : AppCompatActivity() {

    private lateinit var toolbarTextView: TextView
    private lateinit var toolbarLeftImageView: ImageView
    private lateinit var toolbarRightImageView: ImageView
    private lateinit var toolbarShareImageView: ImageView
    lateinit var inputTextView: EditText
    lateinit var imageView: ImageView
    private lateinit var sendButton: MaterialCardView
    lateinit var activityIndicator: ProgressBar
    private lateinit var limitView: LimitView

    /**
     * True from just before the network call until a failed response, null body, missing url,
     * network failure or the Glide load ends; while true, the send button ignores taps.
     */
    var isSendingRequest: Boolean = false
    /**
     * Holds at most one loaded ad; it is null before loading finishes, after a failed load and
     * after each dismissal.
     */
    var rewardedAd: RewardedAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_image_generator)
        configureUI()
        loadRewardedAd()

        // Each creation of this screen resets the stored size to 256x256, so a size picked on an
        // earlier visit is not kept.
        SettingsWrapper.getInstance().generatorImageSize = GeneratorImageSize.X_256
    }

    private fun configureUI() {
        imageView = findViewById(R.id.imageView)
        activityIndicator = findViewById(R.id.activityIndicator)
        configureNavBarItems()
        configureGenerateImage()
        configureLimitView()
    }

    private fun configureNavBarItems() {
        toolbarTextView = findViewById(R.id.toolbar_text)
        toolbarTextView.text = getString(R.string.image_generator)

        toolbarLeftImageView = findViewById(R.id.toolbar_left_view)
        toolbarLeftImageView.visibility = View.VISIBLE
        toolbarLeftImageView.setOnClickListener { _ -> onBackPressed() }

        toolbarRightImageView = findViewById(R.id.toolbar_right_view)
        toolbarRightImageView.setOnClickListener { _ ->
            val imageGeneratorSettingsFragment = ImageGeneratorSettingsFragment()
            imageGeneratorSettingsFragment.show(supportFragmentManager, "ImageGeneratorSettingsFragment")
        }

        toolbarShareImageView = findViewById(R.id.toolbar_share_view)
        toolbarShareImageView.visibility = View.VISIBLE
        toolbarShareImageView.setOnClickListener { _ ->
            val uri = getLocalBitmapUri(imageView) ?: return@setOnClickListener
            ShareCompat.IntentBuilder(this).setType("image/*").addStream(uri).setChooserTitle(R.string.share).startChooser()
        }
    }

    private fun configureLimitView() {
        limitView = findViewById(R.id.limitView)
        limitView.adButton.setOnClickListener { _ -> showRewardedAd() }
        limitView.subscriptionsButton.setOnClickListener { _ -> startActivity(Intent(this, SubscriptionsActivity::class.java)) }
    }

    private fun configureGenerateImage() {
        inputTextView = findViewById(R.id.inputText)
        sendButton = findViewById(R.id.generateButtonCard)
        sendButton.setOnClickListener { _ ->
            if (isSendingRequest) return@setOnClickListener
            // The limit check runs before the prompt is read, so at the limit even an empty prompt
            // opens the subscriptions screen.
            if (!Core.canMakeImageRequest()) {
                startActivity(Intent(this, SubscriptionsActivity::class.java))
                limitView.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // Whitespace-only input such as "   " trims to "" and sends nothing.
            val inputText = inputTextView.text.trim().toString()
            if (inputText.isEmpty()) return@setOnClickListener
            // A missing uid or token sends nothing, before the request is marked as running.
            val uid = SettingsWrapper.getInstance().uid ?: return@setOnClickListener
            val accessToken = SettingsWrapper.getInstance().accessToken ?: return@setOnClickListener
            closeKeyboard()
            isSendingRequest = true
            activityIndicator.visibility = View.VISIBLE
            val requestTable = hashMapOf<String, Any>()
            requestTable["prompt"] = inputText
            // For example, X_512 sends "512x512" as the size.
            requestTable["size"] = SettingsWrapper.getInstance().generatorImageSize.value
            APINetworkService.getAPI().generateImage(uid, accessToken, requestTable).enqueue(object: Callback<HashMap<String, Any>> {
                override fun onResponse(call: Call<HashMap<String, Any>>, response: Response<HashMap<String, Any>>) {
                    if (!response.isSuccessful) {
                        Log.e("Chatix", response.message() ?: "")
                        isSendingRequest = false
                        activityIndicator.visibility = View.INVISIBLE
                        return
                    }
                    // Each early exit below clears the running flag and hides the spinner, or the
                    // button would stay blocked.
                    val body = response.body() ?: run {
                        isSendingRequest = false
                        activityIndicator.visibility = View.INVISIBLE
                        return
                    }
                    // The url value is passed to Glide untyped; a body without the "url" key ends
                    // the request here.
                    val imageURL = body["url"] ?: run {
                        isSendingRequest = false
                        activityIndicator.visibility = View.INVISIBLE
                        return
                    }
                    // Loading through the application context keeps this Glide request from being
                    // tied to the activity's lifecycle.
                    Glide.with(applicationContext).load(imageURL)
                            .listener(object: RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                    isSendingRequest = false
                                    activityIndicator.visibility = View.INVISIBLE
                                    // Returning false lets Glide go on with its usual failure
                                    // handling on imageView.
                                    return false
                                }
                                override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                    isSendingRequest = false
                                    activityIndicator.visibility = View.INVISIBLE
                                    // Only a loaded image counts toward the limit; every failure
                                    // path above leaves DBCache unchanged.
                                    DBCache.instance.saveRequest(EventType.IMAGE)
                                    // The prompt is cleared only on success, so after a failure it
                                    // stays for another try.
                                    inputTextView.setText("")
                                    // Returning false lets Glide put the drawable into imageView
                                    // itself.
                                    return false
                                }
                            })
                            .into(imageView)
                }
                override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                    t.printStackTrace()
                    isSendingRequest = false
                    activityIndicator.visibility = View.INVISIBLE
                }
            })
        }
    }

    private fun closeKeyboard() {
        // With no focused view there is no keyboard window to hide, so nothing happens.
        currentFocus?.let { view ->
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Works only when the shown drawable is a BitmapDrawable; any other drawable, or an
     * IOException while writing, returns null.
     */
    fun getLocalBitmapUri(imageView: ImageView): Uri? {
        var bmpUri: Uri? = null
        val drawable = imageView.drawable
        if (drawable is BitmapDrawable) {
            val bmp = drawable.bitmap
            try {
                // A millisecond timestamp in the name gives each share its own file in the app's
                // external pictures folder.
                val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "share_image_" + System.currentTimeMillis() + ".png")
                val out = FileOutputStream(file)
                // PNG is lossless, so the quality value of 90 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
                out.close()
                // The authority string must match a FileProvider declared in the manifest, or
                // getUriForFile throws.
                bmpUri = FileProvider.getUriForFile(applicationContext, "com.bravovel.chatixai.provider", file)
            }
            catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return bmpUri
    }

    internal fun loadRewardedAd() {
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(this, Core.kAdMobRewardedIdentifier, adRequest, object: RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                rewardedAd = null
            }
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
                // The callback is attached to each newly loaded ad, so every dismissal clears it
                // and starts the next load.
                rewardedAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        rewardedAd = null
                        loadRewardedAd()
                    }
                }
            }
        })
    }

    private fun showRewardedAd() {
        // Copying the property to a local val lets the null check below cover the show call.
        val rewardedAd = rewardedAd
        if (rewardedAd != null) {
            // The lambda runs only when the user earns the reward, not when the ad is closed
            // early.
            rewardedAd.show(this) {
                // Deleting one recorded image request frees exactly one more generation before the
                // limit is reached again.
                DBCache.instance.deleteRequests(EventType.IMAGE, 1)
                limitView.visibility = View.INVISIBLE
            }
        }
        else {
            // Shown when no ad has loaded yet, or when the last one was dismissed and its
            // replacement is still loading.
            Toast.makeText(this, getText(R.string.no_ads_to_show_come_back_later), Toast.LENGTH_SHORT).show()
        }
    }
}
