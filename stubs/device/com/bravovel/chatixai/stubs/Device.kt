// Plays the device's part for the README's run command; it is no test, and `mvn test` does not run
// it. main starts the backend stand-in on 127.0.0.1 and points the app at it, then Robolectric
// installs the app (granting the manifest's permissions) and launches MainActivity as the launcher
// would. Once the home screen has signed in, it prints what the home screen shows and the stored
// uid, and saves a screenshot of the home screen to target/home.png.
package com.bravovel.chatixai.stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravovel.chatixai.MainActivity
import com.bravovel.chatixai.RootActivity
import com.bravovel.chatixai.SettingsWrapper
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Device {

    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = Robolectric.buildActivity(RootActivity::class.java, shadowOf(launcher).nextStartedActivity)
            .setup().get()
        val deadline = System.currentTimeMillis() + 20_000
        while (SettingsWrapper.getInstance().uid == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        val root = home.window.decorView
        println("Home screen shows:")
        texts(root).forEach { println("  $it") }
        println("Signed in with uid ${SettingsWrapper.getInstance().uid}")

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/home.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

fun main() {
    // As on a device, Retrofit then delivers its callbacks on the main thread.
    System.setProperty("java.vm.name", "Dalvik")
    val backend = BackendServer().start()
    System.setProperty("chatixai.server", backend.url)
    println("Backend stand-in at ${backend.url}")
    val result = JUnitCore.runClasses(Device::class.java)
    result.failures.forEach { println(it.trace) }
    backend.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
