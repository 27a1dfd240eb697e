/*
 * Shows a list of lovable items from the server with the user's current choices preselected, and
 * sends the edited choice back. onViewCreated wires a LovableItemsAdapter to two lists and starts
 * getLovableItems, which fills both from a GET response and refreshes the adapter; the retry
 * button repeats that fetch. The apply button runs updateLovableItems, which posts the adapter's
 * selected ids as a bracketed list and, on success, leaves the screen through the activity's back
 * handling. A loading overlay covers the list until a fetch succeeds, and a progress bar with a
 * disabled apply button marks a post in flight.
 */
package com.bravenex.bravenex.main.fragments.setting;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.LovableItemsAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.LovableItem;
import com.bravenex.bravenex.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LovedItemsFragment extends Fragment {

    private RecyclerView rvLovableItems;
    private LinearLayoutManager layoutManager;
    private LovableItemsAdapter adapter;

    private Button btnApply;
    private Button btnRetry;
    private ProgressBar pbGettingData;
    private RelativeLayout rlGettingData;
    private ProgressBar pbApplying;

    /**
     * Every item offered and those already loved; getLovableItems clears and refills these in
     * place, never reassigning them, then notifies the adapter that was handed them here at view
     * creation.
     */
    private ArrayList<LovableItem> lovableItems = new ArrayList<>();
    private ArrayList<LovableItem> selectedItems = new ArrayList<>();

    private MainActivity activity;
    private Gson gson = new Gson();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        this.rlGettingData = view.findViewById(R.id.rl_getting_data);
        this.btnRetry = view.findViewById(R.id.btn_retry);
        this.pbApplying = view.findViewById(R.id.pb_applying);
        this.pbGettingData = view.findViewById(R.id.pb_getting_data);
        this.btnApply = view.findViewById(R.id.btn_apply);
        this.rvLovableItems = view.findViewById(R.id.rv_lovable_items);
        this.activity = ((MainActivity) getActivity());
        // Created before the getLovableItems call at the end of this method, because the fetch
        // callback calls notifyDataSetChanged on it.
        adapter = new LovableItemsAdapter(this, lovableItems, selectedItems);
        rvLovableItems.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        rvLovableItems.setLayoutManager(layoutManager);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateLovableItems();
            }
        });
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLovableItems();
            }
        });
        // Loads data as soon as the view exists; the overlay stays up until this succeeds.
        getLovableItems();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lovable_items, container, false);
    }

    /**
     * API
     */

    private void getLovableItems() {
        // Resets the overlay to its loading state, since a previous failure left the retry button
        // showing and the spinner hidden.
        this.rlGettingData.setVisibility(View.VISIBLE);
        this.btnRetry.setVisibility(View.GONE);
        this.pbGettingData.setVisibility(View.VISIBLE);
        APIService
                .getInstance()
                .simpleGetRequest("api/get-lovable-items", new HashMap<>(), new APIService.BasicResponseListener() {
                    @Override
                    public void onResponse(BasicResponse response) {
                        if (response.getStatus().equalsIgnoreCase("success")) {
                            // Clearing both lists first keeps a repeated fetch, such as a retry,
                            // from duplicating entries.
                            lovableItems.clear();
                            selectedItems.clear();
                            // The response data arrives as Gson's generic maps, so it is written
                            // back to JSON and re-read with a TypeToken to get typed LovableItem
                            // objects.
                            List<LovableItem> items = gson.fromJson(gson.toJson(response.getData()), new TypeToken<List<LovableItem>>() {
                            }.getType());
                            lovableItems.addAll(items);
                            // The lovedItems entry of meta, when present, becomes the preselected
                            // set; with no meta, an empty one or no such key, nothing starts
                            // selected.
                            LinkedTreeMap meta = (LinkedTreeMap) response.getMeta();
                            if (meta != null && meta.size() > 0) {
                                if (meta.get("lovedItems") != null) {
                                    ArrayList<LovableItem> lovedItems = gson.fromJson(gson.toJson(meta.get("lovedItems")), new TypeToken<List<LovableItem>>() {
                                    }.getType());
                                    selectedItems.addAll(lovedItems);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // Only the success path hides the overlay; on failure it stays, with
                            // the retry button in place of the spinner.
                            rlGettingData.setVisibility(View.GONE);
                        } else {
                            pbGettingData.setVisibility(View.GONE);
                            btnRetry.setVisibility(View.VISIBLE);
                            Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    private void updateLovableItems() {
        // Reads the current choice from the adapter rather than from the selectedItems field.
        ArrayList<LovableItem> selected = adapter.getSelectedItems();
        StringBuilder sb = new StringBuilder("[");
        for (LovableItem item : selected) {
            sb.append(item.getId().toString());
            sb.append(",");
        }
        // drop the trailing comma only when there is one
        String joinedItems = (selected.isEmpty() ? sb : new StringBuilder(sb.substring(0, sb.length() - 1))).append("]").toString();
        this.pbApplying.setVisibility(View.VISIBLE);
        // Disabling apply blocks a second post while this one is pending; the callback re-enables
        // it whatever the outcome.
        this.btnApply.setEnabled(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("loved_items", joinedItems);
        APIService
                .getInstance()
                .simplePostRequest("api/update-loved-items", new HashMap<String, String>(), params, new APIService.BasicResponseListener() {
                    @Override
                    public void onResponse(BasicResponse response) {
                        pbApplying.setVisibility(View.INVISIBLE);
                        btnApply.setEnabled(true);
                        if (response.getStatus().equalsIgnoreCase("success")) {
                            Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_LONG);
                            activity.onBackPressed();
                        } else {
                            Utils.showMessage(activity, response.getMessage(), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    /**
     * The arguments are an empty Bundle; nothing here reads them.
     */
    public static LovedItemsFragment newInstance() {
        Bundle args = new Bundle();
        LovedItemsFragment fragment = new LovedItemsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
