/*
 * Runs a chat screen whose single mutable list holds message holders plus two marker strings, one
 * for a typing indicator and one for a limit notice, and which a RecyclerView adapter renders by
 * item type. A tap on send checks the request limit, stores and shows the user's message, appends
 * the typing marker and calls the overridable sendMessage. Its completion swaps the marker for the
 * reply or an error notice. Subclasses supply sendMessage and the settings action. Messages are
 * saved to one DBCache conversation per activity instance, and a rewarded ad is kept loaded so
 * that watching it clears the limit notice.
 */
package com.bravovel.chatixai.chat

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.ViewGroup
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.card.MaterialCardView
import com.bravovel.chatixai.Core
import com.bravovel.chatixai.DBCache
import com.bravovel.chatixai.EventType
import com.bravovel.chatixai.Helper
import com.bravovel.chatixai.R
import com.bravovel.chatixai.chat.data.ChatGPTRole
import com.bravovel.chatixai.chat.data.ChatMessageHolderModel
import com.bravovel.chatixai.chat.data.ChatMessageModel
import com.bravovel.chatixai.subscriptions.SubscriptionsActivity
import java.text.SimpleDateFormat
import java.util.Date

open class ChatBaseActivity : AppCompatActivity() {

    /**
     * The adapter compares list items to these strings with ==, which compares String values in
     * Kotlin, so any item equal to "typing" or "limit" gets the matching view type.
     */
    val TYPING_KEY = "typing"
    val LIMIT_KEY = "limit"
    lateinit var inputTextView: EditText
    lateinit var toolbarTextView: TextView
    /**
     * Set to true just before sendMessage and reset only inside its completion, so taps are
     * ignored until the completion runs.
     */
    var isSendingMessage = false

    private lateinit var toolbarLeftImageView: ImageView
    private lateinit var toolbarRightImageView: ImageView
    private lateinit var sendButton: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MessagesAdapter
    /**
     * This same list instance is handed to the adapter in configureChatView, so changes made here
     * show up after notifyDataSetChanged. Assigning a new list would cut that link.
     */
    protected var dataList = mutableListOf<Any>()
    /**
     * Stays null until the first message is stored, then holds the id of the conversation that
     * call created.
     */
    private var conversationId: String? = null

    private var adContainerView: FrameLayout? = null
    /**
     * Null while no ad is loaded, after a failed load and after an ad is dismissed.
     */
    private var rewardedAd: RewardedAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // hide action bar
        supportActionBar?.hide()

        // load layout
        setContentView(R.layout.activity_chat)

        // Runs after setContentView because it looks up the views and fills every lateinit view
        // field that later code reads.
        configureUI()
        loadRewardedAd()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun configureUI() {
        // nav bar
        configureNavBarItems()

        // chat list
        configureChatView()

        // text input
        configureInputChatBar()
    }

    /**
     * The left icon acts as back, and the right icon shows a settings image and hands its taps to
     * didTapSettingsBarItem.
     */
    private fun configureNavBarItems() {
        toolbarTextView = findViewById<TextView>(R.id.toolbar_text)
        toolbarLeftImageView = findViewById<ImageView>(R.id.toolbar_left_view)
        toolbarLeftImageView.visibility = View.VISIBLE
        toolbarLeftImageView.setOnClickListener {
            onBackPressed()
        }
        toolbarRightImageView = findViewById<ImageView>(R.id.toolbar_right_view)
        toolbarRightImageView.setImageResource(R.drawable.round_settings_24)
        toolbarRightImageView.visibility = View.VISIBLE
        toolbarRightImageView.setOnClickListener {
            didTapSettingsBarItem()
        }
    }

    /**
     * Does nothing by default; subclasses override it to react to the settings icon.
     */
    open fun didTapSettingsBarItem() {

    }

    private fun configureChatView() {
        // configure RV
        recyclerView = findViewById<RecyclerView>(R.id.chat_recycler_view)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        // configure chat adapter
        adapter = MessagesAdapter(this)
        recyclerView.adapter = adapter
        // Passes the list by reference rather than copying it, so the adapter reads the activity's
        // list directly.
        adapter.setDataList(dataList)
        // reload the chat list
        adapter.notifyDataSetChanged()
    }

