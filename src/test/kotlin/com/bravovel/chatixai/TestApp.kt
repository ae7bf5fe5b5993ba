package com.bravovel.chatixai

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.bravovel.chatixai.chat.data.ConversationModelDB
import com.bravovel.chatixai.stubs.BackendServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as the launcher does, against one backend stand-in for the whole test JVM. */
object TestApp {

    var backend = BackendServer().start().also { System.setProperty("chatixai.server", it.url) }

    fun restartBackend() {
        backend = BackendServer(backend.port).start()
    }

    /** Launches MainActivity and returns the home screen it opens, once it has signed in. */
    fun launch(signIn: Boolean = true): RootActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        DBCache.instance.deleteAllRequests()
        DBCache.instance.realm.executeTransaction { it.where(ConversationModelDB::class.java).findAll().deleteAllFromRealm() }
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = start<RootActivity>(launcher)
        if (signIn) idleUntil { SettingsWrapper.getInstance().uid != null }
        return home
    }

    /** Builds the activity that [from] last started, checking that it is an [A]. */
    inline fun <reified A : Activity> start(from: Activity): A {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < deadline)
        throw AssertionError("timed out")
    }
}
