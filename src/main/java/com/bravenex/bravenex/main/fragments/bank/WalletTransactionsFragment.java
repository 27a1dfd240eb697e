/*
 * Shows the wallet transactions as a paged list that grows from the bottom and reloads on
 * pull-to-refresh. loadData posts to the RecyclerView's queue and then calls loadDataFromServer,
 * which requests a page starting at the given offset. While a page loads, a trailing null item
 * serves as the footer. handleResponse replaces the list for offset 0, or removes the footer and
 * appends the page. loadingState (IDLE, IS_LOADING, REACHED_END, IN_ERROR) gates new requests.
 * Saved state is kept in MainActivity's stack under a key, as in the success screen.
 */
package com.bravenex.bravenex.main.fragments.bank;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.WalletTransactionsAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.WalletTransaction;
import com.bravenex.bravenex.types.DataLoadingState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WalletTransactionsFragment extends Fragment implements APIService.DataLoaderListener {

    private MainActivity activity;
    private WalletTransactionsAdapter adapter;
    private Gson gson = new Gson();
    /**
     * May end with a null entry that stands for the loading or error footer. It is the same
     * instance the adapter renders.
     */
    private ArrayList<WalletTransaction> transactions = new ArrayList<>();
    private SwipeRefreshLayout srlTransactions;
    private RecyclerView rvWalletTransactions;
    private LinearLayoutManager layoutManager;
    /**
     * Null on a fresh start until loadDataFromServer sets it.
     */
    private DataLoadingState loadingState;

    public static WalletTransactionsFragment newInstance() {

        Bundle args = new Bundle();

        WalletTransactionsFragment fragment = new WalletTransactionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("transactions", transactions);
        outState.putSerializable("loadingState", loadingState);

        // Keep the state in the activity's stack and save only its key
        long key = MainActivity.putToStack((Bundle) outState.clone());
        outState.clear();
        outState.putLong("key", key);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // A key of 0 is what getLong returns when nothing was stored, so it means there is no
        // stack entry.
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0) {
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        }

        activity = (MainActivity) getActivity();

        if (savedInstanceState != null) {
            transactions = savedInstanceState.getParcelableArrayList("transactions");
            loadingState = (DataLoadingState) savedInstanceState.getSerializable("loadingState");

            // An error state is kept along with its footer, so the error stays visible. Any other
            // saved state drops a trailing null footer and resets to IDLE, so an interrupted load
            // does not leave the list stuck in IS_LOADING.
            if (loadingState != DataLoadingState.IN_ERROR) {
                if (transactions.size() > 0 && transactions.get(transactions.size() - 1) == null) {
                    transactions.remove(transactions.size() - 1);
                }
                loadingState = DataLoadingState.IDLE;
            }
        }

        rvWalletTransactions = view.findViewById(R.id.rv_transactions);
        srlTransactions = view.findViewById(R.id.srl_transactions);
        layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        // Only a fresh start fetches from offset 0. A restored fragment shows the saved list.
        if (savedInstanceState == null)
            loadData(0);

        srlTransactions.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running load is ignored. Otherwise the state is reset to IDLE so
                // that REACHED_END or IN_ERROR does not trigger the early return in
                // loadDataFromServer.
                if (loadingState == DataLoadingState.IS_LOADING)
                    return;

                loadingState = DataLoadingState.IDLE;

                loadData(0);
            }
        });

        // The adapter receives this fragment and the same list object, so every add and remove
        // below must be followed by a matching notify call.
        adapter = new WalletTransactionsAdapter(WalletTransactionsFragment.this, transactions);
        rvWalletTransactions.setAdapter(adapter);

        rvWalletTransactions.setLayoutManager(layoutManager);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_wallet_transactions, container, false);
    }

    private synchronized void loadDataFromServer(final int position) {
        // Also stops the refresh spinner, because a pull may have started it just before this
        // early return.
        if (loadingState == DataLoadingState.IS_LOADING || loadingState == DataLoadingState.REACHED_END) {
            srlTransactions.setRefreshing(false);
            return;
        }

        // While the swipe spinner shows, no footer is added, and the spinner serves as the loading
        // indicator.
        if (!srlTransactions.isRefreshing()) {
            // A null item stands for the loading footer
            if (loadingState != DataLoadingState.IN_ERROR && (transactions.size() == 0 || transactions.get(transactions.size() - 1) != null)) {
                transactions.add(null);
            }

            if (loadingState != DataLoadingState.IN_ERROR)
                adapter.notifyItemInserted(transactions.size() - 1);
            else
                adapter.notifyItemChanged(transactions.size() - 1);
        }

        loadingState = DataLoadingState.IS_LOADING;

        APIService api = APIService.getInstance();
        HashMap<String, String> params = new HashMap<>();

        // start is the item offset of the page. start_time is always sent as 0.
        params.put("start", String.valueOf(position));
        params.put("start_time", String.valueOf(0));

        api.simpleGetRequest("api/wallet-get-transactions", params, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(final BasicResponse basicResponse) {
                // The response is handled through the view's queue, so the list and adapter change
                // on the UI thread.
                rvWalletTransactions.post(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(basicResponse, position);
                    }
                });
            }
        });
    }

    private void handleResponse(BasicResponse response, int position) {
        srlTransactions.setRefreshing(false);
        if (response.getStatus().equalsIgnoreCase("success")) {
            // Offset 0 replaces the whole list, footer included. Otherwise the last item is taken
            // to be the footer: with 20 rows plus the footer, the size drops from 21 to 20 and
            // position 20 is reported as removed.
            if (position == 0) {
                transactions.clear();
                adapter.notifyDataSetChanged();
            } else {
                transactions.remove(transactions.size() - 1);
                adapter.notifyItemRemoved(transactions.size());
            }

            loadingState = DataLoadingState.IDLE;

            // A null data field marks the end, and later requests then return early.
            if (response.getData() == null) {
                loadingState = DataLoadingState.REACHED_END;
                return;
            }

            ArrayList<WalletTransaction> newTransactions = gson.fromJson(gson.toJson(response.getData()),
                    new TypeToken<List<WalletTransaction>>(){}.getType());
            transactions.addAll(newTransactions);
            // With 20 rows and 10 new ones, the size becomes 30 and the insert starts at position
            // 20 with a count of 10.
            adapter.notifyItemRangeInserted(transactions.size() - newTransactions.size(), newTransactions.size());
            // An empty page also marks the end, so scrolling stops requesting more.
            if(newTransactions.size() == 0){
                loadingState = DataLoadingState.REACHED_END;
            }
        } else {
            // The footer stays in the list and is redrawn so that it can reflect IN_ERROR.
            loadingState = DataLoadingState.IN_ERROR;
            adapter.notifyItemChanged(transactions.size() - 1);
        }
    }

    @Override
    public void loadData(final int position) {
        // Runs the request later on the view's message queue, not inside the caller's current
        // call.
        rvWalletTransactions.post(new Runnable() {
            @Override
            public void run() {
                loadDataFromServer(position);
            }
        });
    }

    /**
     * Null on a fresh fragment until the first posted load has run.
     */
    public DataLoadingState getLoadingState() {
        return loadingState;
    }
}
