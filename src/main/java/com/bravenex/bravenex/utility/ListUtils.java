/*
 * Looks up a post's index in a list by id, and builds the string adapter used for dialog option
 * lists, which styles each row from its text and its position. The two static methods share no
 * state.
 */
package com.bravenex.bravenex.utility;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.models.Post;

import java.util.ArrayList;

public class ListUtils {

    /**
     * Returns the first index whose non-null entry has an id equal to the post's id, using equals,
     * so separate objects for the same post match. Returns -1 when the list is empty, when the
     * post or its id is null, or when nothing matches.
     */
    public static int findPostPositionInList(ArrayList<Post> list, Post post) {
        if (list.size() == 0 || post == null || post.getId() == null)
            return -1;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && list.get(i).getId() != null && list.get(i).getId().equals(post.getId()))
                return i;
        }

        return -1;
    }

    public static ArrayAdapter<String> getArrayAdapter(final Context context, final ArrayList<String> dialogList) {
        return new ArrayAdapter<String>(context, R.layout.simple_list_item) {
            @NonNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row may be a recycled convertView, so every branch below sets both text
                // color and background to clear what the previous row left behind.
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                if (textView.getText().equals(context.getString(R.string.delete)) || textView.getText().equals(context.getString(R.string.delete_avatar)) || textView.getText().equals(context.getString(R.string.delete)) || textView.getText().equals(context.getString(R.string.report)))
                    textView.setTextColor(Color.RED);
                else
                    textView.setTextColor(Color.WHITE);

                // A one-item list gets the first-item background, because position 0 is checked
                // before the last position. With three items, row 1 gets the flat color.
                if (position == 0) {
                    textView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.list_activated_background_first_item, null));
                } else if (position == dialogList.size() - 1) {
                    textView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.list_activated_background_last_item, null));
                } else {
                    textView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.dark_gray_button, null));
                }
                return view;
            }
        };
    }


}
