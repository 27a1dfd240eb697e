/*
 * Suggests users for an @-mention while the user types. The filter runs off the main thread; when
 * the trimmed text starts with @ and is longer than two characters, it returns a single null
 * placeholder, drawn as a loading row, and posts the text to a handler with a 750 ms delay, first
 * removing any pending message so a burst of typing sends one search. The handler calls the user
 * search API, replaces the user list from the response and notifies the list. A chosen item is
 * handed back as "@username " for insertion.
 */
package com.bravenex.bravenex.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutocompleteFilter extends ArrayAdapter implements Filterable {

    /**
     * Message code for a pending search; removeMessages uses it to drop a search that has not run
     * yet.
     */
    private static final int MESSAGE_TEXT_CHANGED = 100;
    /**
     * Delay in milliseconds before a search is sent; each new filter pass restarts it.
     */
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;
    private Context context;
    /**
     * Current suggestions, read by getCount, getItem and getView and replaced by both the filter
     * results and the API callback; a null entry stands for the loading row.
     */
    private List<User> users;
    private Gson gson=new Gson();
    /**
     * Bound to the looper of the thread that creates the adapter; sends the search for the term
     * carried in the message, which still includes the leading @.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            HashMap<String,String> query=new HashMap<>();
            String term=(String)msg.obj;
            query.put("search_term",term);
            query.put("search_by","users");

            // The result goes to the private publishResults, not to the Filter: missing data, an
            // empty list or a null first item all leave an empty list, so the loading row goes
            // away.
            APIService.getInstance().simpleGetRequest("api/search-in-users", query, new APIService.BasicResponseListener() {
                @Override
                public void onResponse(BasicResponse basicResponse) {
                    ArrayList<User> items;
                    if(basicResponse.getData()!=null){
                        // Round-trips the data through JSON to get a typed User list.
                        items=gson.fromJson(gson.toJson(basicResponse.getData()),new TypeToken<List<User>>(){}.getType());
                        if(items.size()>0 && items.get(0)!=null){
                            users=items;
                        }else {
                            users=new ArrayList<>();
                        }
                    }else {
                        users=new ArrayList<>();
                    }
                    publishResults();
                }
            });
            // Returning true marks the message as handled.
            return true;
        }
    });
    public AutocompleteFilter(@NonNull Context context, int resource, List<User> users) {
        super(context, resource);
        this.context = context;
        this.users = users;
    }
    @Override
    public int getCount(){
        return users.size();
    }
    @Override
    public String getItem(int position) {
        if(users.get(position)==null){
            return  "";
        }else {
            return "@" + users.get(position).getUsername()+" ";
        }

    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    String text=constraint.toString().trim();
                    mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
                    // This runs off the main thread, so a new list is filled here and
                    // publishResults hands it to the adapter on the main thread.
                    List<User> found = new ArrayList<>();
                    // Example: "@ab" has length 3 and schedules a search with the loading row;
                    // "@a" or text without @ gives an empty list and no search.
                    if(text.startsWith("@")&&text.length()>2){
                        found.add(null);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), DEFAULT_AUTOCOMPLETE_DELAY);
                        filterResults.values = found;
                        filterResults.count = found.size();
                    }else {
                        filterResults.values = found;
                        filterResults.count = found.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is replaced only when values were set, which every non-null constraint
                // does.
                if (results != null && results.values != null)
                    users = (List<User>) results.values;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
    /**
     * Refreshes the list after the API response: a nonempty list is redrawn, while an empty or
     * null list is invalidated.
     */
    private void publishResults() {
        if(users!=null && users.size()>0){
            notifyDataSetChanged();
        }
        else {
            notifyDataSetInvalidated();
        }
    }
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        User user = null;
        LayoutInflater inflater= LayoutInflater.from(getContext());
        View view;
        // An out-of-range position is caught and leaves user null, so the loading row is drawn and
        // the adapter invalidated.
        try {
            user=users.get(position);
        }
        catch (Exception ex){
            notifyDataSetInvalidated();
        }
        // The null placeholder from performFiltering lands here and is shown as a loading view on
        // the primary color.
        if(user==null){
            view=inflater.inflate(R.layout.is_loading_view,parent,false);
            view.setBackgroundColor(ContextCompat.getColor(context,R.color.colorPrimary));
            return view;
        }else {
            view = inflater.inflate(R.layout.autocomplete_user_item, parent, false);
            TextView textView = view.findViewById(R.id.txt_username);
            ImageView img_avatar=view.findViewById(R.id.img_avatar);
            textView.setText(user.getUsername());
            // Glide loads the avatar into the row's image with a circular crop.
            Glide.with(context).load(user.getAvatar()).apply(new RequestOptions().circleCrop()).into(img_avatar);
            return view;
        }
    }
}
