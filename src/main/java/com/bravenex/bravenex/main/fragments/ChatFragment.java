/*
 * Runs a one-to-one chat screen for the user named in the arguments. When the view is built,
 * stored messages for that user are read from Realm, incoming ones are marked read, a displayed
 * marker is sent for them, and the list is shown sorted by date. A server check then decides
 * whether the input row or a delete/retry button appears. While started, the fragment receives
 * XMPP events through EventBus to append, remove and update messages and to show typing or
 * connection state in the activity's toolbar. Outgoing composing states are throttled by a timer,
 * so typing does not send one per keystroke.
 */
package com.bravenex.bravenex.main.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.internal.LinkedTreeMap;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.chat.MessageModel;
import com.bravenex.bravenex.chat.XMPP;
import com.bravenex.bravenex.events.xmpp.XMPPChatStateEvent;
import com.bravenex.bravenex.events.xmpp.XMPPMessageDisplayedEvent;
import com.bravenex.bravenex.events.xmpp.XMPPMessageReceivedEvent;
import com.bravenex.bravenex.events.xmpp.XMPPMessageRemovedEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.ChatAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.ChatDataBase;
import com.bravenex.bravenex.types.ChatMessageStatus;
import com.bravenex.bravenex.utility.Utils;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smackx.chatstates.ChatState;

public class ChatFragment extends Fragment implements TextWatcher {
    private MainActivity activity;
    private Realm realm;
    private RecyclerView rvMessages;
    private LinearLayoutManager layoutManager;
    private String username;
    private EditText edtMessage;
    private ImageView imgSendMessage;
    private ChatAdapter adapter;
    /**
     * Holds Realm-managed MessageModel objects, so changing their type must happen inside a Realm
     * transaction.
     */
    private ArrayList<MessageModel> messages = new ArrayList<>();
    private TextView txtChatState, txtUsername;
    private RelativeLayout rlCanChat, rlNewMessage;
    private Button btnDeleteChatOrRetry;
    private ProgressBar pbChecking;
    /**
     * A non-null sendComposingStateTimer means a composing state went out recently;
     * receivedComposingStateTimer hides the peer's typing label after a quiet period.
     */
    private Timer sendComposingStateTimer,
            receivedComposingStateTimer;
    /**
     * Countdown of one-second ticks used by sendComposingStateTimer; reset to 3 when that timer
     * stops.
     */
    private int waitTimeForSendComposingState = 3;

