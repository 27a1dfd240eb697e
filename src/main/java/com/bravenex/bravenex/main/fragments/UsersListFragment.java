/*
 * Shows a paged, pull-to-refresh list of users loaded with the same flow as the tag list:
 * loadData, then loadDataFromServer with a null placeholder row, then handleResponse on the UI
 * thread, with state parked in MainActivity's stack on save. Through DataLoadingStateGetter it
 * also exposes loadingState. When the map has no "url", the endpoint defaults to "api/do-search",
 * and only that search endpoint waits for visibility and compares search terms on restore. An
 * immediate loadData(0) clears the rows before posting the request, and the adapter is told when
 * the endpoint is "api/get-blocked-users".
 */
package com.bravenex.bravenex.main.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.UsersAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.User;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.utility.CustomLinearLayoutManager;
import com.bravenex.bravenex.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsersListFragment extends Fragment implements APIService.DataLoaderListener,
                                APIService.DataLoadingStateGetter {

    private SwipeRefreshLayout srlUsers;
    private RecyclerView rvUsers;
    private LinearLayoutManager layoutManager;
    private UsersAdapter adapter;
    /**
     * IS_LOADING blocks new requests, REACHED_END stops paging until a refresh, and IN_ERROR marks
     * the trailing null row as an error row.
     */
    private DataLoadingState loadingState;
    /**
     * A trailing null element is the placeholder row (loading or error), never a user.
     */
    private ArrayList<User> users = new ArrayList<>();
    /**
     * Sent as the request's query parameters; "url" picks the endpoint and defaults to
     * "api/do-search" when missing, and "start" and "start_time" are rewritten per request.
     */
    private HashMap<String, String> parameters = new HashMap<>();
    private Gson gson = new Gson();
    private boolean loadWithDelay = false;
    /**
     * Set by setUserVisibleHint; gates loading only for the search endpoint.
     */
    private boolean isVisibleToUser;

    /**
     * msg.obj is the start offset from loadData; rows are cleared and the state reset from
     * IS_LOADING to IDLE before the now-undelayed loadData posts the request.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            users.clear();
            adapter.notifyDataSetChanged();
            loadingState = DataLoadingState.IDLE;
            loadData((Integer) msg.obj);
            return true;
        }
    });

    public static UsersListFragment newInstance(HashMap<String, String> params,
                                                       boolean loadWithDelay) {
        Bundle args = new Bundle();

        UsersListFragment fragment = new UsersListFragment();
        fragment.setArguments(args);
        fragment.loadWithDelay = loadWithDelay;
        // The map is kept by reference, so per-request writes of "start" and "start_time" reach
        // the caller's map too.
        fragment.parameters = params;
        return fragment;
    }

    public static UsersListFragment newInstance(HashMap<String, String> params) {
        Bundle args = new Bundle();

        UsersListFragment fragment = new UsersListFragment();
        fragment.setArguments(args);
        fragment.parameters = params;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("users", users);
        outState.putSerializable("parameters", parameters);
        outState.putSerializable("loadingState", loadingState);

        // The full state is cloned onto MainActivity's stack, and the bundle keeps only the
        // returned key.
        long key = MainActivity.putToStack((Bundle)outState.clone());
        outState.clear();
        outState.putLong("key", key);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle currentState = null;

        // A zero key (the getLong default) means the bundle holds the state itself.
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0) {
            currentState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        } else {
            currentState = savedInstanceState;
        }

        HashMap<String, String> savedParams = new HashMap<>();
        savedParams.put("search_term", "");

        if (currentState != null) {
            users = currentState.getParcelableArrayList("users");
            loadingState = (DataLoadingState) currentState.getSerializable("loadingState");
            savedParams = (HashMap<String, String>) currentState.getSerializable("parameters");
            // The saved url is copied into the current map before the comparisons below, so a
            // fragment created without one restores its endpoint.
            if (savedParams != null && savedParams.get("url") != null) {
                parameters.put("url", savedParams.get("url"));
            }
            // Unless the last load failed, the leftover placeholder is dropped and the state reset
            // to IDLE; an error row is kept.
            if (loadingState != DataLoadingState.IN_ERROR) {
                if (users.size() > 0 && users.get(users.size() - 1) == null) {
                    users.remove(users.size() - 1);
                }
                loadingState = DataLoadingState.IDLE;
            }
        }

        // For the search endpoint, a changed term discards the restored users. Example: saved
        // "ann", current "bob" give currentState null and a load from 0. When a term is missing or
        // equal, the saved parameters win, and for any other endpoint they always win on restore.
        if (parameters != null && parameters.get("url") != null 
                && parameters.get("url").equals("api/do-search") && savedParams != null) {
            if (currentState != null && savedParams.get("search_term") != null
                    && parameters.get("search_term") != null
                    && !parameters.get("search_term").equals(savedParams.get("search_term"))) {
                currentState = null;
                users = new ArrayList<>();
            } else if (currentState != null) {
                parameters = savedParams;
            }
        } else if (currentState != null) {
            parameters = savedParams;
        }

        srlUsers = view.findViewById(R.id.swipe_refresh);
        rvUsers = view.findViewById(R.id.rc_list);

        layoutManager = new CustomLinearLayoutManager(getActivity());
        // The last argument is true only when the url matches "api/get-blocked-users", ignoring
        // case.
        adapter = new UsersAdapter(this, users, this, this,
                (parameters.get("url") != null
                        && parameters.get("url").equalsIgnoreCase("api/get-blocked-users")));
        rvUsers.setAdapter(adapter);
        rvUsers.setLayoutManager(layoutManager);

        srlUsers.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a request is ignored; that request's handleResponse stops the
                // spinner.
                if (loadingState == DataLoadingState.IS_LOADING) {
                    return;
                }
                // Clears REACHED_END or IN_ERROR so a pull always reloads from offset 0.
                loadingState = DataLoadingState.IDLE;
                loadData(0);
            }
        });

        // Loads on a fresh view, after a changed search term, or when the restored list is empty.
        if (currentState == null || users.size() == 0) {
            loadData(0);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // Loads when the page becomes visible with no rows; before onViewCreated, loadData returns
        // at once because rvUsers is null.
        if (isVisibleToUser && users.size() == 0) {
            loadData(0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_recycler_view, container, false);
    }

    private synchronized void loadDataFromServer(final int start) {
        // The default is set before the guard below, whose equalsIgnoreCase call needs a non-null
        // url.
        if (parameters.get("url") == null) {
            parameters.put("url", "api/do-search");
        }
        // Only search requests wait for the page to be visible; other endpoints load while hidden.
        if (loadingState != DataLoadingState.IS_LOADING && loadingState != DataLoadingState.REACHED_END
                && (isVisibleToUser
                    || !parameters.get("url").equalsIgnoreCase("api/do-search"))) {

            // No placeholder during a swipe refresh; otherwise a null is appended unless one
            // already ends the list, and in IN_ERROR the existing error row is rebound as loading.
            if (!srlUsers.isRefreshing()) {
                if ((loadingState != DataLoadingState.IN_ERROR)
                        && (users.size() == 0 || users.get(users.size() - 1) != null)) {
                    users.add(null);
                }
                if((loadingState != DataLoadingState.IN_ERROR)) {
                    adapter.notifyItemInserted(users.size() - 1);
                } else {
                    adapter.notifyItemChanged(users.size() - 1);
                }
            }
            loadingState = DataLoadingState.IS_LOADING;
            parameters.put("start", String.valueOf(start));
            parameters.put("start_time", String.valueOf(0));
            APIService.getInstance().simpleGetRequest(parameters.get("url"), parameters,
                    new APIService.BasicResponseListener() {
                        @Override
                        public void onResponse(final BasicResponse basicResponse) {
                            // Posting onto the RecyclerView moves handleResponse onto the UI
                            // thread, where the list and adapter are changed.
                            rvUsers.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleResponse(basicResponse, start);
                                }
                            });
                        }
            });
        } else {
            srlUsers.setRefreshing(false);
        }
    }

    private void handleResponse(BasicResponse response, int start) {
        srlUsers.setRefreshing(false);
        if (response.getStatus().equalsIgnoreCase("success")) {
            // Offset 0 replaces all rows; otherwise the trailing placeholder is removed. Example:
            // 31 items with null at 30 become 30, and notifyItemRemoved(30) is sent.
            if (start == 0) {
                users.clear();
                adapter.notifyDataSetChanged();
            } else {
                users.remove(users.size() - 1);
                adapter.notifyItemRemoved(users.size());
            }
            loadingState = DataLoadingState.IDLE;
            if (response.getData() != null) {
                // The untyped payload is converted by serializing it to JSON and parsing that back
                // as a list of User.
                ArrayList<User> tempUsers =
                        gson.fromJson(gson.toJson(response.getData()),
                                new TypeToken<List<User>>(){}.getType());
                // A page counts only when it is non-empty with a non-null first element. Example:
                // [] or [null] adds nothing and sets REACHED_END; 10 users after 30 give
                // notifyItemRangeInserted(30, 10).
                if (tempUsers.size() > 0 && tempUsers.get(0) != null) {
                    users.addAll(tempUsers);
                    adapter.notifyItemRangeInserted(users.size() - tempUsers.size(), tempUsers.size());
                } else {
                    loadingState = DataLoadingState.REACHED_END;

                }
            } else {
                loadingState = DataLoadingState.REACHED_END;
            }
        } else {
            Utils.showMessage(getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
            // The placeholder is kept and rebound as the error row; the next load reuses it. A
            // swipe refresh added none, so one is added.
            loadingState = DataLoadingState.IN_ERROR;
            // The placeholder is kept and rebound as the error row; a swipe refresh added none, so
            // one is appended then.
            if (users.size() == 0 || users.get(users.size() - 1) != null) {
                users.add(null);
                adapter.notifyItemInserted(users.size() - 1);
            } else {
                adapter.notifyItemChanged(users.size() -1);
            }
        }
    }


    @Override
    public DataLoadingState getLoadingState() {
        return loadingState;
    }

    @Override
    public synchronized void loadData(final int start) {
        // Without a view there is no adapter or list to update, so early calls are ignored.
        if (rvUsers == null) {
            return;
        }
        if (loadWithDelay) {
            // Drops any queued delayed load, then shows a single loading row and blocks other
            // loads with IS_LOADING until the handler fires.
            mHandler.removeMessages(SearchFragment.SEARCH_TERM_CHANGED);
            users.clear();
            users.add(null);
            loadingState = DataLoadingState.IS_LOADING;
            adapter.notifyDataSetChanged();
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(SearchFragment.SEARCH_TERM_CHANGED, start),
                    SearchFragment.DEFAULT_SEARCH_DELAY);
            // Only the first load is delayed.
            loadWithDelay = false;
        } else {
            // An immediate load from offset 0 clears the rows and resets the state to IDLE first,
            // so a refresh from REACHED_END or IN_ERROR passes the guard in loadDataFromServer,
            // which then appends a fresh placeholder.
            if (start == 0) {
                users.clear();
                adapter.notifyDataSetChanged();
                loadingState = DataLoadingState.IDLE;
            }
            rvUsers.post(new Runnable() {
                @Override
                public void run() {
                    loadDataFromServer(start);
                }
            });
        }
    }
}
