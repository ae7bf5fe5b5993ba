package com.bravovel.chatixai

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.android.internal.view.menu.ContextMenuBuilder
import com.android.internal.view.menu.MenuItemImpl
import com.bravovel.chatixai.chat.ChatBaseActivity
import com.google.android.material.slider.Slider
import com.bravovel.chatixai.chat.data.ConversationModelDB
import com.bravovel.chatixai.stubs.BackendServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Starts the app as the launcher does, against one backend stand-in for the whole test JVM. */
object TestApp {

    /**
     * Set as the object first initialises, so the URL is in place before any launch; one server
     * serves every test in the JVM.
     */
    var backend = BackendServer().start().also { System.setProperty("chatixai.server", it.url) }

    init {
        // As on a device, Retrofit then delivers its callbacks on the main thread.
        System.setProperty("java.vm.name", "Dalvik")
    }

    fun restartBackend() {
        // Reuses the port so the URL already set in "chatixai.server" stays valid.
        backend = BackendServer(backend.port).start()
    }

    /** Launches MainActivity and returns the home screen it opens, once it has signed in. */
    fun launch(signIn: Boolean = true): RootActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        // Empties the request counts and conversations so each test starts with a full quota and
        // no recents.
        DBCache.instance.deleteAllRequests()
        DBCache.instance.realm.executeTransaction { it.where(ConversationModelDB::class.java).findAll().deleteAllFromRealm() }
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = start<RootActivity>(launcher)
        // Waits for the auth callback; with signIn false this returns at once.
        if (signIn) idleUntil { SettingsWrapper.getInstance().uid != null }
        return home
    }

    /** Launches the app and taps the home screen's [card]. */
    inline fun <reified A : Activity> openFromHome(card: Int): A {
        val home = launch()
        home.findViewById<View>(card).performClick()
        return start(home)
    }

    /** Builds the activity that [from] last started, checking that it is an [A]. */
    inline fun <reified A : Activity> start(from: Activity): A {
        // Declared non-null, so this throws at once if nothing was started.
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    fun idleUntil(condition: () -> Boolean) {
        // Allows 30 seconds, polling every 10 ms and running main-looper tasks so network
        // callbacks get delivered.
        val deadline = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < deadline)
        throw AssertionError("timed out")
    }

    /** Opens the home screen's menu and chooses [item]. */
    fun choose(home: RootActivity, item: Int) {
        home.findViewById<View>(R.id.toolbar_right_view).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Invokes the listener directly, as a tap on that item would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    /** Types [text], taps send and waits for the answer; returns the rows then shown. */
    fun send(chat: ChatBaseActivity, text: String): List<View> {
        chat.inputTextView.setText(text)
        chat.findViewById<View>(R.id.send_button).performClick()
        idleUntil { !chat.isSendingMessage }
        return rows(chat)
    }

    /** The rows of the screen's chat_recycler_view, laid out tall enough to show them all. */
    fun rows(activity: Activity): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        val recycler = activity.findViewById<RecyclerView>(R.id.chat_recycler_view)
        // 480 × 8000 px makes the RecyclerView bind every row; a row beyond 8000 px would be
        // missing.
        recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 8000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /** The items of the context menu that a long press on [row] opens. */
    fun menu(row: View): List<MenuItem> {
        // Builds the menu as a long press would, without showing it.
        val menu = ContextMenuBuilder(row.context).also { row.createContextMenu(it) }
        return (0 until menu.size()).map { menu.getItem(it) }
    }

    fun menuAction(row: View, title: Int) {
        // Fails unless exactly one item has this title.
        val item = menu(row).single { it.title == row.context.getString(title) }
        (item as MenuItemImpl).invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The view of the settings sheet that the screen shows. */
    fun sheet(activity: AppCompatActivity): View {
        shadowOf(Looper.getMainLooper()).idle()
        // The last DialogFragment is the sheet opened most recently.
        return activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView()
    }

    /** Drags the slider's thumb to [value] as a finger would. */
    fun drag(slider: Slider, value: Float) {
        slider.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        slider.layout(0, 0, 600, slider.measuredHeight)
        // Assumes a 0 to 1 range: with 24 px side padding, 0.8 gives 24 + 0.8 × 552 = 465.6.
        val x = slider.trackSidePadding + value * (600 - 2 * slider.trackSidePadding)
        val y = slider.measuredHeight / 2f
        // Down, move and up at one point, so the thumb settles on that value.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        }
    }
}
