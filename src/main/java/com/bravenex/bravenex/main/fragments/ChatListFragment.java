/*
 * Shows one row per stored chat that has messages, ordered by latest activity, and keeps the rows
 * current from event-bus events. onCreateView first fills in missing message dates and missing
 * chat updatedAt values in one Realm transaction. It then sorts chats by updatedAt, newest first,
 * and builds each row from the XMPP unread count and the chat's newest message. The event handlers
 * run on the main thread between onStart and onStop. They edit chatListItems in place and send the
 * matching adapter notification, so the list and the adapter stay in step.
 */
package com.bravenex.bravenex.main.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.chat.MessageModel;
import com.bravenex.bravenex.chat.XMPP;
import com.bravenex.bravenex.events.xmpp.XMPPChatStateEvent;
import com.bravenex.bravenex.events.xmpp.XMPPMessageReceivedEvent;
import com.bravenex.bravenex.events.xmpp.XMPPMessageRemovedEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.ChatListAdapter;
import com.bravenex.bravenex.models.ChatDataBase;
import com.bravenex.bravenex.models.ChatListModel;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatListFragment extends Fragment {
    /**
     * The same list instance is handed to ChatListAdapter, so every change to it must be followed
     * by a matching notify call.
     */
    private ArrayList<ChatListModel> chatListItems = new ArrayList<>();
    private RecyclerView rvChatList;
    private ChatListAdapter adapter;
    private MainActivity activity;
    private TextView txtUsername;
    private TextView txtChatState;

    public static ChatListFragment newInstance() {
        Bundle args = new Bundle();
        ChatListFragment fragment = new ChatListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Runs after onCreateView has set activity; the toolbar label views belong to the activity
     * layout, not to this fragment's view.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        activity.showToolbar(R.id.rl_chat_toolbar);
        txtUsername = activity.findViewById(R.id.txt_username);
        txtChatState = activity.findViewById(R.id.txt_chat_state);
        txtUsername.setText("");
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_list, container, false);
        rvChatList = v.findViewById(R.id.rcChatList);
        activity = (MainActivity) this.getActivity();
        Realm realm = Realm.getDefaultInstance();
        // Only chats holding at least one message get a row.
        RealmResults<ChatDataBase> dataBases = realm.where(ChatDataBase.class).isNotEmpty("messagePool").findAll();
        // The date backfill and updatedAt writes below change managed Realm objects, so they must
        // happen inside this transaction.
        realm.beginTransaction();
        for (ChatDataBase chatDataBase : dataBases) {
            // Messages without a date get the date of the previous message, or a fixed default
            if (chatDataBase.getMessagePool().where().isNull("date").findAll().size() > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, 2018);
                calendar.set(Calendar.MONTH, Calendar.JUNE);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                Date lastDate = calendar.getTime();
                // Messages are walked in stored order: null, D1, null, D2 becomes default, D1, D1,
                // D2.
                for (MessageModel messageModel : chatDataBase.getMessagePool()) {
                    if (messageModel.getDate() == null)
                        messageModel.setDate(lastDate);
                    else
                        lastDate = messageModel.getDate();
                }
            }
            // A chat with no updatedAt takes the date of its last stored message, so the
            // descending sort below can place it.
            if (chatDataBase.getUpdatedAt() == null && chatDataBase.getMessagePool().last() != null)
                chatDataBase.setUpdatedAt(chatDataBase.getMessagePool().last().getDate());
        }
        realm.commitTransaction();
        // Sorting runs after the commit so that the backfilled updatedAt values count.
        dataBases = dataBases.sort("updatedAt", Sort.DESCENDING);
        for (ChatDataBase chatDataBase : dataBases) {
            // The preview is the newest message by date, which may differ from the last stored
            // one.
            chatListItems.add(new ChatListModel(chatDataBase.getUserName(), XMPP.getInstance().getUnreadMessagesCount(chatDataBase.getUserName()), chatDataBase.getMessagePool().sort("date", Sort.ASCENDING).last()));
        }

        adapter = new ChatListAdapter(this, chatListItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvChatList.setAdapter(adapter);
        rvChatList.setLayoutManager(layoutManager);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Triggers a chat state event so the connection label is refreshed as soon as the fragment
        // shows; onStart has already registered this subscriber.
        XMPP.getInstance().callChatStateEvent(null,null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the normal toolbar that onViewCreated swapped out.
        activity.showToolbar(R.id.rl_normal_toolbar);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXMPPChatStateEvent(XMPPChatStateEvent event){
        // While disconnected the label reads "connecting"; once connected it is hidden but keeps
        // its layout space.
        if (!event.isConnected()) {
            txtChatState.setText(activity.getString(R.string.connecting));
            txtChatState.setVisibility(View.VISIBLE);
        }else
            txtChatState.setVisibility(View.INVISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXMPPMessageReceivedEvent(XMPPMessageReceivedEvent event) {
        // The newly received message is taken to be the last stored message of that chat.
        ChatDataBase chatDataBase = Realm.getDefaultInstance().where(ChatDataBase.class).equalTo("userName", event.getUsername()).findFirst();
        MessageModel messageModel = chatDataBase.getMessagePool().last();
        // Usernames match without regard to case. A row at index 3 is moved to 0 and reported as a
        // move 3→0, then row 0 is rebound to show the new preview and the count raised by one.
        for (int i = 0; i < chatListItems.size(); i++) {
            if (chatListItems.get(i).getUsername().equalsIgnoreCase(event.getUsername())) {
                chatListItems.get(i).setLastMessage(messageModel);
                chatListItems.get(i).setUnreadMessagesCount(chatListItems.get(i).getUnreadMessagesCount() + 1);
                ChatListModel model = chatListItems.remove(i);
                chatListItems.add(0, model);
                adapter.notifyItemMoved(i, 0);
                adapter.notifyItemChanged(0);
                return;
            }
        }
        // A chat with no row yet is inserted at the top with one unread message.
        ChatListModel model = new ChatListModel(event.getUsername(), 1, messageModel);
        chatListItems.add(0, model);
        adapter.notifyItemInserted(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXMPPMessageRemovedEvent(XMPPMessageRemovedEvent event) {
        // The search stops at the first row whose username matches; the unread count is read again
        // from XMPP instead of being decremented.
        for (int i = 0; i < chatListItems.size(); i++) {
            try {
                // Any exception while checking row i removes that row. A chat whose last message
                // was removed is gone from Realm (findFirst returns null) and loses its row below.
                ChatDataBase chatDataBase = Realm.getDefaultInstance().where(ChatDataBase.class).equalTo("userName", event.getUsername()).findFirst();
                if (chatListItems.get(i).getUsername().equalsIgnoreCase(event.getUsername())) {
                    chatListItems.get(i).setUnreadMessagesCount(XMPP.getInstance().getUnreadMessagesCount(event.getUsername()));
                    // The newest remaining message by date becomes the row's preview; if none are
                    // left, the row is removed.
                    RealmResults<MessageModel> messageModels = chatDataBase == null ? null : chatDataBase.getMessagePool().sort("date", Sort.ASCENDING);
                    if (messageModels != null && messageModels.size() > 0) {
                        chatListItems.get(i).setLastMessage(messageModels.last());
                        adapter.notifyItemChanged(i);
                    } else {
                        chatListItems.remove(i);
                        adapter.notifyItemRemoved(i);
                    }
                    return;
                }
            } catch (Exception e) {
                chatListItems.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }
}
