/*
 * Lists up to 100 saved conversations from Realm, newest first, and opens the detail screen for
 * the one that is tapped. onCreate builds the toolbar and the list and gives the adapter the
 * activity's own dataList object. onStart reloads from the database every time the screen becomes
 * visible: it copies Realm conversations, their items and their messages into plain model objects.
 * It then refills that shared list in place and notifies the adapter.
 */
package com.bravovel.chatixai.recents

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravovel.chatixai.ConversationModel
import com.bravovel.chatixai.DBCache
import com.bravovel.chatixai.R
import com.bravovel.chatixai.chat.data.ChatGPTRole
import com.bravovel.chatixai.chat.data.ChatMessageHolderModel
import com.bravovel.chatixai.chat.data.ChatMessageModel
import com.bravovel.chatixai.chat.data.ConversationModelDB
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.ArrayList

class RecentsActivity : AppCompatActivity() {

    private lateinit var toolbarTextView: TextView
    private lateinit var toolbarLeftImageView: ImageView

    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter holds this same list object, so it must be changed in place and never
     * reassigned, or the adapter keeps showing the old list.
     */
    private var dataList: MutableList<ConversationModel> = ArrayList()
    private lateinit var adapter: RecentsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recents)
        configureUI()
    }

    /**
     * Reloading here rather than in onCreate refreshes the list when the user comes back, for
     * example from the detail screen.
     */
    override fun onStart() {
        super.onStart()
        loadFromDB()
    }

    private fun configureUI() {
        configureNavBarItems()
        configureChatView()
    }

    private fun configureNavBarItems() {
        toolbarTextView = findViewById(R.id.toolbar_text)
        toolbarTextView.text = getString(R.string.recents)

        toolbarLeftImageView = findViewById(R.id.toolbar_left_view)
        toolbarLeftImageView.visibility = View.VISIBLE
        toolbarLeftImageView.setOnClickListener { onBackPressed() }
    }

    private fun configureChatView() {
        recyclerView = findViewById(R.id.chat_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = RecentsAdapter(this)
        recyclerView.adapter = adapter

        // The list is still empty at this point and is filled later by loadFromDB through the
        // shared reference.
        adapter.setDataList(dataList)
        adapter.notifyDataSetChanged()
    }

    private fun loadFromDB() {
        val dbCache = DBCache.instance
        // Sorts on the field name taken from the createdAt property reference, caps the result at
        // 100 rows, and copies each result out of Realm into plain models.
        val list = dbCache.realm.where(ConversationModelDB::class.java)
            .sort(ConversationModelDB::createdAt.name, Sort.DESCENDING)
            .limit(100)
            .findAll()
            .toList()
            .map {
                return@map ConversationModel(
                    it.id,
                    it.createdAt,
                    it.items.toList().map {
                        return@map ChatMessageHolderModel(
                            it.id,
                            it.createdAt,
                            it.messages.toList().map {
                                ChatMessageModel(it.roleEnum, it.content)
                            }.toCollection(ArrayList())
                        )
                    }.toCollection(ArrayList())
                )
            }
        // clear followed by addAll keeps the list object the adapter holds, so
        // notifyDataSetChanged is enough to show the new rows.
        dataList.clear()
        dataList.addAll(list)
        adapter.notifyDataSetChanged()
    }

    /**
     * Declared inner so that its row code can call the activity's getString and startActivity.
     */
    private inner class RecentsAdapter constructor(var context: Context): RecyclerView.Adapter<RecentsAdapter.ViewHolder>() {

        /**
         * A separate field from the activity's dataList. setDataList points it at the activity's
         * list.
         */
        private var dataList: List<ConversationModel> = ArrayList()

        fun setDataList(newDataList: List<ConversationModel>) {
            this.dataList = newDataList
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recents_conversations_view, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Every row uses the same layout, so a single constant view type is returned.
         */
        override fun getItemViewType(position: Int): Int {
            return 1000
        }

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            fun bind(conversation: ConversationModel, position: Int) {
                val titleTextView = itemView.findViewById<TextView>(R.id.title)
                val secondLineTextView = itemView.findViewById<TextView>(R.id.secondline)

                val holder = conversation.items.first() ?: return

                // The title comes from the first message of the conversation's first item. If that
                // item has no messages, the title is blank.
                if (holder.messages.isNotEmpty()) {
                    titleTextView.text = holder.messages.first().content
                } else {
                    titleTextView.text = ""
                }

                // Only the time of creation is shown, as a 24-hour clock, and it is formatted in
                // the device's default locale and time zone.
                val date = SimpleDateFormat("HH:mm:ss").format(conversation.createdAt)
                // Counts the items whose first message has the USER role; an item with no
                // messages is not counted.
                val count = conversation.items.filter { it.messages.firstOrNull()?.role == ChatGPTRole.USER }.size
                // For example, a conversation created at 14:05:09 with three items that start with
                // a user message reads "14:05:09 • 3 " followed by the questions string.
                secondLineTextView.text = "$date • $count ${getString(R.string.questions)}"

                itemView.setOnClickListener {
                    val intent = Intent(context, RecentsDetailActivity::class.java)
                    // The detail screen receives only the id, under the "conversationId" key.
                    intent.putExtra("conversationId", conversation.id)
                    startActivity(intent)
                }
            }
        }
    }
}
