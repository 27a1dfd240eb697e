// Stand-in for multibackstack's BackStackActivity: one fragment stack per host (tab) id, plus the order of pushes across hosts.
package com.jetradar.multibackstack;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import java.util.ArrayList;

public abstract class BackStackActivity extends AppCompatActivity {
    private static final String STATE_STACKS = "multibackstack.stacks";
    private static final String STATE_HOSTS = "multibackstack.hosts";

    private SparseArray<ArrayList<BackStackEntry>> stacks = new SparseArray<>();
    /** The host id of every entry still stacked, in the order they were pushed. */
    private ArrayList<Integer> hosts = new ArrayList<>();

    protected void pushFragmentToBackStack(int hostId, Fragment fragment) {
        ArrayList<BackStackEntry> stack = stacks.get(hostId);
        if (stack == null) {
            stack = new ArrayList<>();
            stacks.put(hostId, stack);
        }
        stack.add(BackStackEntry.create(getSupportFragmentManager(), fragment));
        hosts.add(hostId);
    }

    protected Fragment popFragmentFromBackStack(int hostId) {
        ArrayList<BackStackEntry> stack = stacks.get(hostId);
        if (stack == null || stack.isEmpty())
            return null;
        hosts.remove(hosts.lastIndexOf(hostId));
        return stack.remove(stack.size() - 1).toFragment(this);
    }

    /** Pops the entry pushed last, whichever host it belongs to. */
    protected Pair<Integer, Fragment> popFragmentFromBackStack() {
        if (hosts.isEmpty())
            return null;
        int hostId = hosts.get(hosts.size() - 1);
        return Pair.create(hostId, popFragmentFromBackStack(hostId));
    }

    /** Leaves only the first (root) entry in the host's stack. */
    protected void resetBackStackToRoot(int hostId) {
        ArrayList<BackStackEntry> stack = stacks.get(hostId);
        while (stack != null && stack.size() > 1) {
            stack.remove(stack.size() - 1);
            hosts.remove(hosts.lastIndexOf(hostId));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle saved = new Bundle();
        for (int i = 0; i < stacks.size(); i++)
            saved.putParcelableArrayList(String.valueOf(stacks.keyAt(i)), stacks.valueAt(i));
        outState.putBundle(STATE_STACKS, saved);
        outState.putIntegerArrayList(STATE_HOSTS, hosts);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Bundle saved = savedInstanceState.getBundle(STATE_STACKS);
        if (saved == null)
            return;
        saved.setClassLoader(getClassLoader());
        stacks.clear();
        for (String key : saved.keySet())
            stacks.put(Integer.parseInt(key), saved.<BackStackEntry>getParcelableArrayList(key));
        hosts = savedInstanceState.getIntegerArrayList(STATE_HOSTS);
    }
}
