/*
 * Shows the internet charge packages of one operator in a pull-to-refresh list. loadData defers to
 * loadDataFromServer on the RecyclerView's queue. loadDataFromServer marks the load as running,
 * appends a null footer row and posts the ChargeInternet service request. The reply is posted back
 * to the view and reaches handleResponse, which replaces the list with the packages matching this
 * fragment's operator type. After one successful reply the state is REACHED_END, so only a
 * pull-to-refresh, which resets the state to IDLE, fetches again.
 */
package com.bravenex.bravenex.main.fragments.rayan;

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
import com.bravenex.bravenex.main.adapters.RayanChargeInternetPackagesAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.RayanChargeInternetPackage;
import com.bravenex.bravenex.types.DataLoadingState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RayanChargeInternetPackagesFragment extends Fragment implements APIService.DataLoaderListener
{
    /**
     * The same list object is handed to the adapter, so every change here must be followed by an
     * adapter notify. Its last item may be null, standing for the footer row.
     */
    private ArrayList<RayanChargeInternetPackage> packages = new ArrayList<>();
    /**
     * Null until the first load or a restore; loadDataFromServer treats null like IDLE and lets
     * the request go out.
     */
    private DataLoadingState loadingState;
    private RayanChargeInternetPackagesAdapter adapter;
    private MainActivity activity;
    private SwipeRefreshLayout srlPackages;
    private RecyclerView rvPackages;
    private LinearLayoutManager layoutManager;
    private Gson gson = new Gson();
    private String type;

    public static RayanChargeInternetPackagesFragment newInstance(String type) {
        Bundle args = new Bundle();
        RayanChargeInternetPackagesFragment fragment = new RayanChargeInternetPackagesFragment();
        fragment.setArguments(args);
        // The operator type lives in this field, not in the arguments bundle, and is saved with the
        // state. handleResponse uses it to filter the server list.
        fragment.type = type;
        return fragment;
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("packages", packages);
        outState.putSerializable("loadingState", loadingState);
        outState.putString("type", type);
        // The state is parked in MainActivity's stack; only its key goes into the bundle
        long key = MainActivity.putToStack((Bundle) outState.clone());
        // The clone already holds every value, so the framework bundle can be emptied to carry
        // only the long key.
        outState.clear();
        outState.putLong("key", key);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // getLong returns 0 when no key was stored, and the bundle is then read as is.
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0)
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));
        activity = (MainActivity) getActivity();
        if(savedInstanceState != null){
            packages = savedInstanceState.getParcelableArrayList("packages");
            loadingState = (DataLoadingState) savedInstanceState.getSerializable("loadingState");
            type = savedInstanceState.getString("type");
            // Outside the error state, a leftover null footer from an interrupted request is
            // dropped and the state reset so a new load can start. In IN_ERROR both the trailing
            // row and the state are kept.
            if(loadingState != DataLoadingState.IN_ERROR){
                if(packages.size() > 0 && packages.get(packages.size()-1) == null)
                    packages.remove(packages.size()-1);
                loadingState = DataLoadingState.IDLE;
            }
        }
        rvPackages = view.findViewById(R.id.rv_packages);
        srlPackages = view.findViewById(R.id.srl_packages);
        layoutManager = new LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false);
        // Only a fresh fragment fetches here. loadData posts to the view queue, so the request
        // runs after the adapter below is attached, which loadDataFromServer needs for its notify
        // calls.
        if(savedInstanceState == null) loadData(0);
        srlPackages.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running request is ignored. Otherwise the state is reset,
                // because REACHED_END or IN_ERROR would stop or change the next load.
                if(loadingState == DataLoadingState.IS_LOADING)
                    return;
                loadingState = DataLoadingState.IDLE;
                loadData(0);
            }
        });
        // Built after any restore above, so the adapter wraps the restored list and not the
        // initial empty one.
        adapter = new RayanChargeInternetPackagesAdapter(this,packages);
        rvPackages.setAdapter(adapter);
        rvPackages.setLayoutManager(layoutManager);
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rayan_charge_internet_packages, container,false);
    }

    private synchronized void loadDataFromServer(final int position){
        // Both states just stop the refresh spinner. Once REACHED_END is set, only the refresh
        // listener can clear it.
        if(loadingState == DataLoadingState.IS_LOADING || loadingState == DataLoadingState.REACHED_END){
            srlPackages.setRefreshing(false);
            return;
        }
        // While the swipe spinner shows, no footer row is added or redrawn.
        if(!srlPackages.isRefreshing()) {
            // A null item shows the loading row at the end of the list
            if(loadingState != DataLoadingState.IN_ERROR)
                if (packages.size() == 0 || packages.get(packages.size() - 1) != null) packages.add(null);

            // In the error state the existing last row is only redrawn instead of inserted.
            if(loadingState != DataLoadingState.IN_ERROR)
                adapter.notifyItemInserted(packages.size() - 1);
            else
                adapter.notifyItemChanged(packages.size()-1);
        }
        // Set before the request is sent, so any call arriving before the reply returns at the
        // guard above.
        loadingState = DataLoadingState.IS_LOADING;

        HashMap<String,String> query = new HashMap<>();
        query.put("service_name","ChargeInternet");
        // position is not sent to the server; it only travels to handleResponse to choose between
        // clearing the list and dropping the footer.
        APIService.getInstance().simplePostRequest("api/rayan-wallet-call-base-service", new HashMap<String, String>(), query, new APIService.BasicResponseListener() {
            @Override
            public void onResponse(final BasicResponse basicResponse) {
                // The reply is posted to the RecyclerView's message queue so the list and adapter
                // are only changed from the view's thread.
                rvPackages.post(new Runnable() {
                   @Override
                   public void run() {
                       handleResponse(basicResponse,position);
                   }
               });
            }
        });
    }

    private void handleResponse(BasicResponse response,int position){
        srlPackages.setRefreshing(false);
        if(response.getStatus().equalsIgnoreCase("success")){
            // Position 0 clears everything, footer included. Otherwise the last item is removed
            // and its old index reported: with size 3, index 2 is removed and notifyItemRemoved(2)
            // matches it.
            if(position == 0){
                packages.clear();
                adapter.notifyDataSetChanged();
            }
            else {
                packages.remove(packages.size() - 1);
                adapter.notifyItemRemoved(packages.size());
            }
            loadingState = DataLoadingState.IDLE;
            if(response.getData() != null){
                // The generic data is written back to JSON and parsed again to get typed package
                // objects.
                ArrayList<RayanChargeInternetPackage> newPackages = gson.fromJson(gson.toJson(response.getData()),new TypeToken<List<RayanChargeInternetPackage>>(){}.getType());
                if(newPackages.size() > 0) {
                    for(RayanChargeInternetPackage internetPackage : newPackages)
                    {
                        // The match is exact and case-sensitive. With type "MCI", entries whose
                        // operator type is "MTN" or "RAY" are skipped.
                        if(internetPackage.getOperatorType().equals(type))
                            packages.add(internetPackage);
                    }
                }
                adapter.notifyDataSetChanged();
                // Both branches end in REACHED_END, so the whole list comes from this single
                // request.
                loadingState = DataLoadingState.REACHED_END;
            }
            else
                loadingState = DataLoadingState.REACHED_END;
        }
        else{
            // On failure the null footer stays in the list. The next load takes the IN_ERROR path
            // and redraws that row instead of adding one.
            loadingState = DataLoadingState.IN_ERROR;
            adapter.notifyItemChanged(packages.size() - 1);
        }
    }

    @Override
    public void loadData(final int position) {
        rvPackages.post(new Runnable() {
            @Override
            public void run() {
                loadDataFromServer(position);
            }
        });
    }

    /**
     * Returns null before the first load.
     */
    public DataLoadingState getLoadingState() {
        return loadingState;
    }
}
