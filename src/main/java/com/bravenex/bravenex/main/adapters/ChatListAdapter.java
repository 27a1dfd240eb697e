/*
 * Shows one row per chat in a RecyclerView, backed by the ChatListModel list handed over by a
 * ChatListFragment. The adapter keeps that list by reference and shrinks it in place when a chat
 * is deleted. Each row shows the peer's avatar, name, unread count, last message and its
 * timestamp. A tap opens the conversation in a ChatFragment through the hosting MainActivity. A
 * long press opens a Delete / View profile / Cancel dialog, and its delete path removes the chat
 * through the XMPP singleton first and then from the list.
 */
package com.bravenex.bravenex.main.adapters;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.chat.XMPP;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.ChatFragment;
import com.bravenex.bravenex.main.fragments.ChatListFragment;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.models.ChatListModel;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.utility.CircularTextView;
import com.bravenex.bravenex.utility.ListUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatListViewHolder> {

    private MainActivity context;
    private ChatListFragment fragment;
    /**
     * Shared with the caller, not copied: deletions made here change the caller's list, and
     * changes made elsewhere show up only after a notify call.
     */
    private ArrayList<ChatListModel> chatList;
    /**
     * The fixed US locale keeps the digits and the pattern the same whatever the device language.
     * One instance serves every row, which only holds while binding stays on one thread, since
     * SimpleDateFormat is not thread-safe.
     */
    private SimpleDateFormat dateFormatter;

    public ChatListAdapter(ChatListFragment fragment, ArrayList<ChatListModel> chatList) {
        // The fragment must already be attached to a MainActivity: before attachment getActivity()
        // gives null, and any other host activity makes this cast throw ClassCastException.
        this.context = (MainActivity) fragment.getActivity();
        this.fragment = fragment;
        this.chatList = chatList;
        this.dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    @NonNull
    @Override
    public ChatListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new ChatListViewHolder(inflater.inflate(R.layout.item_chat_list, parent, false));

    }

    @Override
    public void onBindViewHolder(@NonNull ChatListViewHolder holder, int position) {
        ChatListModel chat = chatList.get(position);

        // Only the last row hides its separator. The else branch must reset visibility, because a
        // recycled holder may come from a row that used to be last.
        if (position == chatList.size() - 1) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        // Glide.with(fragment) ties the request to the fragment's lifecycle. Source data is cached
        // on disk, the image is cropped to a circle, and it appears with no transition, while the
        // placeholder shows during the load.
        Glide.with(fragment)
                .load("https://app.example/web/get-avatar?username=" + chat.getUsername())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.avatar)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .circleCrop()
                        .dontAnimate())
                .into(holder.imgAvatar);

        holder.txtUsername.setText(chat.getUsername());

        holder.txtUnreadMessagesCount.setNotificationText(chat.getUnreadMessagesCount());

        holder.txtLastMessage.setText(chat.getLastMessage().getMessage());

        // Each chat must carry a last message with a date, or binding fails on this row; the date
        // is rendered through the shared formatter.
        holder.txtLastMessageDate.setText(dateFormatter.format(chat.getLastMessage().getDate()));

        holder.rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat variable is captured per bind, so a recycled holder's listener always
                // targets the chat it was last bound to.
                context.showFragment(ChatFragment.newInstance(chat.getUsername()));
            }
        });

        holder.rlRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The options are later told apart by their localized text, so the three strings
                // must differ from one another.
                final ArrayList<String> itemList = new ArrayList<>();
                itemList.add(context.getString(R.string.delete));
                itemList.add(context.getString(R.string.view_profile));
                itemList.add(context.getString(R.string.cancel));
                final ArrayAdapter<String> arrayAdapter = ListUtils.getArrayAdapter(context, itemList);
                arrayAdapter.addAll(itemList);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
                builder.setAdapter(arrayAdapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String strName = arrayAdapter.getItem(which);
                                // A null item closes the dialog without doing anything.
                                if (strName == null) {
                                    dialog.dismiss();
                                    return;
                                }
                                if (strName.equals(context.getString(R.string.delete))) {

                                    // The chat is removed from XMPP before the local list, so the
                                    // row disappears only after that call returns.
                                    XMPP.getInstance().removeChat(chat.getUsername());
                                    chatList.remove(chat);
                                    // After the removal the list is one shorter, so a holder that
                                    // showed the last row fails this check. Example: with 3 chats
                                    // and row 2 deleted, the size drops to 2, position 2 is not
                                    // below 2, and a full notifyDataSetChanged runs instead of
                                    // notifyItemRemoved.
                                    if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < chatList.size()) {
                                        notifyItemRemoved(holder.getAdapterPosition());
                                    } else {
                                        notifyDataSetChanged();
                                    }

                                } else if (strName.equals(context.getString(R.string.view_profile))) {
                                    // Opens the profile screen with blank profile data that
                                    // carries only the username.
                                    context.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setUsername(chat.getUsername())));
                                }
                                dialog.dismiss();
                            }
                        });

                final AlertDialog dialog = builder.create();
                //to add custom diviver
                dialog.getListView().setDivider(new ColorDrawable(Color.GRAY)); // set color
                dialog.getListView().setDividerHeight(1); // set height
                //to fix devider
                dialog.getListView().setFooterDividersEnabled(false);
                dialog.getListView().addFooterView(new View(context));
                dialog.show();

                // Returning true consumes the long press, so the row's click listener does not
                // also fire and open the chat.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    /**
     * Looks up the row's views once per inflation, so binding only sets values and listeners.
     */
    class ChatListViewHolder extends RecyclerView.ViewHolder {

        TextView txtUsername;
        TextView txtLastMessage;
        TextView txtLastMessageDate;
        CircularTextView txtUnreadMessagesCount;
        ImageView imgAvatar;
        RelativeLayout rlRoot;
        View separator;

        ChatListViewHolder(@NonNull View itemView) {
            super(itemView);

            imgAvatar = itemView.findViewById(R.id.img_avatar);
            txtUsername = itemView.findViewById(R.id.txt_username);
            txtUnreadMessagesCount = itemView.findViewById(R.id.txt_unread_messages_count);
            txtLastMessage = itemView.findViewById(R.id.txt_last_message);
            txtLastMessageDate = itemView.findViewById(R.id.txt_last_message_date);
            rlRoot = itemView.findViewById(R.id.rl_root);
            separator = itemView.findViewById(R.id.v_separator);
        }
    }
}