    public static ChatFragment newInstance(String username) {
        Bundle args = new Bundle();

        ChatFragment chatFragment = new ChatFragment();
        // username travels in the arguments bundle, so a recreated fragment gets it back.
        args.putString("username", username);
        chatFragment.setArguments(args);
        return chatFragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration lasts only between onStart and onStop, so the Subscribe handlers never run
        // while the fragment is stopped.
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

        XMPP.getInstance().callChatStateEvent(null, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        activity = (MainActivity) getActivity();
        username = getArguments().getString("username");

        rvMessages = view.findViewById(R.id.rv_messages);
        edtMessage = view.findViewById(R.id.edt_message);
        imgSendMessage = view.findViewById(R.id.img_send_message);
        rlCanChat = view.findViewById(R.id.rl_can_chat);
        rlNewMessage = view.findViewById(R.id.rl_new_message);
        btnDeleteChatOrRetry = view.findViewById(R.id.btn_delete_chat_or_retry);
        pbChecking = view.findViewById(R.id.pb_checking);
        // These two labels are looked up in the activity, not in the fragment's view, because they
        // live in the chat toolbar switched on just below.
        txtChatState = activity.findViewById(R.id.txt_chat_state);
        txtUsername = activity.findViewById(R.id.txt_username);

        activity.showToolbar(R.id.rl_chat_toolbar);
        txtUsername.setText(username);

        realm = Realm.getDefaultInstance();

        btnDeleteChatOrRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button's label doubles as its state: checkCanChat sets it to the retry text
                // after a failed check, and to the delete text when chatting is not allowed.
                if (btnDeleteChatOrRetry.getText().toString().equalsIgnoreCase(activity.getString(R.string.retry))) {
                    checkCanChat();
                } else {
                    XMPP.getInstance().removeChat(username);
                    activity.onBackPressed();
                }
            }
        });

        layoutManager = new LinearLayoutManager(activity);

        ChatDataBase dataBase = realm.where(ChatDataBase.class).equalTo("userName", username, Case.INSENSITIVE).findFirst();

        if (dataBase != null) {
            // set all messages that received and not read change to received and not displayed
            realm.beginTransaction();
            RealmList<MessageModel> messageModels = dataBase.getMessagePool();

            // Within one transaction, RECEIVED messages become WAS_READ and missing dates are
            // filled. Then a single displayed marker, carrying the id of the last WAS_READ
            // message, stands for all of them; only if sending it succeeds are they all moved to
            // WAS_SEND_DISPLAYED_MARKER. WAS_READ entries left from an earlier failed send are
            // picked up again here.
            RealmResults<MessageModel> allReceivedAndNotReadMessages = messageModels.where().equalTo("type", ChatMessageStatus.RECEIVED).findAll();

            if (allReceivedAndNotReadMessages.size() > 0) {
                for (MessageModel messageModel : allReceivedAndNotReadMessages) {
                    messageModel.setType(ChatMessageStatus.WAS_READ);
                }
            }

            // messages without a date inherit the previous message's date
            Calendar calendar = Calendar.getInstance();
            calendar.set(2018, Calendar.JUNE, 1);
            Date date = calendar.getTime();

            for (MessageModel messageModel : dataBase.getMessagePool()) {
                if (messageModel.getDate() == null)
                    messageModel.setDate(date);
                else
                    date = messageModel.getDate();
            }

            allReceivedAndNotReadMessages = messageModels.where().equalTo("type", ChatMessageStatus.WAS_READ).findAll();

            if (allReceivedAndNotReadMessages.size() > 0) {
                // check message sent or not?
                if (XMPP.getInstance().sendDisplayedMessage(allReceivedAndNotReadMessages.last().getMessageId(), username)) {
                    for (MessageModel messageModel : allReceivedAndNotReadMessages) {
                        messageModel.setType(ChatMessageStatus.WAS_SEND_DISPLAYED_MARKER);
                    }
                }
            }
            realm.commitTransaction();

            // The list is filled only after the commit and is sorted by date, so the adapter sees
            // the updated states in time order.
            messages.addAll(dataBase.getMessagePool().sort("date"));
        }

        adapter = new ChatAdapter(username, this, messages);

        rvMessages.setAdapter(adapter);
        rvMessages.setLayoutManager(layoutManager);

        // A dimmed send icon (alpha 125 of 255) marks an empty input; onTextChanged switches it to
        // full opacity once non-blank text exists.
        imgSendMessage.setImageAlpha(125);

        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                rvMessages.scrollToPosition(messages.size() - 1);
            }
        }, 5);

        edtMessage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });

        edtMessage.addTextChangedListener(this);

        imgSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        activity.setTabLayoutVisible(false);

        XMPP.getInstance().callChatStateEvent(null, null);

        checkCanChat();

        return view;
    }

    /**
     * Hides the button and shows the spinner while the request runs. On a success status,
     * "canChat" from the response data, which Gson leaves as a LinkedTreeMap, picks between
     * revealing the input row and offering deletion. Any other status shows the server message and
     * offers a retry.
     */
    private void checkCanChat() {
        btnDeleteChatOrRetry.setVisibility(View.GONE);
        pbChecking.setVisibility(View.VISIBLE);

        HashMap<String, String> data = new HashMap<>();

        data.put("username", username);

        APIService.getInstance().simpleGetRequest("api/can-chat", data, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse response) {
                pbChecking.setVisibility(View.GONE);
                btnDeleteChatOrRetry.setVisibility(View.VISIBLE);
                if (response.getStatus().equalsIgnoreCase("success")) {
                    if ((boolean)
                            ((LinkedTreeMap) response.getData()).get("canChat")) {
                        rlCanChat.setVisibility(View.GONE);
                        rlNewMessage.setVisibility(View.VISIBLE);
                    } else {
                        btnDeleteChatOrRetry.setText(activity.getString(R.string.delete_chat));
                    }
                } else {
                    Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                    btnDeleteChatOrRetry.setText(activity.getString(R.string.retry));
                }
            }
        });
    }

    private void sendMessage() {
        if (edtMessage.getText().toString().trim().equals("")) {
            return;
        }

        // The field is cleared only when XMPP reports that the send succeeded, so failed text
        // stays for another try.
        if (XMPP.getInstance().sendMessage(username, edtMessage.getText().toString().trim())) {
            edtMessage.setText("", TextView.BufferType.EDITABLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXMPPMessageReceivedEvent(XMPPMessageReceivedEvent event) {
        // The message is read back from Realm by username and message id, since the event carries
        // only identifiers. It is shown when it belongs to this chat's user or when its sender
        // field is "me"; otherwise the handler returns.
        Realm realm1 = Realm.getDefaultInstance();
        MessageModel message = realm1.where(ChatDataBase.class).equalTo("userName", event.getUsername()).findFirst().getMessagePool()
                .where().equalTo("messageId", event.getMessageId()).findFirst();

        if (!event.getUsername().equalsIgnoreCase(username) &&
                !message.getUserName().equalsIgnoreCase("me")) {
            return;
        }

        messages.add(message);
        adapter.notifyItemInserted(messages.size() - 1);
        layoutManager.scrollToPosition(messages.size() - 1);

        // send displayed
        if (!message.getUserName().equalsIgnoreCase("me")) {
            realm1.beginTransaction();
            if (XMPP.getInstance().sendDisplayedMessage(message.getMessageId(), username))
                message.setType(ChatMessageStatus.WAS_SEND_DISPLAYED_MARKER);
            else
                message.setType(ChatMessageStatus.WAS_READ);
            realm1.commitTransaction();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXMPPChatStateEvent(XMPPChatStateEvent event) {
        // A lost connection takes precedence and shows the connecting text; a composing state from
        // this chat's peer shows the typing text; any other state hides the label while keeping
        // its space in the layout.
        if (!event.isConnected()) {
            txtChatState.setText(activity.getString(R.string.connecting));
            txtChatState.setVisibility(View.VISIBLE);
        } else if (event.getState() != null &&
                event.getFrom() != null &&
                event.getFrom().equalsIgnoreCase(username) &&
                event.getState() == ChatState.composing) {
            txtChatState.setText(activity.getString(R.string.is_typing));
            txtChatState.setVisibility(View.VISIBLE);

            // Each new composing event restarts the 4000 ms timer, so the typing label disappears
            // 4 seconds after the last event. The timer runs off the UI thread, so the label is
            // changed through runOnUiThread, and only if it still shows the typing text, which
            // leaves a connecting notice set meanwhile alone.
            if (receivedComposingStateTimer != null) {
                receivedComposingStateTimer.cancel();
                receivedComposingStateTimer.purge();
            }

            receivedComposingStateTimer = new Timer();
            receivedComposingStateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (txtChatState.getText().toString().equals(activity.getString(R.string.is_typing)))
                                txtChatState.setVisibility(View.INVISIBLE);
                        }
                    });
                    receivedComposingStateTimer = null;
                }
            }, 4000);
        } else {
            txtChatState.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the chat toolbar and hidden tabs set up in onCreateView.
        activity.showToolbar(R.id.rl_normal_toolbar);
        activity.setTabLayoutVisible(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXMPPMessageDisplayedEvent(XMPPMessageDisplayedEvent event) {
        if (!event.getUsername().equalsIgnoreCase(username))
            return;

        // Every type 0 message becomes type 2, in one write transaction. A failure on one message
        // is logged and the loop moves on.
        realm.beginTransaction();
        for (MessageModel message : messages) {
            try {
                if (message.getType() == ChatMessageStatus.SENT)
                    message.setType(ChatMessageStatus.WAS_SEEN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        realm.commitTransaction();

        // A displayed marker may change any number of rows, so the whole list is rebound.
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXMPPMessageRemovedEvent(XMPPMessageRemovedEvent event) {
        if (!event.getUsername().equalsIgnoreCase(username))
            return;

        // Each removal is followed by notifyItemRemoved at the same index, so adapter positions
        // stay in line with the list. If reading or comparing an entry's id throws, for instance
        // on a null id, that entry is removed too.
        for (int i = 0; i < messages.size(); i++) {
            try {
                if (messages.get(i).getMessageId().equalsIgnoreCase(event.getMessageId())) {
                    messages.remove(i);
                    adapter.notifyItemRemoved(i);
                }
            } catch (Exception e) {
                messages.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (edtMessage.getText().toString().trim().equalsIgnoreCase(""))
            imgSendMessage.setImageAlpha(125);
        else
            imgSendMessage.setImageAlpha(255);

        // Newlines are stripped from typed or pasted text and the cursor is put at the end.
        // setText calls this method again, but the cleaned text has no newline, so that second
        // pass stops here.
        if (s.toString().contains("\n")) {
            String clean = s.toString().replace("\n", "");
            edtMessage.setText(clean, TextView.BufferType.EDITABLE);
            edtMessage.setSelection(edtMessage.getText().length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // While the timer exists nothing is sent. It ticks every 1000 ms after a first 1000 ms
        // delay: ticks one to three count waitTimeForSendComposingState down from 3 to 0, and the
        // fourth cancels the timer and resets the count. At most one composing state goes out
        // about every 4 seconds of typing.
        if (sendComposingStateTimer != null)
            return;

        XMPP.getInstance().sendChatState(username, ChatState.composing);

        sendComposingStateTimer = new Timer();

        sendComposingStateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (waitTimeForSendComposingState > 0) {
                    waitTimeForSendComposingState -= 1;
                } else {
                    sendComposingStateTimer.cancel();
                    sendComposingStateTimer.purge();
                    sendComposingStateTimer = null;
                    waitTimeForSendComposingState = 3;
                }
            }
        }, 1000, 1000);
    }
}
