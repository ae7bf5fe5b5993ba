/*
 * Shows one stored conversation as a read-only chat. The activity takes a conversation id from its
 * launching intent, finds that conversation in the Realm database held by DBCache, and fills a
 * RecyclerView with the conversation's message holders. The adapter picks a user or bot row layout
 * from the role of each holder's first message, and every row offers copy and share through a
 * long-press context menu. A toolbar delete button asks for confirmation, removes the conversation
 * inside a Realm transaction and then leaves the screen.
 */
package com.bravovel.chatixai.recents

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.bravovel.chatixai.DBCache
import com.bravovel.chatixai.R
import com.bravovel.chatixai.chat.data.ChatGPTRole
import com.bravovel.chatixai.chat.data.ChatMessageHolderModelDB
import com.bravovel.chatixai.chat.data.ChatMessageModelDB
import com.bravovel.chatixai.chat.data.ConversationModelDB
import java.text.SimpleDateFormat

class RecentsDetailActivity : AppCompatActivity() {

    private lateinit var toolbarTextView: TextView
    private lateinit var toolbarLeftImageView: ImageView
    private lateinit var toolbarRightImageView: ImageView

    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: MessagesAdapter

    /**
     * The adapter is handed this exact list instance, because setDataList stores the reference.
     * Later appends in loadFromDB therefore appear once the adapter is notified.
     */
    private var dataList: MutableList<ChatMessageHolderModelDB> = mutableListOf()
    private lateinit var conversationId: String
    /**
     * Stays null when no conversation matches the id, and the delete button then does nothing.
     */
    private var conversation: ConversationModelDB? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recents_detail)

        // Without the extra, the screen closes before any view is set up, so the lateinit fields
        // stay uninitialized on that path.
        val conversationId = this.intent.getStringExtra("conversationId")
        if (conversationId == null) {
            this.onBackPressed()
            return
        }

        this.conversationId = conversationId

        this.configureUI()
        // This has to run after configureUI, because loadFromDB notifies the adapter, and that
        // lateinit field is only assigned in configureChatView.
        this.loadFromDB()
    }

    private fun configureUI() {
        this.configureNavBarItems()
        this.configureChatView()
    }

    private fun configureNavBarItems() {
        this.toolbarTextView = findViewById(R.id.toolbar_text)
        this.toolbarTextView.text = getString(R.string.recents)

        this.toolbarLeftImageView = findViewById(R.id.toolbar_left_view)
        this.toolbarLeftImageView.visibility = View.VISIBLE
        this.toolbarLeftImageView.setOnClickListener {
            this.onBackPressed()
        }

        this.toolbarRightImageView = findViewById(R.id.toolbar_right_view)
        this.toolbarRightImageView.setImageResource(R.drawable.round_delete_24)
        this.toolbarRightImageView.visibility = View.VISIBLE
        this.toolbarRightImageView.setOnClickListener {
            if (this.conversation == null) {
                return@setOnClickListener
            }

            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.delete) + "?")
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    DBCache.instance.realm.executeTransaction {
                        // The !! relies on the null check made when the button was tapped.
                        // deleteFromRealm needs an open write transaction, which
                        // executeTransaction supplies.
                        this.conversation!!.deleteFromRealm()
                    }

                    this.onBackPressed()
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
        }
    }

    private fun configureChatView() {
        this.recyclerView = findViewById(R.id.chat_recycler_view)
        val layoutManager = LinearLayoutManager(this)
        this.recyclerView.layoutManager = layoutManager
        this.adapter = MessagesAdapter(this)
        this.recyclerView.adapter = adapter
        this.adapter.setDataList(this.dataList)
        this.adapter.notifyDataSetChanged()
    }

    private fun loadFromDB() {
        val realm = DBCache.instance.realm
        val query = realm.where(ConversationModelDB::class.java)
        // Matches the "id" field exactly. If several conversations match, only the first is shown.
        val results = query.equalTo("id", this.conversationId).findAll()

        if (results.isEmpty()) {
            return
        }
        conversation = results.first()
        // Appends the first result's holders to the list shared with the adapter.
        this.dataList.addAll(results.first()!!.items)
        this.adapter.notifyDataSetChanged()
    }

    private inner class MessagesAdapter(
        var context: Context
    ) : RecyclerView.Adapter<MessagesAdapter.ViewHolder>() {

        private var dataList: List<ChatMessageHolderModelDB> = ArrayList()

        fun setDataList(newDataList: List<ChatMessageHolderModelDB>) {
            dataList = newDataList
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // viewType comes from getItemViewType, and any value other than the two constants
            // throws.
            val layout = when (viewType) {
                TYPE_BOT -> R.layout.chat_bot_view
                TYPE_USER -> R.layout.chat_user_view
                else -> throw IllegalArgumentException("Invalid type")
            }
            val itemView = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = dataList[position]
            // A holder with no messages is bound as an empty bot row.
            if (item.messages.isNotEmpty()) {
                val role = item.messages.first()!!.roleEnum
                if (role == ChatGPTRole.USER) {
                    holder.bind(item, TYPE_USER, position)
                } else {
                    holder.bind(item, TYPE_BOT, position)
                }
            } else {
                holder.bind(item, TYPE_BOT, position)
            }
        }

        override fun getItemViewType(position: Int): Int {
            val item = dataList[position]
            // For example, a holder whose first message has the USER role gets TYPE_USER (1001).
            // An empty holder, or one starting with any other role, gets TYPE_BOT (1000).
            return if (item.messages.isNotEmpty()
                && item.messages.first()!!.roleEnum == ChatGPTRole.USER
            ) {
                TYPE_USER
            } else {
                TYPE_BOT
            }
        }

        override fun getItemCount(): Int = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(holder: ChatMessageHolderModelDB, viewType: Int, position: Int) {
                val textView = itemView.findViewById<TextView>(R.id.msg_text)

                if (holder.messages.isNotEmpty()) {
                    // Only the first message of each holder is displayed.
                    val msg: ChatMessageModelDB = holder.messages.first()!!

                    textView.text = msg.content

                    if (msg.roleEnum != ChatGPTRole.USER) {
                        // Only non-user rows get a time, formatted from holder.createdAt as
                        // 24-hour hours:minutes:seconds, such as 14:05:09. The ?. below tolerates
                        // a layout without a msg_time view.
                        val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
                        val date = simpleDateFormat.format(holder.createdAt)
                        itemView.findViewById<TextView>(R.id.msg_time)?.text = date
                    }
                } else {
                    // Recycled rows would otherwise keep the previous item's text.
                    textView.text = ""
                }

                val activity = this@RecentsDetailActivity
                val adapter = this@MessagesAdapter
                // The listener is set again on every bind, so the menu actions always read the
                // holder now bound to this row.
                itemView.setOnCreateContextMenuListener { menu, _, _ ->
                    menu.setHeaderTitle(R.string.options)

                    // OPTION 1: COPY
                    menu.add(0, 1, 1, activity.getString(R.string.copy)).setOnMenuItemClickListener {
                        val clipboard = activity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        // Copies the first message's content, or an empty string when the holder
                        // has no messages.
                        clipboard.setPrimaryClip(ClipData.newPlainText("text", holder.messages.firstOrNull()?.content ?: ""))
                        true
                    }

                    // OPTION 2: SHARE
                    menu.add(0, 1, 1, activity.getString(R.string.share)).setOnMenuItemClickListener {
                        // Opens a plain-text share chooser with the same text the copy option
                        // uses.
                        ShareCompat.IntentBuilder(adapter.context)
                            .setChooserTitle(R.string.share)
                            .setType("text/plain")
                            .setText(holder.messages.firstOrNull()?.content ?: "")
                            .startChooser()
                        true
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * The two values only need to differ from each other. getItemViewType returns them, and
         * onCreateViewHolder maps each one to its row layout.
         */
        private const val TYPE_BOT = 1000
        private const val TYPE_USER = 1001
    }
}
