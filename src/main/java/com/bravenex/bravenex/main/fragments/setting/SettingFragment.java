/*
 * Builds the settings screen: a list of section headers and option rows whose titles and hints
 * come from string resources, drawn by an inner adapter that styles header rows differently. A tap
 * is routed by comparing the tapped row's title text with each option's string. Most options open
 * another fragment through the host MainActivity's showFragment. The invite row sends a share
 * intent, and the exit row shows a confirmation dialog that posts a logout event on the default
 * EventBus. The contacts row first checks READ_CONTACTS, and if it has to ask, the permission
 * callback opens the contacts screen or shows a message. onViewCreated must run before any row is
 * drawn or tapped, since it sets the activity and title fields both paths read.
 */
package com.bravenex.bravenex.main.fragments.setting;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.events.UserLogoutEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.ContactsFragment;
import com.bravenex.bravenex.main.fragments.UsersListFragment;
import com.bravenex.bravenex.main.fragments.setting.email.EnterEmailFragment;
import com.bravenex.bravenex.utility.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class SettingFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Host activity, cast in onViewCreated and used by the click handler and the adapter for
     * showFragment, the dialog and colours; the cast throws ClassCastException if this fragment is
     * hosted by any other activity.
     */
    private MainActivity activity;
    private ListView listview;
    /**
     * Row titles in display order. onItemClick matches on this text rather than on positions, so
     * moving a row keeps its click behaviour, but two options with identical text would both reach
     * the same branch.
     */
    private String[] titleValues;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        // Positions 0, 7 and 11 (account, friend invitation, other) are section headers; the
        // adapter recognises them by text, and onItemClick has no branch for them, so tapping a
        // header does nothing.
        titleValues = new String[]{
                getResources().getString(R.string.account),
                getResources().getString(R.string.change_password),
                getResources().getString(R.string.privacy_setting),
                getResources().getString(R.string.notifications_setting),
                getResources().getString(R.string.account_verification_request),
                getResources().getString(R.string.blocked_users),
                getResources().getString(R.string.loved_styles),
                getResources().getString(R.string.friend_invitation),
                getResources().getString(R.string.invite_friends),
                getResources().getString(R.string.invited_friends),
                getResources().getString(R.string.contacts),
                getResources().getString(R.string.other),
                getResources().getString(R.string.language_selection),
                getResources().getString(R.string.report_app_issue),
                getResources().getString(R.string.contact_us),
                getResources().getString(R.string.business_account),
                getResources().getString(R.string.exit)
        };
        // Must stay the same length and order as titleValues, because the adapter indexes both
        // arrays with one position. Empty entries sit at the section header rows, whose
        // description view is hidden, and at the rows that have no hint.
        String[] descriptionValues = new String[]{
                "",
                getResources().getString(R.string.change_password_hint),
                getResources().getString(R.string.private_or_public_account),
                getResources().getString(R.string.select_notifications_for_push),
                getResources().getString(R.string.account_verification),
                getResources().getString(R.string.list_of_blocked_users),
                "",
                "",
                getResources().getString(R.string.invite_friends_hint),
                "",
                "",
                "",
                getResources().getString(R.string.select_your_preferred_language),
                getResources().getString(R.string.report_app_issue_hint),
                getResources().getString(R.string.send_idea),
                getResources().getString(R.string.request_business_account),
                getResources().getString(R.string.exit_hint)
        };

        listview = view.findViewById(R.id.lv_setting);
        // The adapter looks up a row's description with the same position it uses for the title,
        // which is why the two arrays must line up.
        MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(getContext(), titleValues, descriptionValues);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the list inside is found and wired up
        // afterwards in onViewCreated.
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    /**
     * The arguments bundle is empty, and nothing in this class reads it.
     */
    public static SettingFragment newInstance() {
        Bundle args = new Bundle();
        SettingFragment fragment = new SettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each branch re-reads its string resource and compares with equals, so matching follows the
     * same locale that built titleValues. A title that matches no branch falls through and nothing
     * happens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (titleValues[position].equals(getResources().getString(R.string.change_password))) {
            activity.showFragment(ChangePasswordFragment.newInstance());
        } else if (titleValues[position].equals(getResources().getString(R.string.privacy_setting))) {
            activity.showFragment(ChangePrivacyStateFragment.newInstance());
        } else if (titleValues[position].equals(getResources().getString(R.string.exit))) {
            // Reuses the shared alert_dialog layout, relabelling its buttons as yes and no and
            // setting the exit question as its text.
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.alert_dialog);

            if (dialog.getWindow() != null) {
                // Clears the default window background so only the layout itself is visible around
                // its content.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            Button btnOk = dialog.findViewById(R.id.btn_ok);
            Button btnCancel = dialog.findViewById(R.id.btn_cancel);
            btnOk.setText(activity.getString(R.string.yes));
            btnCancel.setText(activity.getString(R.string.no));
            ((TextView) dialog.findViewById(R.id.txt_text)).setText(activity.getString(R.string.are_you_sure_from_exit));

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The dialog is dismissed before the event is posted; the logout itself is
                    // left to whatever subscriber receives UserLogoutEvent.
                    EventBus.getDefault().post(new UserLogoutEvent(true));
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (titleValues[position].equals(getResources().getString(R.string.notifications_setting))) {
            activity.showFragment(SetNotificationsForPushFragment.newInstance());
        } else if (titleValues[position].equals(getResources().getString(R.string.account_verification_request))) {
            activity.showFragment(AccountVerificationRequestFragment.newInstance());
        } else if (titleValues[position].equals(getResources().getString(R.string.blocked_users))) {
            // Blocked users and invited friends both open UsersListFragment and differ only in the
            // endpoint path passed under the "url" key.
            HashMap<String, String> map = new HashMap<>();
            map.put("url", "api/get-blocked-users");
            activity.showFragment(UsersListFragment.newInstance(map));
        } else if (titleValues[position].equals(getResources().getString(R.string.contact_us))) {
            activity.showFragment(ContactUsFragment.newInstance());
        } else if (titleValues[position].equals(getResources().getString(R.string.business_account))) {
            activity.showFragment(EnterEmailFragment.newInstance());
        } else if (titleValues[position].equals(getResources().getString(R.string.loved_styles))) {
            activity.showFragment(LovedItemsFragment.newInstance());
        } else if (titleValues[position].equals(getResources().getString(R.string.contacts)) && requestPermission()) {
            activity.showFragment(ContactsFragment.newInstance());
        } else if (titleValues[position].equals(getResources().getString(R.string.invite_friends))) {
            // Hands plain text to any app that handles ACTION_SEND: an invitation link ending in
            // the user name stored in preferences under "userName".
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://app.example/invitation/" + MyApplication.getFromPreferences("userName"));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } else if (titleValues[position].equals(getResources().getString(R.string.invited_friends))) {
            HashMap<String, String> map = new HashMap<>();
            map.put("url", "api/invites");
            activity.showFragment(UsersListFragment.newInstance(map));
        } else if (titleValues[position].equals(getResources().getString(R.string.report_app_issue))) {
            activity.showFragment(ReportFragment.newInstance(-1, false));
        } else if (titleValues[position].equals(getResources().getString(R.string.language_selection))) {
            activity.showFragment(LanguageSelectionFragment.newInstance());
        }
    }

    /**
     * Returns true when READ_CONTACTS is already granted. Otherwise it starts the fragment's own
     * permission request with code 441 and returns false, leaving navigation to
     * onRequestPermissionsResult.
     */
    private boolean requestPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 441);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens contacts only for request code 441 with a non-empty result whose first entry is
        // granted. An empty grantResults, which Android can deliver when the request is
        // interrupted, goes to the message branch, as does a denial.
        if (requestCode == 441 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.showFragment(ContactsFragment.newInstance());
        } else {
            Utils.showMessage(activity, getString(R.string.give_me_permission), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Declared as an inner class so getView can reach the fragment's activity field and
     * getResources; rows can therefore be drawn only while the fragment is attached and
     * onViewCreated has run.
     */
    public class MySimpleArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] titleValues;
        private final String[] descriptionValues;

        MySimpleArrayAdapter(Context context, String[] values, String[] descriptionValues) {
            // The -1 layout id is never inflated, because getView is overridden and inflates
            // item_setting itself.
            super(context, -1, values);
            this.context = context;
            this.titleValues = values;
            this.descriptionValues = descriptionValues;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every call inflates a fresh row, so header styling applied to one row cannot carry
            // over to an option row.
            View rowView = inflater.inflate(R.layout.item_setting, parent, false);
            LinearLayout linearLayout = rowView.findViewById(R.id.ll_root);
            TextView txtTitle = rowView.findViewById(R.id.txt_title);
            TextView txtDescription = rowView.findViewById(R.id.txt_description);
            // Section header rows have no description and a distinct style
            if (titleValues[position].equalsIgnoreCase(getResources().getString(R.string.account)) ||
                    titleValues[position].equalsIgnoreCase(activity.getString(R.string.friend_invitation)) ||
                    titleValues[position].equalsIgnoreCase(activity.getString(R.string.other))) {
                txtDescription.setVisibility(View.GONE);
                txtTitle.setTextColor(ContextCompat.getColor(activity, R.color.purple_button));
                txtTitle.setTextSize(16);
                linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_gray_button));
            } else {
                // Option rows show the description again and use the normal size and colours. For
                // example, position 1 (change password) lands here and shows its hint, while
                // positions 0, 7 and 11 take the header branch.
                txtTitle.setTextSize(13);
                txtTitle.setTextColor(ContextCompat.getColor(activity, R.color.white));
                txtDescription.setVisibility(View.VISIBLE);
                linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_gray_main));
            }
            txtTitle.setText(titleValues[position]);
            // Headers get their empty description set too, but that view is gone, so the empty
            // entries never show.
            txtDescription.setText(descriptionValues[position]);
            txtDescription.setTextColor(ContextCompat.getColor(activity, R.color.gray_light));
            return rowView;
        }
    }
}
