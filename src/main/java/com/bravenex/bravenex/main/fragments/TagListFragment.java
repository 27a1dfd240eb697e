/*
 * Shows a paged, pull-to-refresh list of tag results fetched with a GET request described by the
 * parameters map, whose "url" entry is the endpoint. loadData is the entry point. It either posts
 * loadDataFromServer to the list's queue or, once for a fragment created with the delay flag,
 * clears the list and schedules the load through mHandler after
 * SearchFragment.DEFAULT_SEARCH_DELAY. loadDataFromServer shows a null row as a loading
 * placeholder and starts the request, and handleResponse, run on the UI thread, removes or reuses
 * that row and sets loadingState. On save, the state is parked in MainActivity's stack and only
 * its key stays in the bundle.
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
import com.bravenex.bravenex.main.adapters.TagsAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.TagsResult;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.utility.CustomLinearLayoutManager;
import com.bravenex.bravenex.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagListFragment extends Fragment implements APIService.DataLoaderListener {

    private SwipeRefreshLayout srlTags;
    private RecyclerView rvTags;
    private LinearLayoutManager layoutManager;
    private TagsAdapter adapter;
    /**
     * Null until a load or restore sets it. IS_LOADING blocks new requests, REACHED_END stops
     * paging until a refresh, and IN_ERROR marks that the trailing null row is an error row.
     */
    private DataLoadingState loadingState;
    /**
     * A null element at the end is a placeholder row for the adapter (loading or error), never
     * data; every path that appends one first checks that the last element is not already null.
     */
    private ArrayList<TagsResult> tags = new ArrayList<>();
    /**
     * Sent as the request's query parameters. "url" picks the endpoint, "search_term" is compared
     * on restore, and "start" and "start_time" are overwritten on every request.
     */
    private HashMap<String, String> parameters = new HashMap<>();
    private Gson gson = new Gson();
    /**
     * Kept by setUserVisibleHint; while false, loadDataFromServer sends nothing and only stops the
     * refresh spinner.
     */
    private boolean isVisibleToUser = false;
    /**
     * Consumed by the first loadData call that gets past the missing-view check, then reset to
     * false.
     */
    private boolean loadWithDelay = false;

    /**
     * msg.obj is the start offset boxed by loadData. The list is cleared and IDLE replaces the
     * IS_LOADING set by the delayed branch; since loadWithDelay is false by then, loadData posts
     * the real request.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            tags.clear();
            adapter.notifyDataSetChanged();
            loadingState = DataLoadingState.IDLE;
            loadData((Integer) msg.obj);
            return true;
        }
    });

    /**
     * The parameters live in fields rather than the arguments bundle, so after recreation they
     * come back only through onSaveInstanceState.
     */
    public static TagListFragment newInstance(HashMap<String, String> params,
                                               boolean loadWithDelay) {
        Bundle args = new Bundle();

        TagListFragment fragment = new TagListFragment();
        fragment.setArguments(args);
        // The map is kept by reference, so the "start" and "start_time" writes made per request
        // also appear in the caller's map.
        fragment.parameters = params;
        fragment.loadWithDelay = loadWithDelay;
        return fragment;
    }

    public static TagListFragment newInstance(HashMap<String, String> params) {
        Bundle args = new Bundle();

        TagListFragment fragment = new TagListFragment();
        fragment.setArguments(args);
        fragment.parameters = params;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved list may still end with the null placeholder; onViewCreated drops it again
        // unless the saved state was IN_ERROR.
        outState.putParcelableArrayList("tags", tags);
        outState.putSerializable("parameters", parameters);
        outState.putSerializable("loadingState", loadingState);

        // A clone of the full state goes to MainActivity's stack, and the bundle keeps only the
        // returned key; onViewCreated reads the state back with getFromStack.
        long key = MainActivity.putToStack((Bundle)outState.clone());
        outState.clear();
        outState.putLong("key", key);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle currentState = null;

        // getLong returns 0 when "key" is absent, so a zero means the bundle holds the state
        // itself.
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0) {
            currentState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        } else {
            currentState = savedInstanceState;
        }

        HashMap<String, String> savedParams = new HashMap<>();
        savedParams.put("search_term", "");

        if (currentState != null) {
            tags = currentState.getParcelableArrayList("tags");
            savedParams = (HashMap<String, String>) currentState.getSerializable("parameters");
            loadingState = (DataLoadingState) currentState.getSerializable("loadingState");
            // Unless the last load failed, a leftover placeholder is removed and the state reset
            // to IDLE so an interrupted load can run again; an IN_ERROR state keeps its error row.
            if (loadingState != DataLoadingState.IN_ERROR) {
                if (tags.size() > 0 && tags.get(tags.size()-1) == null) {
                    tags.remove(tags.size()-1);
                }
                loadingState = DataLoadingState.IDLE;
            }
        }

        // A fragment created with a different search term discards the restored tags and reloads.
        // Example: saved "cat" and new "dog" give currentState null, an empty list and
        // loadData(0). Otherwise the saved parameters replace the new ones.
        if (currentState != null && parameters.get("search_term") != null
            && !parameters.get("search_term").equals(savedParams.get("search_term"))) {
            currentState = null;
            tags = new ArrayList<>();
        } else if (currentState != null) {
            parameters = savedParams;
        }

        srlTags = view.findViewById(R.id.swipe_refresh);
        rvTags = view.findViewById(R.id.rc_list);

        layoutManager = new CustomLinearLayoutManager(getActivity());
        // The adapter gets this very list instance; the rest of the class changes it in place and
        // only sends notify calls.
        adapter = new TagsAdapter(TagListFragment.this, (MainActivity)getActivity(), tags);
        rvTags.setAdapter(adapter);
        rvTags.setLayoutManager(layoutManager);

        srlTags.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a request is in flight is ignored; that request's handleResponse
                // stops the spinner.
                if (loadingState == DataLoadingState.IS_LOADING) {
                    return;
                }
                // Clears REACHED_END or IN_ERROR so a pull always reloads from offset 0.
                loadingState = DataLoadingState.IDLE;
                loadData(0);
            }
        });

        // Loads on a fresh view, after a changed search term, or when the restored list is empty.
        if (currentState == null || tags.size() == 0) {
            loadData(0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_recycler_view, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // This can run before the view exists; loadData then returns early because rvTags is still
        // null.
        if (isVisibleToUser && tags.size() == 0) {
            loadData(0);
        }
    }

    private synchronized void loadDataFromServer(final int start) {
        // Sends only when not busy, not at the end and visible; otherwise it just stops the
        // refresh spinner.
        if (loadingState != DataLoadingState.IS_LOADING
            && loadingState != DataLoadingState.REACHED_END && isVisibleToUser) {

            // During a swipe refresh the spinner shows progress, so no placeholder is added.
            // Otherwise, with 20 tags and IDLE, a null goes in at index 20 and
            // notifyItemInserted(20) follows; in IN_ERROR the existing error row is rebound to
            // show loading.
            if (!srlTags.isRefreshing()) {
                if ((loadingState != DataLoadingState.IN_ERROR) && (tags.size() == 0 || tags.get(tags.size() - 1) != null)) {
                    tags.add(null);
                }
                if((loadingState != DataLoadingState.IN_ERROR)) {
                    adapter.notifyItemInserted(tags.size() - 1);
                } else {
                    adapter.notifyItemChanged(tags.size() - 1);
                }
            }
            loadingState = DataLoadingState.IS_LOADING;
            // "start" is the paging offset; "start_time" is always sent as 0.
            parameters.put("start", String.valueOf(start));
            parameters.put("start_time", String.valueOf(0));
            APIService.getInstance().simpleGetRequest(parameters.get("url"), parameters,
                    new APIService.BasicResponseListener() {
                        @Override
                        public void onResponse(final BasicResponse basicResponse) {
                            // Posting onto the RecyclerView runs handleResponse on the UI thread,
                            // where the list and adapter are changed, whichever thread delivers
                            // the callback.
                            rvTags.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleResponse(basicResponse, start);
                                }
                            });
                        }
            });
        } else {
            srlTags.setRefreshing(false);
        }
    }

    private synchronized void handleResponse(BasicResponse basicResponse, int start) {
        srlTags.setRefreshing(false);
        if (basicResponse.getStatus().equalsIgnoreCase("success")) {
            // Offset 0 replaces the whole list; otherwise the trailing placeholder is removed.
            // Example: 21 items with null at index 20 become 20, and notifyItemRemoved(20) is
            // sent.
            if (start == 0) {
                tags.clear();
                adapter.notifyDataSetChanged();
            } else {
                tags.remove(tags.size() - 1);
                adapter.notifyItemRemoved(tags.size());
            }
            loadingState = DataLoadingState.IDLE;
            if (basicResponse.getData() != null) {
                // The untyped payload is converted by serializing it to JSON and parsing that back
                // as a list of TagsResult.
                ArrayList<TagsResult> tempTags = 
                        gson.fromJson(gson.toJson(basicResponse.getData()),
                                new TypeToken<List<TagsResult>>(){}.getType());
                tags.addAll(tempTags);
                // Example: 20 tags plus a page of 10 gives 30, and notifyItemRangeInserted(20,
                // 10).
                adapter.notifyItemRangeInserted(tags.size() - tempTags.size(), tempTags.size());
                // An empty page ends paging; later loads are skipped until a swipe refresh resets
                // the state.
                if (tempTags.size() == 0) {
                    loadingState = DataLoadingState.REACHED_END;
                }
            } else {
                loadingState = DataLoadingState.REACHED_END;
            }
        } else {
            // The placeholder is kept and rebound so it can show as the error row; the next load
            // reuses it. A swipe refresh added none, so one is added.
            loadingState = DataLoadingState.IN_ERROR;
            if (tags.size() == 0 || tags.get(tags.size() - 1) != null) {
                tags.add(null);
                adapter.notifyItemInserted(tags.size() - 1);
            } else {
                adapter.notifyItemChanged(tags.size() -1);
            }
            // Shows the server's message briefly to the user.
            Utils.showMessage(getActivity(), basicResponse.getMessage(),Toast.LENGTH_SHORT);
        }
    }

    public DataLoadingState getLoadingState() {
        return loadingState;
    }


    @Override
    public synchronized void loadData(final int start) {
        // Without a view there is no adapter or list to update, so calls made before onViewCreated
        // (such as from setUserVisibleHint) are ignored.
        if (rvTags == null) {
            return;
        }
        if (loadWithDelay) {
            // Any queued delayed load is dropped first, so only this one fires.
            mHandler.removeMessages(SearchFragment.SEARCH_TERM_CHANGED);
            tags.clear();
            // The single null row shows loading during the delay, and IS_LOADING keeps refreshes
            // and loadDataFromServer from sending until the handler fires.
            tags.add(null);
            loadingState = DataLoadingState.IS_LOADING;
            adapter.notifyDataSetChanged();
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(SearchFragment.SEARCH_TERM_CHANGED, start),
                    SearchFragment.DEFAULT_SEARCH_DELAY);
            // Only the first load is delayed; later calls go straight to the server path.
            loadWithDelay = false;
        } else {
            // Posting defers the request to the RecyclerView's message queue, after the current
            // callback returns.
            rvTags.post(new Runnable() {
                @Override
                public void run() {
                    loadDataFromServer(start);
                }
            });
        }
    }
}