    private fun configureInputChatBar() {
        inputTextView = findViewById<EditText>(R.id.inputText)
        sendButton = findViewById<ImageView>(R.id.send_button)
        sendButton.setOnClickListener {
            // Drops taps while an earlier request is still waiting for its completion.
            if (isSendingMessage) {
                return@setOnClickListener
            }

            // make sure they did not surpass their limit
            if (!Core.canMakeTextRequest()) {
                // offer the subscriptions if the advanced one is not active
                if (!Core.isAdvancedSubscriptionActive) {
                    // Opens the subscriptions screen on every blocked tap while the advanced
                    // subscription is off. The limit marker below is added only once because of
                    // the contains check.
                    startActivity(Intent(this, SubscriptionsActivity::class.java))
                }

                // show the limit notice in the chat
                if (!dataList.contains(LIMIT_KEY)) {
                    dataList.add(LIMIT_KEY)
                    adapter.notifyDataSetChanged()
                }
                return@setOnClickListener
            }

            // Trims before the empty check, so "  hi " sends "hi", and input made only of
            // whitespace returns with no state changed.
            val input = inputTextView.text.trim().toString()
            // check if the input is empty
            if(input.isEmpty()) {
                return@setOnClickListener
            }
            // Set only after all checks pass, so a blocked or empty tap never locks the button.
            isSendingMessage = true

            val messageHolder = ChatMessageHolderModel(
                Helper.run { "".getRandomString(8) },
                Date(),
                arrayListOf(ChatMessageModel(role= ChatGPTRole.USER, content=input))
            )

            // store it in DB
            addMessageToDB(messageHolder)

            // add it to the list to be displayed as chat
            dataList.add(messageHolder)

            // show typing while we await the response
            dataList.add(TYPING_KEY)

            // reload the chat list
            adapter.notifyDataSetChanged()

            // scroll to bottom
            scrollToBottom()

            // Sends only the first message of the holder. The typing marker is removed in both
            // branches. The input box is cleared only on success, which leaves the text in place
            // so the user can retry after an error.
            sendMessage(messageHolder.messages.first()){ response, error ->
                isSendingMessage = false

                // remove typing from the chat list
                dataList.removeIf { it == TYPING_KEY }

                // A reply counts only if there is no error and the response is non-null. Any other
                // mix takes the error branch.
                if (error == null && response != null) {
                    // remove the message from the input bar
                    inputTextView.setText("")

                    // add the response to our chat list
                    dataList.add(response)

                    // reload the chat list
                    adapter.notifyDataSetChanged()

                    // scroll to bottom
                    scrollToBottom()

                    // record the request so that we track how many messages were sent
                    DBCache.instance.saveRequest(EventType.TEXT)

                    // store response in DB
                    addMessageToDB(response)
                }
                else {
                    // Shadows the null response. This notice uses the SYSTEM role and is only
                    // shown: it is not saved to the DB or counted as a request.
                    val response = ChatMessageHolderModel(
                        Helper.run { "".getRandomString(8) },
                        Date(),
                        arrayListOf(ChatMessageModel(role= ChatGPTRole.SYSTEM,
                            content=getString(R.string.could_not_process_request)))
                    )

                    // add response in our data list
                    dataList.add(response)

                    // reload the chat list
                    adapter.notifyDataSetChanged()

                    // scroll to bottom
                    scrollToBottom()
                }
            }
        }
    }

    /**
     * The default body never calls completion. An override must call it, or isSendingMessage stays
     * true and the typing row stays in the list.
     */
    open fun sendMessage(message: ChatMessageModel, completion: (message: ChatMessageHolderModel?, error: Error?) -> Unit) {
    }

    /**
     * The first call creates a conversation and keeps its id, and later calls append to it. A new
     * activity instance starts with a null id, so it opens a new conversation.
     */
    fun addMessageToDB(messageHolder: ChatMessageHolderModel) {
        if (conversationId == null) {
            conversationId = DBCache.instance.createConversationAndAddMessageToDB(messageHolder)
        }
        else {
            DBCache.instance.addMessageToConversation(conversationId!!, messageHolder)
        }
    }

