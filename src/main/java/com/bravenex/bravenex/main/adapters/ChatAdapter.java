/*
 * Displays chat messages in two bubble styles. View type 0 is used for messages whose status is
 * SENT or WAS_SEEN, and type 1 for everything else, including null entries. Sent bubbles show a
 * tick, or a double tick once seen; received bubbles show the sender's avatar, loaded by Glide
 * from a web endpoint keyed by username. A long press on either bubble opens an options dialog
 * offering Delete for the user's own messages or View profile for others, then Copy text and
 * Cancel. Delete goes through XMPP.getInstance(), View profile opens a HomeFragment in
 * MainActivity, and Copy text writes the message to the clipboard.
 */
package com.bravenex.bravenex.main.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.chat.MessageModel;
import com.bravenex.bravenex.chat.XMPP;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.ChatFragment;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.types.ChatMessageStatus;
import com.bravenex.bravenex.utility.ListUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity context;
    /**
     * The constructor keeps a reference to the caller's list, so changes made there appear after a
     * notify call. Null entries are skipped when binding.
     */
    private ArrayList<MessageModel> messageList;
    /**
     * One formatter serves the whole adapter. Locale.US keeps the digits ASCII whatever the device
     * locale is, and sharing it is fine because binding runs on the main thread.
     */
    private SimpleDateFormat dateFormatter;
    private ChatFragment fragment;
    /**
     * Passed together with the message id to XMPP.deleteMessage when a message is deleted.
     */
    private String username;

    public ChatAdapter(String username, ChatFragment fragment, ArrayList<MessageModel> messageList) {
        this.username = username;
        this.context = (MainActivity) fragment.getActivity();
        this.fragment = fragment;
        this.messageList = messageList;
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // These numbers must match getItemViewType: 0 inflates the sender layout, 1 inflates the
        // receiver layout, and any other value throws IllegalArgumentException.
        switch (viewType) {
            case 0:
                return new SentMessageViewHolder(layoutInflater.inflate(R.layout.item_chat_sender, parent, false));
            case 1:
                return new ReceivedMessageViewHolder(layoutInflater.inflate(R.layout.item_chat_reciver, parent, false));
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final MessageModel message = messageList.get(position);
        // getItemViewType gives null entries type 1, and they get no binding here.
        if (message == null)
            return;

        if (holder instanceof ReceivedMessageViewHolder) {
            ReceivedMessageViewHolder receivedMessageViewHolder = (ReceivedMessageViewHolder) holder;
            receivedMessageViewHolder.txtMessage.setText(message.getMessage());
            // The date is formatted as year-month-day followed by 24-hour time with seconds.
            receivedMessageViewHolder.txtDate.setText(dateFormatter.format(message.getDate()));

            // The avatar URL is a fixed endpoint with the sender's username appended as the query
            // value. The placeholder shows until the image loads, and circleCrop makes it round.
            Glide
                    .with(fragment)
                    .load(String.format("%s%s",
                            "https://app.example/web/get-avatar?username=",
                            message.getUserName()))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.avatar)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .circleCrop()
                            .dontAnimate()
                    )
                    .into(receivedMessageViewHolder.imgAvatar);

            receivedMessageViewHolder.rlRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The position is read when the press happens, because the bound one may be
                    // stale. Returning false marks the long press as not consumed.
                    showMessageOptionsDialog(message, holder.getAdapterPosition());
                    return false;
                }
            });
        }

        else if (holder instanceof SentMessageViewHolder) {
            SentMessageViewHolder sentMessageViewHolder = (SentMessageViewHolder) holder;
            sentMessageViewHolder.txtMessage.setText(message.getMessage());
            sentMessageViewHolder.txtDate.setText(dateFormatter.format(message.getDate()));
            // Only WAS_SEEN gets the double tick; SENT gets the single tick.
            if (message.getType() == ChatMessageStatus.WAS_SEEN)
                sentMessageViewHolder.imgCheckMark
                        .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_double_tick));
            else
                sentMessageViewHolder.imgCheckMark
                        .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tick));

            // This is the same handler as for received bubbles; the dialog decides for each
            // message which options to offer.
            sentMessageViewHolder.rlRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showMessageOptionsDialog(message, holder.getAdapterPosition());
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        MessageModel messageModel = messageList.get(position);

        // SENT and WAS_SEEN give 0, while any other status or a null entry gives 1. For example, a
        // list holding SENT, another status and WAS_SEEN yields types 0, 1 and 0.
        if (messageModel != null && (messageModel.getType() == ChatMessageStatus.SENT || messageModel.getType() == ChatMessageStatus.WAS_SEEN)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    private void showMessageOptionsDialog(final MessageModel message, final int position) {
        // A new dialog is built on each long press. Ownership is judged by status, using the same
        // test as getItemViewType.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);

        ArrayList<String> items = new ArrayList<>();

//      do not allow the user to delete some text that does not belong to him
        if (message.getType() == ChatMessageStatus.SENT || message.getType() == ChatMessageStatus.WAS_SEEN)
            items.add(context.getString(R.string.delete));
        else
            items.add(context.getString(R.string.view_profile));

        items.add(context.getString(R.string.copy_text));

        items.add(context.getString(R.string.cancel));
        final ArrayAdapter<String> arrayAdapter = ListUtils.getArrayAdapter(context, items);
        arrayAdapter.addAll(items);

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {

                // Options are matched by their displayed string rather than by index, so the
                // labels must stay distinct. The position parameter here is the tapped row, and it
                // shadows the message position passed into the method.
                String clickedItemName = arrayAdapter.getItem(position);
                if (clickedItemName.equals(context.getString(R.string.delete))) {
                    // Deletion is requested by message id through XMPP.getInstance(); this adapter
                    // does not remove the row from messageList itself.
                    XMPP.getInstance().deleteMessage(message.getMessageId(), username);
                    dialogInterface.dismiss();
                } else if (clickedItemName.equals(context.getString(R.string.view_profile))) {
                    // Opens the sender's profile from initWithBlankData ProfileData with only the
                    // username set.
                    context.showFragment(HomeFragment
                            .newInstance(
                                    new ProfileData()
                                            .initWithBlankData()
                                            .setUsername(message.getUserName())
                            )
                    );
                } else if (clickedItemName.equalsIgnoreCase(context.getString(R.string.copy_text))) {
                    // The clip is labelled ChatApp and holds only the message text.
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("ChatApp", message.getMessage()));
                }
                // Runs after every choice, so Cancel needs no branch of its own.
                dialogInterface.cancel();
            }
        });

        AlertDialog alert = builder.create();
        // The option rows are separated by gray dividers 1 pixel high, and an empty footer view is
        // added with footer dividers turned off.
        alert.getListView().setDivider(new ColorDrawable(Color.GRAY));
        alert.getListView().setDividerHeight(1);
        alert.getListView().setFooterDividersEnabled(false);
        alert.getListView().addFooterView(new View(context));
        alert.show();
    }

    /**
     * Holds the sender layout's views. The root, ll_root, is a LinearLayout even though the field
     * is named rlRoot.
     */
    class SentMessageViewHolder extends RecyclerView.ViewHolder {

        TextView txtMessage, txtDate;
        LinearLayout rlRoot;
        ImageView imgCheckMark;

        SentMessageViewHolder(View view) {
            super(view);
            imgCheckMark = view.findViewById(R.id.img_check_mark);
            txtDate = view.findViewById(R.id.txt_date);
            txtMessage = view.findViewById(R.id.txt_message);
            rlRoot = view.findViewById(R.id.ll_root);
        }
    }

    /**
     * Holds the receiver layout's views, including the avatar view that onBindViewHolder fills
     * through Glide.
     */
    public class ReceivedMessageViewHolder extends RecyclerView.ViewHolder {

        TextView txtMessage, txtDate;
        ImageView imgAvatar;
        RelativeLayout rlRoot;

        ReceivedMessageViewHolder(View view) {
            super(view);
            rlRoot = view.findViewById(R.id.rl_root);
            imgAvatar = view.findViewById(R.id.img_avatar);
            txtMessage = view.findViewById(R.id.txt_message);
            txtDate = view.findViewById(R.id.txt_date);
        }
    }
}
