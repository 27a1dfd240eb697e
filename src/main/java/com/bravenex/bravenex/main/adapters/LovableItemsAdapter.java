/*
 * Shows every lovable item as a labeled switch and keeps the caller's selectedItems list in step
 * with the switches, matching items by id rather than by object identity. The selection list is
 * changed in place, and getSelectedItems returns that same object, so the fragment that passed it
 * in sees every toggle at once. Binding sets each switch from the selection before attaching a
 * listener, and the listener then adds or removes the item as the user toggles it.
 */
package com.bravenex.bravenex.main.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.setting.LovedItemsFragment;
import com.bravenex.bravenex.models.LovableItem;

import java.util.ArrayList;

public class LovableItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity context;
    private ArrayList<LovableItem> lovableItems;
    private ArrayList<LovableItem> selectedItems;

    public LovableItemsAdapter(LovedItemsFragment fragment, ArrayList<LovableItem> lovableItems, ArrayList<LovableItem> selectedItems) {
        this.context = (MainActivity) fragment.getActivity();
        this.lovableItems = lovableItems;
        this.selectedItems = selectedItems;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new LovableItemViewHolder(inflater.inflate(R.layout.item_loved, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        LovableItemViewHolder lovableHolder = (LovableItemViewHolder) holder;
        LovableItem lovableItem = lovableItems.get(position);

        lovableHolder.swLovableItem.setText(lovableItem.getTitle());

        // a recycled holder still carries the previous item's listener and checked state
        lovableHolder.swLovableItem.setOnCheckedChangeListener(null);
        lovableHolder.swLovableItem.setChecked(false);

        // The loop does not stop at the first hit; any selected entry with the same id turns the
        // switch on.
        for (LovableItem selectedItem : selectedItems) {
            if (selectedItem.getId().equals(lovableItem.getId())) {
                lovableHolder.swLovableItem.setChecked(true);
            }
        }

        // The listener is attached only after the checked state is set, so restoring the state
        // during binding never changes the selection.
        lovableHolder.swLovableItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The item is looked up by the holder's current position, not the one it was bound
                // at.
                LovableItem changedItem = lovableItems.get(holder.getAdapterPosition());
                if (isChecked) {
                    // Adds the object from lovableItems, which may differ from the object first
                    // passed in as selected while sharing its id.
                    selectedItems.add(changedItem);
                } else {
                    // The scan keeps overwriting removeIndex, so the last entry with a matching id
                    // is removed, and only that one. Example: for a selection [A, B, A2] where A2
                    // has A's id, unchecking A removes index 2.
                    int ind = 0;
                    int removeIndex = -1;
                    for (LovableItem selectedItem : selectedItems) {
                        if (selectedItem.getId().equals(changedItem.getId())) {
                            removeIndex = ind;
                        }
                        ind++;
                    }
                    if (removeIndex > -1) {
                        selectedItems.remove(removeIndex);
                    }
                }
            }
        });

    }

    public ArrayList<LovableItem> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getItemCount() {
        return lovableItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    class LovableItemViewHolder extends RecyclerView.ViewHolder {
        private SwitchCompat swLovableItem;

        LovableItemViewHolder(View itemView) {
            super(itemView);

            swLovableItem = itemView.findViewById(R.id.sw_lovable_item);
            // The typeface is applied once per created holder, not on every bind.
            swLovableItem.setTypeface(MyApplication.getSansTypeFace(context));
        }
    }
}
