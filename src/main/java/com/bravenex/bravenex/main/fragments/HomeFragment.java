/*
 * Shows a scrolling list of posts for four screens: the home feed, a user profile, search results
 * and a single post, chosen by whether profileData, post or isSearchFragment is set. onViewCreated
 * either restores saved state or starts the first load, and loadData and onRefresh lead to
 * loadDataFromServer, which calls APIService and hands the reply to handleResponse on the UI
 * thread. The posts list is passed to the adapter: index 0 holds an empty header Post, and a
 * trailing null stands for the loading or error footer. loadingState decides whether a new request
 * may start. EventBus events from the player and other screens update rows while the fragment is
 * started.
 */
package com.bravenex.bravenex.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.jetradar.multibackstack.BackStackEntry;
import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.events.PostRemovedEvent;
import com.bravenex.bravenex.events.ProfileEditedEvent;
import com.bravenex.bravenex.events.RecyclerViewOnScrollEvent;
import com.bravenex.bravenex.events.RecyclerViewOnScrollStateChangedEvent;
import com.bravenex.bravenex.events.ScrollToPositionEvent;
import com.bravenex.bravenex.events.player.MPDurationsUpdatedEvent;
import com.bravenex.bravenex.events.player.MPItemOrItemStateChangedEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.HomeMLRecyclerAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.DatumSlider;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.models.SuggestionDatum;
import com.bravenex.bravenex.player.MP;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.utility.ListUtils;
import com.bravenex.bravenex.utility.Utils;
import com.peekandpop.shalskar.peekandpop.PeekAndPop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment behind the post lists; the adapter calls loadData through DataLoaderListener, and
 * swipe-to-refresh calls onRefresh.
 */
