/*
 * Shows a paged, pull-to-refresh list of notifications from the api/get-notifications endpoint,
 * and opens a web link, a profile or a post when an entry's text is clicked. A null entry at the
 * end of the list serves as a footer row while a page loads or after an error. loadingState (IDLE,
 * IS_LOADING, REACHED_END, IN_ERROR) decides whether a new request may start. loadData posts
 * loadDataFromServer to the RecyclerView's queue, and the API callback posts handleResponse back
 * the same way; a response for offset 0 replaces the list, any other offset removes the footer and
 * appends the page. The list and state survive recreation in a bundle parked on MainActivity's
 * stack under a long key.
 */
package com.bravenex.bravenex.main.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jetradar.multibackstack.BackStackEntry;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.events.NotificationTextClickedEvent;
import com.bravenex.bravenex.events.PushNotificationEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.NotificationAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.NotificationDatum;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.types.NotificationsType;
import com.bravenex.bravenex.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationListFragment extends Fragment implements APIService.DataLoaderListener {
    /**
     * Static, so one value is shared by every instance; onDestroyView overwrites it each time a
     * view is torn down.
     */
    public static BackStackEntry instance = null;

    private MainActivity activity;
    private RecyclerView rvNotifications;
    private SwipeRefreshLayout srlNotifications;
    private NotificationAdapter adapter;
    /**
     * Handed to the adapter as is, so every change here needs the matching notify call. May end
     * with a null footer entry.
     */
    private ArrayList<NotificationDatum> notifications = new ArrayList<>();
    /**
     * Starts null; loadDataFromServer only rejects IS_LOADING and REACHED_END, so null behaves
     * like IDLE for the first request.
     */
    private DataLoadingState loadingState;
    private LinearLayoutManager layoutManager;

    private Gson gson = new Gson();

    public NotificationListFragment() {
    }

    public static NotificationListFragment newInstance() {
        Bundle args = new Bundle();
        NotificationListFragment fragment = new NotificationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Everything goes into outState first. A copy is then passed to MainActivity.putToStack,
        // and outState is cut down to the returned key, so only a long travels through the
        // system's saved state.
        outState.putParcelableArrayList("notifications",notifications);
        outState.putSerializable("loadingState",loadingState);

        long bundleStackKey = MainActivity.putToStack((Bundle) outState.clone());
        outState.clear();
        outState.putLong("key",bundleStackKey);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A non-zero key means the real bundle was parked by onSaveInstanceState, so it is swapped
        // in before reading. If the lookup yields null, the fragment loads from scratch as on
        // first creation.
        if (savedInstanceState!=null && savedInstanceState.getLong("key")!=0)
            savedInstanceState=MainActivity.getFromStack(savedInstanceState.getLong("key"));

        if (savedInstanceState!=null){
            notifications = savedInstanceState.getParcelableArrayList("notifications");
            loadingState= (DataLoadingState) savedInstanceState.getSerializable("loadingState");
            // A load that was running when the state was saved leaves a footer and IS_LOADING
            // behind. Both are cleared so the next scroll or refresh can request again. After an
            // error the footer is kept so it can still show the error.
            if (loadingState!=DataLoadingState.IN_ERROR){
                if (notifications.size()>0 && notifications.get(notifications.size()-1)==null) {
                    notifications.remove(notifications.size() - 1);
                }
                loadingState=DataLoadingState.IDLE;
            }
        }

        activity = (MainActivity) getActivity();
        rvNotifications =  view.findViewById(R.id.rv_notifications);
        srlNotifications = view.findViewById(R.id.srl_notifications);

        adapter = new NotificationAdapter(this, notifications);
        layoutManager = new LinearLayoutManager(activity);
        rvNotifications.setLayoutManager(layoutManager);
        rvNotifications.setAdapter(adapter);

        srlNotifications.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a request is in flight is ignored. Otherwise REACHED_END or
                // IN_ERROR is reset to IDLE so loadDataFromServer does not bail out, and loading
                // restarts from offset 0.
                if (loadingState == DataLoadingState.IS_LOADING) return;
                loadingState = DataLoadingState.IDLE;
                loadDataFromServer(0);
            }
        });

        // A restored view already holds its data, so only a fresh view asks for the first page.
        if (savedInstanceState==null) loadData(0);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_notification, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationTextClickedEvent(NotificationTextClickedEvent event){
        // The event's position is checked against the current list, so a click reported for a row
        // that no longer exists does nothing.
        if (event.getPosition()<0 || event.getPosition()>=notifications.size()) return;
        NotificationDatum notificationDatum = notifications.get(event.getPosition());
        // The order of checks picks the target. An ADMIN entry with a URL starting with "http" and
        // a negative post id opens in an external viewer. Otherwise a FOLLOW entry opens the
        // profile from a blank ProfileData carrying only the username. Otherwise a positive post
        // id opens that post from a blank Post carrying only the id. Anything else, such as an
        // ADMIN entry with post id 0, is ignored.
        if (notificationDatum.getEventType()==NotificationsType.ADMIN && notificationDatum.getUrl()!=null &&
                notificationDatum.getUrl().startsWith("http") && notificationDatum.getPostId()<0){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationDatum.getUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        else if (notificationDatum.getEventType()==NotificationsType.FOLLOW){
            activity.showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setUsername(notificationDatum.getUsername())));
        }
        else if (notificationDatum.getPostId()>0){
            activity.showFragment(HomeFragment.newInstance(new Post().initWithBlankData().setId(notificationDatum.getPostId())));
        }
    }

    /**
     * position is the offset sent as "start"; 0 means reload from the top. Returns at once while a
     * request is running or after an empty page, stopping the refresh spinner in both cases.
     */
    private synchronized void loadDataFromServer(final int position){
        if (loadingState == DataLoadingState.IS_LOADING || loadingState == DataLoadingState.REACHED_END) {
            srlNotifications.setRefreshing(false);
            return;
        }

        // A pull-to-refresh shows its own spinner, so the footer is handled only for other loads.
        // Normally a null footer is appended, unless one is already last, and reported as
        // inserted. After an error the footer already exists and is only rebound, so it can switch
        // from the error look to loading.
        if (!srlNotifications.isRefreshing()) {
            if (loadingState!=DataLoadingState.IN_ERROR){
                if (notifications.size() == 0 || notifications.get(notifications.size() - 1) != null)
                    notifications.add(null);
            }
            if (loadingState!=DataLoadingState.IN_ERROR) adapter.notifyItemInserted(notifications.size() - 1);
            else adapter.notifyItemChanged(notifications.size()-1);
        }

        // Set before the request goes out, so further calls return early until handleResponse
        // changes it.
        loadingState = DataLoadingState.IS_LOADING;

        HashMap<String,String> params = new HashMap<>();
        params.put("start", String.valueOf(position));
        params.put("start_time", String.valueOf(0));

        APIService.getInstance().simpleGetRequest("api/get-notifications", params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(final BasicResponse basicResponse) {
                // Posting to the RecyclerView runs handleResponse on its UI thread, whatever
                // thread the listener is called on, so the adapter is only touched there.
                rvNotifications.post(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(basicResponse,position);
                    }
                });
            }
        });
    }

    private void handleResponse(BasicResponse basicResponse, int position) {
        srlNotifications.setRefreshing(false);
        // The status is compared case-insensitively with "success". Success at offset 0 clears the
        // whole list, footer included, posts PushNotificationEvent(true) and cancels every
        // status-bar notification this app is showing.
        if (basicResponse.getStatus().equalsIgnoreCase("success")){
            if (position==0){
                notifications.clear();
                adapter.notifyDataSetChanged();
                EventBus.getDefault().post(new PushNotificationEvent(true));
                ((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            }
            else {
                // The footer added by loadDataFromServer is the last entry. After removing it the
                // list is one shorter, so its old index equals the new size: 21 rows with the
                // footer at 20 become 20, and row 20 is reported removed.
                notifications.remove(notifications.size()-1);
                adapter.notifyItemRemoved(notifications.size());
            }
            loadingState=DataLoadingState.IDLE;
            if (basicResponse.getData()!=null){
                // A round trip through JSON turns whatever object getData holds into a typed
                // NotificationDatum list.
                ArrayList<NotificationDatum> fetchedNotifications = gson.fromJson(gson.toJson(basicResponse.getData()),
                        new TypeToken<List<NotificationDatum>>(){}.getType());

                notifications.addAll(fetchedNotifications);
                // The range starts at the old size: 20 rows plus 10 fetched gives 30, and the
                // insert is reported from 20 for 10 items.
                adapter.notifyItemRangeInserted(notifications.size()-fetchedNotifications.size(),fetchedNotifications.size());

                // An empty page, or no data at all, marks the end, so later loads return early
                // until a pull-to-refresh resets the state.
                if (fetchedNotifications.size() == 0) loadingState = DataLoadingState.REACHED_END;
            }
            else loadingState = DataLoadingState.REACHED_END;

        }
        else {
            // IN_ERROR is not one of the states loadDataFromServer rejects, so the next scroll or
            // refresh retries.
            Utils.showMessage(activity, basicResponse.getMessage(), Toast.LENGTH_SHORT);
            loadingState=DataLoadingState.IN_ERROR;
            // The footer stays in place and is rebound so it can show the error state; a
            // pull-to-refresh added none, so one is added.
            if (notifications.size() == 0 || notifications.get(notifications.size() - 1) != null) {
                notifications.add(null);
                adapter.notifyItemInserted(notifications.size() - 1);
            }
            else adapter.notifyItemChanged(notifications.size()-1);
        }
    }

    /**
     * Does nothing before onViewCreated has set up the views. Starts a smooth scroll to one row
     * above the first visible row; when that is 0 or -1 (nothing visible), the target is row 0.
     * After 100 ms it jumps straight to position; scrollToPosition stops the smooth scroll still
     * running.
     */
    public void smoothScrollTo(final int position){
        if (layoutManager==null || adapter==null || rvNotifications==null) return;
        rvNotifications.smoothScrollToPosition((layoutManager.findFirstVisibleItemPosition()>0? layoutManager.findFirstVisibleItemPosition():1)-1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rvNotifications.scrollToPosition(position);
            }
        },100);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the activity kept since onViewCreated to build the entry from this fragment.
        instance= BackStackEntry.create(activity.getSupportFragmentManager(),this);
    }

    public DataLoadingState getLoadingState() {
        return loadingState;
    }

    @Override
    public void loadData(final int position) {
        rvNotifications.post(new Runnable() {
            @Override
            public void run() {
                loadDataFromServer(position);
            }
        });
    }
}
