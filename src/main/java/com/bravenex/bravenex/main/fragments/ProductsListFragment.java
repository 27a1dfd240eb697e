/*
 * Shows a two-column grid of products for a tag, with the first row spanning both columns, and
 * keeps which ProductForTag is selected. newInstance puts the list and selection into fields. They
 * survive recreation in a bundle parked on MainActivity's stack under a long key. The adapter gets
 * the fragment as its change listener and reports a new selection through productForTagChanged,
 * and setProductForTag sets it from outside. Both only update the field that onSaveInstanceState
 * stores.
 */
package com.bravenex.bravenex.main.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.interfaces.ProductForTagChangeListener;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.ProductsAdapter;
import com.bravenex.bravenex.models.ProductForTag;

import java.util.ArrayList;

public class ProductsListFragment extends Fragment implements ProductForTagChangeListener{

    private RecyclerView rvProducts;
    private GridLayoutManager layoutManager;
    private ProductsAdapter adapter;
    private ArrayList<ProductForTag> productForTags = new ArrayList<>();
    private MainActivity activity;
    private ProductForTag productForTag;


    public ProductsListFragment() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("productForTags",productForTags);
        outState.putParcelable("productForTag",productForTag);

        // A copy of the filled bundle is passed to MainActivity.putToStack, and outState keeps
        // only the returned key.
        long bundleStackKey = MainActivity.putToStack((Bundle) outState.clone());
        outState.clear();
        outState.putLong("key",bundleStackKey);
    }

    public static ProductsListFragment newInstance(ArrayList<ProductForTag> productForTags,ProductForTag selectedProductForTag) {
        Bundle args = new Bundle();
        ProductsListFragment fragment = new ProductsListFragment();
        // Held in fields, not in the arguments, so they outlive recreation only through
        // onSaveInstanceState.
        fragment.productForTags = productForTags;
        fragment.productForTag = selectedProductForTag;
        fragment.setArguments(args);
        return fragment;
    }

    public void setProductForTag(ProductForTag productForTag) {
        this.productForTag = productForTag;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A saved bundle with a zero key leaves the fields as they are. A non-zero key restores
        // both the list and the selection from the parked bundle.
        if (savedInstanceState!=null && savedInstanceState.getLong("key")!=0){
            Bundle bundle = MainActivity.getFromStack(savedInstanceState.getLong("key"));
            productForTags = bundle.getParcelableArrayList("productForTags");
            productForTag = bundle.getParcelable("productForTag");
        }

        activity = (MainActivity) getActivity();

        rvProducts =  view.findViewById(R.id.rv_products);
        layoutManager = new GridLayoutManager(activity,2);

        // The adapter gets the fragment twice: once as the fragment and once as the
        // ProductForTagChangeListener it reports selection changes to.
        adapter = new ProductsAdapter(this, productForTags, productForTag,this);
        rvProducts.setLayoutManager(layoutManager);
        rvProducts.setAdapter(adapter);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 takes both of the two spans, so positions 1 and 2 share the next row,
                // 3 and 4 the one after.
                return position == 0 ? 2 : 1;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_details, container, false);
    }

    @Override
    public void productForTagChanged(ProductForTag productForTag) {
        // Only the field changes; it is the selection onSaveInstanceState stores.
        this.productForTag=productForTag;
    }
}