public class HomeFragment extends Fragment implements APIService.DataLoaderListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onDestroyView for root fragments, one slot each for the profile, search and home
     * kinds, holding the entry to restore that root later.
     */
    public static BackStackEntry searchFragmentInstance, profileFragmentInstance, homeFragmentInstance;
    private HomeMLRecyclerAdapter adapter;
    private ProfileData profileData;
    private Post post;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private MainActivity activity;
    private SwipeRefreshLayout srlPostsList;
    private RecyclerView rvPosts;
    private HashMap<String, String> searchParams = new HashMap<>();
    private HashMap<String, String> tempSearchParams = new HashMap<>();
    /**
     * Index 0 is always a header placeholder, and a null at the end marks the footer row; a list
     * of size 1 therefore means nothing has loaded yet.
     */
    private ArrayList<Post> posts = new ArrayList<>();
    private ArrayList<SuggestionDatum> suggestions = new ArrayList<>();
    private ArrayList<DatumSlider> sliders = new ArrayList<>();
    private Gson gson = new Gson();
    private boolean isSearchFragment = false;
    /**
     * One-shot flag: the first loadData waits SearchFragment.DEFAULT_SEARCH_DELAY before
     * requesting, then the flag is cleared.
     */
    private boolean loadWithDelay = false;
    private boolean isVisibleToUser = false;
    /**
     * Set for search screens that start without restored rows; while it is true and
     * isVisibleToUser is false, loadDataFromServer refuses to request.
     */
    private boolean shouldLoadSearchFragmentData = false;
    private boolean isGridView = false;
    private boolean isRootFragment = false;
    private DataLoadingState loadingState;
    private RecyclerView.OnScrollListener rvPostsOnScrollListener;
    /**
     * Runs when the delayed search message from loadData fires. The list is reset to the header,
     * and loadingState is set back to IDLE because loadData left it at IS_LOADING, which would
     * make loadDataFromServer return early. loadWithDelay is already false, so this second
     * loadData call goes straight to the server with the offset carried in msg.obj.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            posts.clear();
            posts.add(new Post());
            adapter.notifyDataSetChanged();
            loadingState = DataLoadingState.IDLE;
            loadData((Integer) msg.obj);
            return true;
        }
    });

    public boolean isSearchFragment() {
        return isSearchFragment;
    }

    public boolean isGridView() {
        return isGridView;
    }

    /**
     * Swaps the layout manager, then rebinds every row so it is laid out for the new mode.
     */
    public void setGridView(boolean becomeGridView) {
        isGridView = becomeGridView;

        if (isGridView)
            rvPosts.setLayoutManager(gridLayoutManager);
        else
            rvPosts.setLayoutManager(linearLayoutManager);

        adapter.notifyDataSetChanged();
    }

    public boolean isRootFragment() {
        return isRootFragment;
    }

    /**
     * Profile screen; like every factory here it sets fields directly and leaves the arguments
     * bundle empty, so after recreation these values come back only through the state saved in
     * onSaveInstanceState.
     */
    public static HomeFragment newInstance(ProfileData profileData) {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        fragment.profileData = profileData;
        return fragment;
    }

    /**
     * Single-post screen; onViewCreated shows the post directly when its username is filled in,
     * and otherwise fetches it by id.
     */
    public static HomeFragment newInstance(Post post) {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        fragment.post = post;
        return fragment;
    }

    public static HomeFragment newInstance(ProfileData profileData, boolean isRootFragment) {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        fragment.profileData = profileData;
        fragment.isRootFragment = isRootFragment;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the search filters into searchParams so the saved map carries them along with the
        // query.
        searchParams.put("user_id", tempSearchParams.get("user_id"));
        searchParams.put("sort_by", tempSearchParams.get("sort_by"));
        searchParams.put("post_type", tempSearchParams.get("post_type"));

        outState.putParcelableArrayList("posts", posts);
        outState.putParcelableArrayList("suggestions", suggestions);
        outState.putParcelableArrayList("sliders", sliders);
        outState.putSerializable("searchParams", searchParams);
        outState.putParcelable("profileData", profileData);
        outState.putBoolean("isRootFragment", isRootFragment);
        outState.putBoolean("isGridView", isGridView);
        outState.putBoolean("isSearchFragment", isSearchFragment);
        outState.putParcelable("post", post);
        outState.putSerializable("loadingState", loadingState);

        // The full state is stored in the activity's stack under a key, and only that key is left
        // in the system bundle; onViewCreated swaps the key back for the stored bundle.
        long key = MainActivity.putToStack((Bundle) outState.clone());

        // write the key of the stored instance to the original bundle
        outState.clear();
        outState.putLong("key", key);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        //if we stored a bundle in the backstack, use that one
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0) {
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        }

        tempSearchParams = new HashMap<>();
        tempSearchParams.put("search_term", "");

        if (savedInstanceState != null) {
            posts = savedInstanceState.getParcelableArrayList("posts");
            suggestions = savedInstanceState.getParcelableArrayList("suggestions");
            sliders = savedInstanceState.getParcelableArrayList("sliders");
            profileData = savedInstanceState.getParcelable("profileData");
            isRootFragment = savedInstanceState.getBoolean("isRootFragment");
            isGridView = savedInstanceState.getBoolean("isGridView");
            post = savedInstanceState.getParcelable("post");
            isSearchFragment = savedInstanceState.getBoolean("isSearchFragment");
            tempSearchParams = (HashMap) savedInstanceState.getSerializable("searchParams");
            loadingState = (DataLoadingState) savedInstanceState.getSerializable("loadingState");

            // An in-progress load cannot survive recreation, so a trailing footer is dropped and
            // the state reset to IDLE to allow loading to resume. In the error state the footer
            // stays, so the error row is still shown.
            if (loadingState != DataLoadingState.IN_ERROR) {
                if (posts.size() > 0 && posts.get(posts.size() - 1) == null)
                    posts.remove(posts.size() - 1);
                loadingState = DataLoadingState.IDLE;
            }
        } else {
            // Fresh start: only the header row. Profile and search screens open as a grid, the
            // home feed and single post as a list.
            posts.add(new Post());
            isGridView = profileData != null || isSearchFragment;
        }

        activity = ((MainActivity) getActivity());

        EditText etSearchTerm = activity.findViewById(R.id.et_search_term);

        // A restored search screen whose new query differs from the saved one (for example "cats"
        // passed in newInstance against saved "dogs") discards the restored rows and is treated as
        // fresh, so the branch at 278 loads the new query. Otherwise the saved query and filters
        // are adopted.
        if (isSearchFragment && savedInstanceState != null && searchParams.get("search_term") != null && !searchParams.get("search_term").equals(tempSearchParams.get("search_term"))) {
            savedInstanceState = null;
            posts = new ArrayList<>();
            posts.add(new Post());
        } else if (savedInstanceState != null) {
            searchParams.put("search_term", tempSearchParams.get("search_term"));
            searchParams.put("search_by", tempSearchParams.get("search_by"));
            searchParams.put("user_id", tempSearchParams.get("user_id"));
            searchParams.put("post_type", tempSearchParams.get("post_type"));
            searchParams.put("sort_by", tempSearchParams.get("sort_by"));
        }

        // The root search screen always starts with an empty query and clears the search box with
        // the cursor hidden; a non-root search screen shows the cursor.
        if (isSearchFragment && isRootFragment) {
            searchParams.put("search_term", "");
            searchParams.put("search_by", "");
            etSearchTerm.requestFocus();
            etSearchTerm.setCursorVisible(false);
            etSearchTerm.setText("", TextView.BufferType.EDITABLE);

        } else if (isSearchFragment) {
            etSearchTerm.setCursorVisible(true);
        }

        tempSearchParams = searchParams;

        srlPostsList = view.findViewById(R.id.srl_posts_list);
        rvPosts = view.findViewById(R.id.rv_posts);

        PeekAndPop peekAndPop = new PeekAndPop.Builder(activity)
                .peekLayout(R.layout.peek_view)
                .parentViewGroupToDisallowTouchEvents(rvPosts)
                .build();

        adapter = new HomeMLRecyclerAdapter(this, activity, posts, peekAndPop);
        linearLayoutManager = new LinearLayoutManager(activity);
        // Three columns in grid mode; the header at 0, the null footer and any position beyond the
        // list span the full width, and each post takes one cell.
        gridLayoutManager = new GridLayoutManager(activity, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0 || position >= posts.size() || posts.get(position) == null) {
                    return 3;
                }

                return 1;
            }
        });

        rvPosts.setAdapter(adapter);
        if (isGridView)
            rvPosts.setLayoutManager(gridLayoutManager);
        else
            rvPosts.setLayoutManager(linearLayoutManager);

        // A restored list holding more than the header is reused without a network call; only the
        // adapter's view type, profile, sliders or suggestions are set again.
        if (savedInstanceState != null && posts.size() != 1) {
            if (profileData != null) {
                adapter.setCurrentViewType(HomeMLRecyclerAdapter.PROFILE_VIEW_TYPE);
                adapter.setProfileData(profileData);
                activity.setImgOptionsVisibleForUser(profileData);
            }

            if (isSearchFragment && isRootFragment) {
                adapter.setCurrentViewType(HomeMLRecyclerAdapter.SLIDER_VIEW_TYPE);
                adapter.setSliders(sliders);
            } else {
                adapter.setSuggestions(suggestions);
            }
        } else if (profileData != null) {
            loadProfileInfo();
            adapter.setCurrentViewType(HomeMLRecyclerAdapter.PROFILE_VIEW_TYPE);
            adapter.setProfileData(profileData);
        } else if (isSearchFragment) {
            shouldLoadSearchFragmentData = true;

            // The root search screen and tag searches are treated as visible at once, so they load
            // immediately rather than waiting for setUserVisibleHint.
            if (isRootFragment || searchParams.get("search_by").equalsIgnoreCase("tag"))
                isVisibleToUser = true;

            if (isVisibleToUser)
                loadData(0);

        } else if (post == null) {
            loadSuggestion();
            loadDataFromServer(0);
        } else if (!post.getUsername().equalsIgnoreCase("")) {
            posts.add(post);
            loadingState = DataLoadingState.REACHED_END;
        } else {
            // Only an id is known, so the post is fetched through the single-post endpoint.
            loadDataFromServer(0, true);
        }

        srlPostsList.setOnRefreshListener(this);

        // The home root shows the info icon and app logo; non-tag search screens show the search
        // toolbar. onDestroyView undoes both.
        if (isRootFragment && profileData == null && !isSearchFragment) {
            activity.setImgInfoVisible(true);
            activity.setImgAppLogoVisibility(View.VISIBLE);
        } else if (isSearchFragment && !searchParams.get("search_by").equalsIgnoreCase("tag")) {
            activity.showToolbar(R.id.rl_search_toolbar);
        }
        ((SimpleItemAnimator) rvPosts.getItemAnimator()).setSupportsChangeAnimations(false);
        rvPosts.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {

            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Resets the double-tap heart when a row leaves the screen, so a recycled view
                // does not come back showing it.
                ImageView imageView = view.findViewById(R.id.img_double_tap_like_heart);

                if (imageView != null) {
                    imageView.setAlpha(0.0f);
                }

            }
        });

        // Drops any earlier scroll listeners and forwards every scroll and scroll-state change as
        // an EventBus event.
        rvPosts.clearOnScrollListeners();
        rvPosts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                EventBus.getDefault().post(new RecyclerViewOnScrollEvent(recyclerView, dx, dy));
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                EventBus.getDefault().post(new RecyclerViewOnScrollStateChangedEvent(recyclerView, newState));
            }
        });

        // Applies pending sticky events now that the list exists; when no such event is stored,
        // each handler receives null and returns.
        onPostRemovedEvent(EventBus.getDefault().getStickyEvent(PostRemovedEvent.class));
        onProfileEditedEvent(EventBus.getDefault().getStickyEvent(ProfileEditedEvent.class));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isSearchFragment && isRootFragment)
            isVisibleToUser = true;

        this.isVisibleToUser = isVisibleToUser;

        if (this.isVisibleToUser && posts.size() == 1 && shouldLoadSearchFragmentData) {
            loadData(0);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.setImgInfoVisible(false);
        activity.setImgAppLogoVisibility(View.GONE);
        activity.setImgOptionsVisibleForUser(null);
        activity.showToolbar(R.id.rl_normal_toolbar);

        // Root fragments keep a back-stack entry in the static slot that matches their kind,
        // checked in the order profile, then search, then home.
        if (isRootFragment) {
            if (profileData != null)
                profileFragmentInstance = BackStackEntry.create(activity.getSupportFragmentManager(), this);
            else if (isSearchFragment)
                searchFragmentInstance = BackStackEntry.create(activity.getSupportFragmentManager(), this);
            else
                homeFragmentInstance = BackStackEntry.create(activity.getSupportFragmentManager(), this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only between onStart and onStop; sticky events stored meanwhile are
        // delivered again on registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public static HomeFragment newInstance(boolean isRootFragment) {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.isRootFragment = isRootFragment;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Search-screen factory without an external scroll listener.
     */
    public static HomeFragment newInstance(boolean isSearchFragment, boolean isRootFragment, HashMap<String, String> searchParams, boolean loadWithDelay) {
        return newInstance(isSearchFragment, isRootFragment, searchParams, loadWithDelay, null);
    }

    public static HomeFragment newInstance(boolean isSearchFragment, boolean isRootFragment, HashMap<String, String> searchParams, boolean loadWithDelay, RecyclerView.OnScrollListener rvPostsOnScrollListener) {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.isSearchFragment = isSearchFragment;
        fragment.isRootFragment = isRootFragment;
        fragment.searchParams = searchParams;
        fragment.loadWithDelay = loadWithDelay;
        fragment.rvPostsOnScrollListener = rvPostsOnScrollListener;
        fragment.setArguments(args);
        return fragment;
    }

    private void loadSuggestion() {
        // Fetches suggested users for the home feed; the untyped data is serialised back to JSON
        // and parsed as a typed list. A failed status leaves the current suggestions untouched.
        APIService.getInstance().simpleGetRequest("api/get-congenial-users", new HashMap<>(), new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {
                if (basicResponse.getStatus().equalsIgnoreCase("success")) {
                    suggestions = gson.fromJson(gson.toJson(basicResponse.getData()), new TypeToken<List<SuggestionDatum>>() {
                    }.getType());
                    adapter.setSuggestions(suggestions);
                }
            }
        });
    }

    private void loadProfileInfo() {
        // Shows the spinner, which also makes loadDataFromServer skip adding a footer row.
        if (!srlPostsList.isRefreshing())
            srlPostsList.setRefreshing(true);

        HashMap<String, String> params = new HashMap<>();

        // Looks up by id when one is known (positive), otherwise by username.
        if (profileData.getId() > 0)
            params.put("user_id", profileData.getId().toString());
        else
            params.put("username", profileData.getUsername());

        APIService.getInstance().simpleGetRequest("api/get-user-profile-info", params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(BasicResponse basicResponse) {
                if (basicResponse.getStatus().equalsIgnoreCase("success")) {
                    profileData = gson.fromJson(gson.toJson(basicResponse.getData()), new TypeToken<ProfileData>() {
                    }.getType());
                    // Posts may load when the profile is public, when it is private but followed
                    // (follow status "true"), or when it is the current user's own profile.
                    // Example: a private profile of another user with follow status "false" gives
                    // false.
                    profileData.setCanLoadPostsBasedOnPrivacyState(!profileData.getIsPrivate() || profileData.getIsPrivate() && profileData.getFollowStatus().equalsIgnoreCase("true") || profileData.getId().equals(MyApplication.getCurrentUserId()));
                    adapter.setProfileData(profileData);

                    // Posts load only when allowed, the post count (sent as a string) parses above
                    // 0, and neither side has blocked the other. Otherwise the list is reset to
                    // the header alone and the spinner stops.
                    if (profileData.isCanLoadPostsBasedOnPrivacyState() && Integer.parseInt(profileData.getPostsCount()) > 0 && !profileData.getIsBlocked() && !profileData.getIsBlockedByCurrentUser()) {
                        loadData(0);
                    } else {
                        srlPostsList.setRefreshing(false);
                        posts.clear();
                        posts.add(new Post());
                        adapter.notifyDataSetChanged();
                    }

                    activity.setImgOptionsVisibleForUser(profileData);
                } else {
                    Utils.showMessage(activity, basicResponse.getMessage(), Toast.LENGTH_SHORT);
                    srlPostsList.setRefreshing(false);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMPDurationsUpdatedEvent(final MPDurationsUpdatedEvent event) {

        int position = ListUtils.findPostPositionInList(posts, event.getPost());

        View view = linearLayoutManager.findViewByPosition(position);

        if (view != null) {
            SeekBar seekBar = view.findViewById(R.id.seek_bar);
            seekBar.setMax(event.getTotalDuration());
            seekBar.setSecondaryProgress(event.getBufferedDuration());
            seekBar.setProgress(event.getCurrentDuration());
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMPItemOrItemStateChangedEvent(final MPItemOrItemStateChangedEvent event) {

        final int position = ListUtils.findPostPositionInList(posts, event.getPost());

        if (position > -1) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemChanged(position);
                }
            });
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPostRemovedEvent(PostRemovedEvent event) {
        if (event == null || event.getPost() == null)
            return;

        final int position = ListUtils.findPostPositionInList(posts, event.getPost());

        // Delivered on the UI thread, so posts and the adapter change together.
        if (position > -1) {
            posts.remove(position);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemRemoved(position);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScrollToPositionEvent(ScrollToPositionEvent event) {
        if (event == null)
            return;
        final int position = event.getPosition();
        smoothScrollTo(position);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onProfileEditedEvent(ProfileEditedEvent event) {
        if (event == null)
            return;

        if (profileData != null) {
            srlPostsList.setRefreshing(true);
            HomeFragment.this.onRefresh();
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    public RecyclerView getRvPosts() {
        return rvPosts;
    }

    /**
     * Leaves a single-post screen when its post is removed; list screens stay open.
     */
    public void postRemoved() {
        if (post != null)
            activity.onBackPressed();
    }

    public DataLoadingState getLoadingState() {
        return loadingState;
    }

    /**
     * Does nothing until the view and the layout manager for the current mode exist.
     */
    public void smoothScrollTo(final int position) {

        if (adapter != null && rvPosts != null) {

            if ((!isGridView && linearLayoutManager == null) || (isGridView && gridLayoutManager == null))
                return;

            // Smooth-scrolls to one row above the first visible row, or to 0 when the first
            // visible position is 0 or unknown (-1). Example: first visible 5 gives 4.
            if (isGridView)
                rvPosts.smoothScrollToPosition((gridLayoutManager.findFirstVisibleItemPosition() > 0 ? gridLayoutManager.findFirstVisibleItemPosition() : 1) - 1);
            else
                rvPosts.smoothScrollToPosition((linearLayoutManager.findFirstVisibleItemPosition() > 0 ? linearLayoutManager.findFirstVisibleItemPosition() : 1) - 1);

            // After 100 ms it jumps straight to the requested position, so the final place does
            // not depend on how far the smooth scroll got.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rvPosts.scrollToPosition(position);
                }
            }, 100);
        }
    }

    @Override
    public synchronized void loadData(final int position) {

        if (rvPosts == null)
            return;

        // Delayed search path: any pending search message is cancelled, so rapid calls keep only
        // the last one; the list shows the header plus a loading footer; and the request is sent
        // by the handler after the delay.
        if (loadWithDelay) {
            mHandler.removeMessages(SearchFragment.SEARCH_TERM_CHANGED);
            posts.clear();
            posts.add(new Post());
            posts.add(null);
            loadingState = DataLoadingState.IS_LOADING;
            adapter.notifyDataSetChanged();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(SearchFragment.SEARCH_TERM_CHANGED, position), SearchFragment.DEFAULT_SEARCH_DELAY);
            loadWithDelay = false;
        } else {
            // Posted to the view's queue; a single-post request is used whenever a post is set.
            rvPosts.post(new Runnable() {
                @Override
                public void run() {
                    //call loadDataFromServer on the UI thread
                    loadDataFromServer(position, post != null);
                }
            });
        }
    }

    private void loadDataFromServer(int position) {
        loadDataFromServer(position, false);
    }

    private synchronized void loadDataFromServer(final int position, final boolean isSinglePost) {
        // A post that is already shown in full needs no request unless the user is pulling to
        // refresh, which fetches it again.
        if (post != null && !post.getUsername().equalsIgnoreCase("") && !srlPostsList.isRefreshing()) {
            srlPostsList.setRefreshing(false);
            loadingState = DataLoadingState.REACHED_END;
            return;
        }

        // No request while one is in flight, after the end was reached, or while a search screen
        // waits to become visible.
        if (loadingState == DataLoadingState.IS_LOADING || loadingState == DataLoadingState.REACHED_END || !isVisibleToUser && shouldLoadSearchFragmentData) {
            srlPostsList.setRefreshing(false);
            return;
        }

        // Without the refresh spinner, a footer row shows progress: one null is added unless the
        // list already ends in one. From the error state the existing footer is rebound to show
        // loading instead.
        if (!srlPostsList.isRefreshing()) {
            if (loadingState != DataLoadingState.IN_ERROR && posts.get(posts.size() - 1) != null)
                posts.add(null);

            if (loadingState != DataLoadingState.IN_ERROR) {
                adapter.notifyItemInserted(posts.size() - 1);
            } else {
                adapter.notifyItemChanged(posts.size() - 1);
            }
        }

        loadingState = DataLoadingState.IS_LOADING;

        HashMap<String, String> params = new HashMap<>();

        // Search sends the query (empty when missing) plus any filter that is set. The home feed
        // sends the stored user id with home=true, and a profile sends the profile's id.
        if (isSearchFragment) {
            params.put("search_by", searchParams.get("search_by") != null ? searchParams.get("search_by") : "");
            params.put("search_term", searchParams.get("search_term") != null ? searchParams.get("search_term") : "");

            if (tempSearchParams.get("sort_by") != null)
                params.put("sort_by", tempSearchParams.get("sort_by"));

            if (tempSearchParams.get("user_id") != null)
                params.put("user_id", tempSearchParams.get("user_id"));

            if (tempSearchParams.get("post_type") != null)
                params.put("post_type", tempSearchParams.get("post_type"));
        } else if (profileData == null) {
            params.put("home", "true");
            params.put("user_id", MyApplication.getFromPreferences("user_id"));
        } else {
            params.put("user_id", profileData.getId().toString());
        }

        // A single post is requested by id; lists are paged by the start offset.
        if (isSinglePost)
            params.put("post_id", post.getId().toString());
        else
            params.put("start", String.valueOf(position));

        params.put("start_time", String.valueOf(0));

        APIService.getInstance().simpleGetRequest(
                isSearchFragment ? "api/do-search" : (isSinglePost ? "api/get-one-post" : "api/load-more-posts-with-comments"),
                params, new APIService.BasicResponseListener() {
                    @Override
                    public void onResponse(final BasicResponse basicResponse) {
                        // The reply is handled on the UI thread, since handleResponse changes
                        // posts and the adapter.
                        rvPosts.post(new Runnable() {
                            @Override
                            public void run() {
                                handleResponse(basicResponse, position, isSinglePost);
                            }
                        });
                    }
                });
    }

    /**
     * Applies a server reply. The reply counts as a success only when the status is "success" and
     * the activity's player exists; anything else takes the error branch.
     */
    private void handleResponse(BasicResponse basicResponse, int position, boolean isSinglePost) {
        srlPostsList.setRefreshing(false);

        if (basicResponse.getStatus().equalsIgnoreCase("success") && activity.mp != null) {

            // The first page or a single post replaces everything but the header. A later page
            // removes only the footer: with header, 10 posts and footer (12 rows) index 11 goes,
            // leaving 11 rows, and removal is reported at 11.
            if (position == 0 || isSinglePost) {
                posts.clear();
                posts.add(new Post());
                adapter.notifyDataSetChanged();
            } else {
                posts.remove(posts.size() - 1);
                adapter.notifyItemRemoved(posts.size());
            }

            loadingState = DataLoadingState.IDLE;

            if (basicResponse.getData() != null) {

                if (isSinglePost) {
                    post = gson.fromJson(gson.toJson(basicResponse.getData()), new TypeToken<Post>() {
                    }.getType());
                    posts.add(post);
                    adapter.notifyItemInserted(posts.size() - 1);
                    loadingState = DataLoadingState.REACHED_END;
                } else {
                    // New rows are reported as one inserted range. Example: 11 rows plus 5 new
                    // gives 16, a range from 11 of length 5. An empty page sets REACHED_END, so
                    // paging stops.
                    ArrayList<Post> newPosts = gson.fromJson(gson.toJson(basicResponse.getData()), new TypeToken<List<Post>>() {
                    }.getType());
                    posts.addAll(newPosts);
                    adapter.notifyItemRangeInserted(posts.size() - newPosts.size(), newPosts.size());

                    if (newPosts.size() == 0)
                        loadingState = DataLoadingState.REACHED_END;

                    // The first search page also carries the slider ads under "ads" in the
                    // response meta.
                    if (isSearchFragment && position == 0) {
                        LinkedTreeMap<String, Object> meta = (LinkedTreeMap<String, Object>) basicResponse.getMeta();
                        sliders.clear();
                        sliders = gson.fromJson(gson.toJson(meta.get("ads")), new TypeToken<List<DatumSlider>>() {
                        }.getType());

                        adapter.setCurrentViewType(HomeMLRecyclerAdapter.SLIDER_VIEW_TYPE);
                        adapter.setSliders(sliders);
                    } else if (profileData == null && !isSearchFragment) {
                        // Home posts are appended to the player's home playlist, with position ==
                        // 0 passed so a first page is marked as such.
                        activity.mp.append(newPosts, MP.PlaylistTypes.HOME, position == 0);
                    } else if (profileData != null && activity.mp.getProfileListOwnerId().equals(profileData.getId())) {
                        // Profile posts go to the player's profile playlist only when that
                        // playlist belongs to this profile.
                        activity.mp.append(newPosts, MP.PlaylistTypes.PROFILE, position == 0);
                    }
                }
            } else {
                // A success without data counts as the end of the list.
                loadingState = DataLoadingState.REACHED_END;
            }
        } else {
            // The last row is rebound so the footer can show the error state. A swipe refresh of a
            // list added no footer, so one is added.
            loadingState = DataLoadingState.IN_ERROR;
            if (!isSinglePost && posts.get(posts.size() - 1) != null) {
                posts.add(null);
                adapter.notifyItemInserted(posts.size() - 1);
            } else {
                adapter.notifyItemChanged(posts.size() - 1);
            }
            Utils.showMessage(activity, basicResponse.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    public void notifyDataSetChanged() {
        if (adapter == null)
            return;

        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the activity's downloading post and rebinds the row that shows the given post.
     */
    public void reloadPostInAdapter(final Post post) {
        if (adapter == null || activity == null)
            return;

        final int position = ListUtils.findPostPositionInList(posts, post);
        activity.setDownloadingPost(null);
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onRefresh() {
        if (loadingState == DataLoadingState.IS_LOADING)
            return;

        loadingState = DataLoadingState.IDLE;

        if (profileData != null)
            loadProfileInfo();
        else if (isSearchFragment)
            loadDataFromServer(0);
        else if (post == null) {
            loadSuggestion();
            loadDataFromServer(0);
        } else
            loadDataFromServer(0, true);
    }

    public void setRvPostsOnScrollListener(RecyclerView.OnScrollListener rvPostsOnScrollListener) {
    }
}
