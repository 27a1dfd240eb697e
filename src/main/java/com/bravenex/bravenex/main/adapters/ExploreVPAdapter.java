/*
 * Supplies the five pages of the explore ViewPager and the icon-and-title view for each tab. Each
 * page is a HomeFragment that runs the same search endpoint with a different extra filter, and all
 * pages get the scroll listener handed to the constructor. Saved pager state goes into a stack
 * kept by MainActivity, and only its numeric key travels in the returned Bundle. restoreState
 * looks the state up again by that key before handing it to the base class.
 */
package com.bravenex.bravenex.main.adapters;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.types.PostTypes;
import com.bravenex.bravenex.types.PostsSortBy;

import java.util.HashMap;

public class ExploreVPAdapter extends FragmentStatePagerAdapter {
    private MainActivity context;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Passed unchanged to every page it creates.
     */
    private boolean loadWithDelay = false;

    /**
     * Parallel to stringResId and to the getItem cases, all indexed by tab position 0 to 4.
     * getTabView indexes them with no bounds check.
     */
    private int[] imageResId = {
            R.drawable.explore_tab_music,
            R.drawable.explore_tab_video,
            R.drawable.explore_tab_image,
            R.drawable.explore_tab_podcast,
            R.drawable.explore_tab_top
    };

    private int[] stringResId = {
            R.string.explore_tab_music,
            R.string.explore_tab_video,
            R.string.explore_tab_image,
            R.string.explore_tab_podcast,
            R.string.explore_tab_top
    };

    public ExploreVPAdapter(FragmentManager fragmentManager, MainActivity context, RecyclerView.OnScrollListener customOnScrollListener) {
        super(fragmentManager);
        this.context = context;
        this.scrollListener = customOnScrollListener;
    }

    @Override
    public Fragment getItem(int position) {
        HashMap<String, String> filters = new HashMap<>();

        // Every tab starts from the same empty search term and search-by value against the same
        // endpoint; only the extra key below differs.
        filters.put("search_term", "");
        filters.put("search_by", "");

        filters.put("url", "api/do-search");

        switch (position) {
            case 0:
                filters.put("post_type", String.valueOf(PostTypes.MUSIC));
                return HomeFragment.newInstance(true, false, filters, loadWithDelay, scrollListener);
            case 1:
                filters.put("post_type", String.valueOf(PostTypes.VIDEO));
                return HomeFragment.newInstance(true, false, filters, loadWithDelay, scrollListener);
            case 2:
                filters.put("post_type", String.valueOf(PostTypes.IMAGE));
                return HomeFragment.newInstance(true, false, filters, loadWithDelay, scrollListener);
            case 3:
                // Tab 3 filters by a fixed user id instead of a post type, and tab 4 adds a sort
                // order instead of any type filter.
                filters.put("user_id", String.valueOf(785));
                return HomeFragment.newInstance(true, false, filters, loadWithDelay, scrollListener);
            case 4:
                filters.put("sort_by", PostsSortBy.LISTENS);
                return HomeFragment.newInstance(true, false, filters, loadWithDelay, scrollListener);
        }
        // Positions outside 0 to 4 give null; getCount keeps the pager inside that range.
        return null;
    }


    public View getTabView(int position) {
        @SuppressLint("InflateParams") View customView = LayoutInflater.from(context).inflate(R.layout.custom_explore_tab, null);
        ImageView imgTabIcon = customView.findViewById(R.id.img_tab_icon);
        imgTabIcon.setImageDrawable(ContextCompat.getDrawable(context, imageResId[position]));
        TextView txtTabTitle = customView.findViewById(R.id.txt_tab_title);
        txtTabTitle.setText(context.getString(stringResId[position]));
        return customView;
    }

    /* the saved state is kept in MainActivity's stack; the bundle only carries its key */
    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            // The bundle is cloned before clear(), so the copy stored under the key keeps its
            // contents while the returned bundle is emptied to hold only the key.
            long key = MainActivity.putToStack((Bundle) bundle.clone());
            bundle.clear();
            bundle.putLong("key", key);
        }
        return bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle inState = (Bundle) state;
            // getLong returns 0 when "key" is missing, so a bundle without a key is passed to the
            // base class unchanged.
            if (inState.getLong("key") != 0) {
                state = MainActivity.getFromStack(inState.getLong("key"));
            }
        }
        super.restoreState(state, loader);
    }

    @Override
    public int getCount() {
        // Must stay equal to the length of both arrays and to the number of switch cases in
        // getItem.
        return 5;
    }

    /*
     * this tells the ViewPager to re-display this page/fragment instead of reusing the saved one.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // On every notifyDataSetChanged, each existing page is destroyed and built again through
        // getItem.
        return POSITION_NONE;
    }
}
