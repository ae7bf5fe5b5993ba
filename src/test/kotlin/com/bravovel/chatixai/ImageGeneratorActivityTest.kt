/*
 * Robolectric tests for the image generator screen, opened from the home card. generate types a
 * prompt, taps the generate card and idles the main looper until isSendingRequest clears. The
 * tests cover the request body, the decoded image and its sharing through a content URI, prompts
 * that send nothing, the daily image limit, and the gating of the larger sizes.
 */
package com.bravovel.chatixai

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import com.bravovel.chatixai.image.GeneratorImageSize
import com.bravovel.chatixai.image.ImageGeneratorActivity
import com.bravovel.chatixai.subscriptions.SubscriptionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageGeneratorActivityTest {

    private fun open() = TestApp.openFromHome<ImageGeneratorActivity>(R.id.imageCard)

    private fun generate(screen: ImageGeneratorActivity, prompt: String) {
        screen.inputTextView.setText(prompt)
        screen.findViewById<View>(R.id.generateButtonCard).performClick()
        TestApp.idleUntil { !screen.isSendingRequest }
    }

    @Test
    fun promptBecomesImageThatCanBeShared() {
        val screen = open()
        generate(screen, "A red fox")
        // 256x256 is the size sent when none has been chosen.
        assertEquals(mapOf("prompt" to "A red fox", "size" to "256x256"), TestApp.backend.requests.last().second)
        val bitmap = (screen.imageView.drawable as BitmapDrawable).bitmap
        assertEquals(256, bitmap.width)
        assertEquals(256, bitmap.height)
        assertEquals("", screen.inputTextView.text.toString())
        assertEquals(View.INVISIBLE, screen.activityIndicator.visibility)
        assertEquals(1, DBCache.instance.get24hRequestsCount(EventType.IMAGE))

        screen.findViewById<View>(R.id.toolbar_share_view).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Sharing goes through a chooser wrapping an intent whose stream is a content URI under
        // the app's provider at the pictures path.
        assertEquals("content://com.bravovel.chatixai.provider/pictures", uri.toString().substringBeforeLast('/'))
        val file = File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!)
        // Bytes 1 to 3 of a PNG file's signature read "PNG", so the shared file holds PNG data.
        assertEquals("PNG", String(file.readBytes(), 1, 3, Charsets.ISO_8859_1))
    }

    @Test
    fun emptyPromptOrMissingTokenSendsNothing() {
        val screen = open()
        val requests = TestApp.backend.requests.size
        generate(screen, "  ")
        SettingsWrapper.getInstance().accessToken = null
        generate(screen, "A red fox")
        // Neither a blank prompt nor a missing token sends a request or leaves the progress
        // indicator shown.
        assertEquals(requests, TestApp.backend.requests.size)
        assertFalse(screen.isSendingRequest)
        assertEquals(View.INVISIBLE, screen.findViewById<ProgressBar>(R.id.activityIndicator).visibility)
    }

    @Test
    fun limitOffersSubscriptionsAndAdFreesOneImage() {
        val screen = open()
        repeat(Core.dailyFreeImageLimit) { DBCache.instance.saveRequest(EventType.IMAGE) }
        generate(screen, "One more")
        assertEquals(SubscriptionsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        val limitView = screen.findViewById<LimitView>(R.id.limitView)
        assertEquals(View.VISIBLE, limitView.visibility)

        limitView.adButton.performClick()
        // One ad frees one image: a limit of L drops to L - 1 and the limit view hides.
        assertEquals(Core.dailyFreeImageLimit - 1, DBCache.instance.get24hRequestsCount(EventType.IMAGE))
        assertEquals(View.INVISIBLE, limitView.visibility)
        generate(screen, "One more")
        // The next image succeeds and brings the count back to L.
        assertEquals(Core.dailyFreeImageLimit, DBCache.instance.get24hRequestsCount(EventType.IMAGE))
    }

    @Test
    fun largeSizesNeedSubscription() {
        val screen = open()
        screen.findViewById<View>(R.id.toolbar_right_view).performClick()
        val sheet = TestApp.sheet(screen)
        val x256 = sheet.findViewById<RadioButton>(R.id.x256)
        assertTrue(x256.isChecked)
        // Both larger sizes are gated: each tap keeps 256 checked and opens SubscriptionsActivity.
        for (id in listOf(R.id.x512, R.id.x1024)) {
            sheet.findViewById<View>(id).performClick()
            assertTrue(x256.isChecked)
            assertEquals(SubscriptionsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
        assertEquals(GeneratorImageSize.X_256, SettingsWrapper.getInstance().generatorImageSize)
    }
}