    /**
     * Loads the ad asynchronously. A failure leaves the field null. On success it installs a
     * dismissal callback that clears the field and loads again, so the next ad is fetched once the
     * current one is closed.
     */
    fun loadRewardedAd() {
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            this, Core.kAdMobRewardedIdentifier, adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAd = null
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    rewardedAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            rewardedAd = null
                            loadRewardedAd()
                        }
                    }
                }
            })
    }

    /**
     * Shows a toast when no ad is loaded. When the user earns the reward, it asks DBCache to
     * delete TEXT requests with a count of 3, removes the limit marker and refreshes the list. The
     * ad reference is cleared only by the dismissal callback.
     */
    private fun showRewardedAd() {
        rewardedAd?.let { ad ->
            ad.show(this) {
                // award in db
                DBCache.instance.deleteRequests(EventType.TEXT, 3)

                // remove limit because they can now send the message
                dataList.removeIf { it == LIMIT_KEY }

                // reload chat
                adapter.notifyDataSetChanged()
            }
        } ?: run {
            Toast.makeText(this, getText(R.string.no_ads_to_show_come_back_later), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Scrolls to the last index, for example position 2 when the list holds 3 items. The empty
     * check avoids scrolling to position -1.
     */
    fun scrollToBottom() {
        if (dataList.isNotEmpty()) {
            // After adding the item, scroll to the bottom
            recyclerView.smoothScrollToPosition(dataList.size - 1)
        }
    }

    // recycler view related
    private inner class MessagesAdapter(var context: Context) :
        RecyclerView.Adapter<MessagesAdapter.ViewHolder>() {
        /**
         * Starts empty and is replaced by the activity's list through setDataList during setup.
         */
        private var dataList: MutableList<Any> = mutableListOf()

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            // Shows only the first message of a holder. The time, formatted as HH:mm:ss (for
            // example 14:05:09 from createdAt), is set only for non-user messages, and the safe
            // call covers a layout without msg_time.
            fun bind(holder: ChatMessageHolderModel, viewType: Int, position: Int) {
                val messageText = itemView.findViewById<TextView>(R.id.msg_text)
                if (holder.messages.isNotEmpty()) {
                    val message = holder.messages.first()
                    messageText.text = message.content

                    // set the time that the message was received
                    if (message.role != ChatGPTRole.USER) {
                        val date = SimpleDateFormat("HH:mm:ss").format(holder.createdAt)
                        val timeLabel = itemView.findViewById<TextView>(R.id.msg_time)
                        timeLabel?.text = date
                    }
                }

                // implement context menu which allows user to copy, share or regenerate the text
                // use itemView as target
                val activity = this@ChatBaseActivity
                val adapter = this@MessagesAdapter
                // Builds the menu on each long press. Copy and Share use the first message's text,
                // or an empty string when there is none. Regenerate appears only for user
                // messages.
                itemView.setOnCreateContextMenuListener { menu, v, menuInfo ->
                    menu.setHeaderTitle(R.string.options)
                    // All three items share id 1 and order 1. Each item is told apart only by the
                    // click listener attached to it.
                    menu.add(Menu.NONE, 1, 1, activity.getString(R.string.copy)).setOnMenuItemClickListener {
                        // copy message to clipboard
                        val clipboard: ClipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip: ClipData = ClipData.newPlainText("text", (holder.messages.firstOrNull()?.content ?: ""))
                        clipboard.setPrimaryClip(clip)
                        return@setOnMenuItemClickListener true
                    }
                    menu.add(Menu.NONE, 1, 1, activity.getString(R.string.share)).setOnMenuItemClickListener {
                        // share message
                        ShareCompat.IntentBuilder(adapter.context)
                            .setChooserTitle(R.string.share)
                            .setType("text/plain")
                            .setText(holder.messages.firstOrNull()?.content ?: "")
                            .startChooser()
                        return@setOnMenuItemClickListener true
                    }
                    if (holder.messages.isNotEmpty()) {
                        val message = holder.messages.first()
                        // show regenerate button if role == USER
                        if (message.role == ChatGPTRole.USER) {
                            menu.add(Menu.NONE, 1, 1, activity.getString(R.string.regenerate)).setOnMenuItemClickListener {
                                // place the message in the input bar so that the user can choose to send again the message
                                activity.inputTextView.setText(message.content)
                                return@setOnMenuItemClickListener true
                            }
                        }
                    }
                    return@setOnCreateContextMenuListener
                }
            }

            fun bindTyping(viewType: Int, position: Int) {
                val lottyTypingView = itemView.findViewById<LottieAnimationView>(R.id.lottyTypingView)
            }

            // With an active advanced subscription it shows the short limit text and hides the
            // subscribe button. Otherwise the layout's own text and visibility are left unchanged.
            @SuppressLint("SetTextI18n")
            fun bindLimit(viewType: Int, position: Int) {
                val limitTextView = itemView.findViewById<TextView>(R.id.limitTextView)
                val adButton = itemView.findViewById<MaterialCardView>(R.id.adButton)
                val subscriptionsButton = itemView.findViewById<MaterialCardView>(R.id.subscriptionsButton)

                // if they have a valid sub, we wont show the subscription
                if (Core.isAdvancedSubscriptionActive) {
                    limitTextView.text = this@ChatBaseActivity.getString(R.string.limit_text_short)
                    subscriptionsButton.visibility = View.GONE
                }

                // Any tap on this button goes through showRewardedAd, which shows a toast if no ad
                // has loaded yet.
                adButton.setOnClickListener { showRewardedAd() }
                subscriptionsButton.setOnClickListener { _view ->
                    this@ChatBaseActivity.startActivity(Intent(context, SubscriptionsActivity::class.java))
                }
            }
        }

        /**
         * Keeps a reference to the given list without copying it.
         */
        fun setDataList(newDataList: MutableList<Any>) {
            dataList = newDataList
        }

        /**
         * Receives the types returned by getItemViewType and maps each one to its own layout. A
         * value outside the four constants throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutResId = when (viewType) {
                TYPE_BOT -> R.layout.chat_bot_view
                TYPE_USER -> R.layout.chat_user_view
                TYPE_TYPING -> R.layout.chat_typing_view
                TYPE_LIMIT -> R.layout.limit_view
                else -> throw IllegalArgumentException("Invalid type")
            }
            val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
            return ViewHolder(view)
        }

        /**
         * A holder with no messages, or a string that matches neither marker, is left unbound and
         * keeps whatever the recycled view last showed.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (val d = dataList[position]) {
                is ChatMessageHolderModel -> {
                    if (d.messages.isNotEmpty()) {
                        if (d.messages.first().role == ChatGPTRole.USER) {
                            holder.bind(d, TYPE_USER, position)
                        }
                        else {
                            holder.bind(d, TYPE_BOT, position)
                        }
                    }
                }
                is String -> {
                    if (d == TYPING_KEY) {
                        holder.bindTyping(TYPE_TYPING, position)
                    }
                    else if (d == LIMIT_KEY) {
                        holder.bindLimit(TYPE_LIMIT, position)
                    }
                }
            }
        }

        /**
         * Uses the same rules as onBindViewHolder. Empty holders, unknown strings and any other
         * item fall back to TYPE_BOT, so onCreateViewHolder only ever gets one of the four
         * constants.
         */
        override fun getItemViewType(position: Int): Int {
            return when(val d = dataList[position]) {
                is ChatMessageHolderModel -> {
                    if (d.messages.isNotEmpty()) {
                        if (d.messages.first().role == ChatGPTRole.USER) {
                            TYPE_USER
                        }
                        else {
                            TYPE_BOT
                        }
                    }
                    else {
                        TYPE_BOT
                    }
                }
                is String -> {
                    if (d == TYPING_KEY) {
                        TYPE_TYPING
                    }
                    else if (d == LIMIT_KEY) {
                        TYPE_LIMIT
                    }
                    else {
                        TYPE_BOT
                    }
                }
                else -> TYPE_BOT
            }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }
    }

    /**
     * These values only need to be distinct. getItemViewType and onCreateViewHolder must use the
     * same set.
     */
    private companion object {
        private const val TYPE_BOT = 1000 // Integer value for the bot item type
        private const val TYPE_USER = 1001
        private const val TYPE_TYPING = 1002
        private const val TYPE_LIMIT = 1003
    }
}
