/*
 * Lists every ProductCategory with a switch and keeps a caller-owned selection list in step with
 * the switches. Binding checks a switch when any selected entry has the same id. Toggling on
 * appends the category, and toggling off removes one entry with a matching id. Matching uses
 * getId().equals rather than object identity, so the selected list may hold different instances
 * from the displayed ones. getSelectedItems returns that same list, not a copy.
 */
package com.bravenex.bravenex.main.adapters;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.ProductCategory;

import java.util.ArrayList;

public class CategorySelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity context;
    /**
     * Owned by the caller and changed in place. Entries are compared to displayed categories only
     * by id, so each entry's getId() must be non-null.
     */
    private ArrayList<ProductCategory> selectedProductCategories;

    private ArrayList<ProductCategory> productCategories;

    public CategorySelectorAdapter(
            Fragment fragment,
            ArrayList<ProductCategory> productCategories,
            ArrayList<ProductCategory> selectedProductCategories
    ) {
        context = (MainActivity) fragment.getActivity();
        this.productCategories = productCategories;
        this.selectedProductCategories = selectedProductCategories;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        return new LovableItemViewHolder(layoutInflater.inflate(R.layout.simple_switch_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        final LovableItemViewHolder viewHolder = ((LovableItemViewHolder) holder);

        ProductCategory productCategory = productCategories.get(position);
        viewHolder.swLovableItem.setText(productCategory.getName());

        // a recycled view may still carry the previous item's listener and checked state
        viewHolder.swLovableItem.setOnCheckedChangeListener(null);
        // Without the null listener set above, this reset and the loop below would fire the
        // previous row's callback and change the selection list.
        viewHolder.swLovableItem.setChecked(false);

        // The loop does not stop at the first match; any selected entry with an equal id checks
        // the switch.
        for (ProductCategory prevProductCategory : selectedProductCategories) {
            if (prevProductCategory.getId().equals(productCategory.getId()))
                viewHolder.swLovableItem.setChecked(true);
        }

        viewHolder.swLovableItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The category is looked up by the holder's current adapter position at toggle
                // time, not by the position it was bound with.
                ProductCategory clickedProductCategory = productCategories.get(holder.getAdapterPosition());
                // Checking appends the clicked instance without looking for an existing entry that
                // has the same id.
                if (isChecked)
                    selectedProductCategories.add(clickedProductCategory);
                else {
                    // Unchecking scans the whole list and keeps the last matching index, so only
                    // one entry is removed. For selected ids [3, 7, 3] and a clicked id of 3,
                    // index 2 is removed. The value -1 means no match was found, and nothing is
                    // removed.
                    int positionToRemove = -1;
                    int index = 0;
                    for (ProductCategory selectedProductCategory : selectedProductCategories) {
                        if (selectedProductCategory.getId().equals(clickedProductCategory.getId()))
                            positionToRemove = index;
                        index++;
                    }
                    if (positionToRemove > -1)
                        selectedProductCategories.remove(positionToRemove);
                }
            }
        });
    }

    /**
     * Returns the list passed to the constructor, which reflects every toggle made so far.
     */
    public ArrayList<ProductCategory> getSelectedItems() {
        return selectedProductCategories;
    }

    @Override
    public int getItemCount() {
        return productCategories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same switch layout, so a single view type is enough.
        return 0;
    }

    class LovableItemViewHolder extends RecyclerView.ViewHolder {

        private SwitchCompat swLovableItem;

        LovableItemViewHolder(View view) {
            super(view);
            swLovableItem = view.findViewById(R.id.sw_item);
            // The typeface is applied once per holder rather than on every bind.
            swLovableItem.setTypeface(MyApplication.getSansTypeFace(context));
        }
    }
}
