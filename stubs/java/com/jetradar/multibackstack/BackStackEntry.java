// Stand-in for multibackstack's BackStackEntry: a fragment kept as its class name, saved state and arguments.
package com.jetradar.multibackstack;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class BackStackEntry implements Parcelable {
    public final String fname;
    public final Fragment.SavedState state;
    public final Bundle args;

    public BackStackEntry(String fname, Fragment.SavedState state, Bundle args) {
        this.fname = fname;
        this.state = state;
        this.args = args;
    }

    public static BackStackEntry create(FragmentManager fm, Fragment fragment) {
        return new BackStackEntry(fragment.getClass().getName(), fm.saveFragmentInstanceState(fragment), fragment.getArguments());
    }

    public Fragment toFragment(Context context) {
        Fragment fragment = Fragment.instantiate(context, fname, args);
        fragment.setInitialSavedState(state);
        return fragment;
    }

    private BackStackEntry(Parcel in) {
        fname = in.readString();
        state = in.readParcelable(getClass().getClassLoader());
        args = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fname);
        dest.writeParcelable(state, flags);
        dest.writeBundle(args);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BackStackEntry> CREATOR = new Creator<BackStackEntry>() {
        @Override
        public BackStackEntry createFromParcel(Parcel in) {
            return new BackStackEntry(in);
        }

        @Override
        public BackStackEntry[] newArray(int size) {
            return new BackStackEntry[size];
        }
    };
}
