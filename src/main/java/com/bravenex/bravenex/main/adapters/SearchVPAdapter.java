/*
 * Supplies three search result pages: posts, tags and users. Each page is a fragment built with
 * the current search term, the endpoint "api/do-search" and its own search_by value. setSearchTerm
 * makes every page be rebuilt. Saved pager state is parked in MainActivity's stack, and the saved
 * Bundle keeps only a numeric key.
 */
package com.bravenex.bravenex.main.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.main.fragments.TagListFragment;
import com.bravenex.bravenex.main.fragments.UsersListFragment;

import java.util.HashMap;

public class SearchVPAdapter extends FragmentStatePagerAdapter {

    private String searchTerm;
    /**
     * Passed to each newly built page; setSearchTerm updates it for pages built after that call.
     */
    private boolean loadWithDelay = false;
    private MainActivity context;

    public SearchVPAdapter(FragmentManager fm, MainActivity context, String searchTerm) {
        super(fm);
        this.context = context;
        this.searchTerm = searchTerm;
    }

    /**
     * notifyDataSetChanged, with getItemPosition returning POSITION_NONE, makes the pager drop
     * every page and build it again with the new term.
     */
    public void setSearchTerm(String searchTerm, boolean loadWithDelay){
        this.searchTerm = searchTerm;
        this.loadWithDelay = loadWithDelay;
        notifyDataSetChanged();
    }

    public String getSearchTerm(){
        return searchTerm;
    }

    @Override
    public Fragment getItem(int position) {

        HashMap<String, String> extras = new HashMap<>();
        extras.put("search_term", searchTerm);
        extras.put("url", "api/do-search");

        switch (position) {

            case 0:
                extras.put("search_by", "posts");
                return HomeFragment.newInstance(true, false, extras, loadWithDelay);
            case 1:
                extras.put("search_by", "tags");
                return TagListFragment.newInstance(extras, loadWithDelay);
            case 2:
                extras.put("search_by", "users");
                return UsersListFragment.newInstance(extras, loadWithDelay);
            // Positions above 2 are not requested, because getCount returns 3.
            default:
                return null;
        }

    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        switch (position) {
            case 0:
                return context.getString(R.string.posts);
            case 1:
                return context.getString(R.string.tags);
            case 2:
                return context.getString(R.string.users);
            default:
                return null;
        }

    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public Parcelable saveState() {
        // The full state is cloned into MainActivity's stack, and the returned Bundle holds only
        // the returned key under "key".
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            long key = MainActivity.putToStack((Bundle) bundle.clone());
            bundle.clear();
            bundle.putLong("key", key);
        }
        return bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // getLong returns 0 when "key" is absent, so a Bundle without a stored key goes to the
            // superclass unchanged.
            if (bundle.getLong("key") != 0)
                state = MainActivity.getFromStack(bundle.getLong("key"));
        }
        super.restoreState(state, loader);
    }

}
