/*
 * Lists internet packages in a paged RecyclerView; the owning fragment supplies both the loads and
 * the loading state. A null element in the shared list is the footer, shown as a spinner while
 * loading and as a retry row otherwise. Binding near the end fetches the next page. Each package
 * row's buy button opens RayanBuyMobilePackageFragment for its package through
 * MainActivity.showFragment.
 */
package com.bravenex.bravenex.main.adapters;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.rayan.RayanBuyMobilePackageFragment;
import com.bravenex.bravenex.main.fragments.rayan.RayanChargeInternetPackagesFragment;
import com.bravenex.bravenex.models.RayanChargeInternetPackage;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.viewholders.InErrorViewHolder;
import com.bravenex.bravenex.viewholders.IsLoadingViewHolder;

import java.util.ArrayList;

public class RayanChargeInternetPackagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the fragment by reference; the fragment appends pages and the null footer to it.
     */
    private ArrayList<RayanChargeInternetPackage> packages;
    private RayanChargeInternetPackagesFragment fragment;
    private MainActivity context;

    public RayanChargeInternetPackagesAdapter(RayanChargeInternetPackagesFragment fragment, ArrayList<RayanChargeInternetPackage> packages) {
        this.fragment = fragment;
        this.packages = packages;
        // The fragment must be attached to a MainActivity when the adapter is built, or this cast
        // fails.
        this.context = (MainActivity) fragment.getActivity();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (viewType) {
            case RVPackagesViewTypes.IN_ERROR:
                return new InErrorViewHolder(inflater.inflate(R.layout.item_refresh_frag, parent, false));
            case RVPackagesViewTypes.IS_LOADING:
                return new IsLoadingViewHolder(inflater.inflate(R.layout.is_loading_view, parent, false));
            case 0:
                return new ViewHolder(inflater.inflate(R.layout.item_rayan_internet_package, parent, false));
            default:
                throw new IllegalArgumentException();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // With 10 entries, binding position 8 or 9 while IDLE calls loadData(10); the state check
        // stops rebinds from asking again while a load runs.
        if (position > packages.size() - 3 && fragment.getLoadingState() == DataLoadingState.IDLE) {
            fragment.loadData(packages.size());
        }

        if (holder instanceof InErrorViewHolder) {
            ((InErrorViewHolder) holder).imgRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last entry is the null footer, so size - 1 is the number of packages
                    // loaded; with 10 packages plus the footer, retry loads from 10.
                    fragment.loadData(packages.size() - 1);
                }
            });

        }

        if (holder instanceof ViewHolder) {
            final RayanChargeInternetPackage packageInfo = packages.get(position);

            final ViewHolder viewHolder = (ViewHolder) holder;

            // The separator is hidden only under the last list element, and only when the fragment
            // is not in error; it stays visible on every other row.
            if (position == packages.size() - 1 && fragment.getLoadingState() != DataLoadingState.IN_ERROR) {
                viewHolder.separator.setVisibility(View.GONE);
            } else viewHolder.separator.setVisibility(View.VISIBLE);

            // Each label is a string resource followed by " : " and the value; the value-added
            // amount is appended straight after its label.
            viewHolder.tvName.setText(context.getString(R.string.package_name) + " : " + packageInfo.getName());
            viewHolder.tvExpDate.setText(context.getString(R.string.duration) + " : " + packageInfo.getChargeExpDate());
            viewHolder.tvAmountOrg.setText(context.getString(R.string.amount) + " : " + packageInfo.getAmountOrg());
            viewHolder.tvAmountAff.setText(context.getString(R.string.amount_with_value_added) + packageInfo.getAmountAff());
            viewHolder.tvChargeTraffic.setText(context.getString(R.string.package_size) + " : " + packageInfo.getChargeTraffic());

            viewHolder.btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bound package is captured as a final local, so each row's button opens
                    // its own package even after holders are recycled.
                    context.showFragment(RayanBuyMobilePackageFragment.newInstance(packageInfo));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Null entries take the footer type from the fragment's state when RecyclerView asks, so a
        // state change shows only after that row is rebound or the adapter is notified.
        if (packages.get(position) != null) {
            return 0;
        } else {
            if (fragment.getLoadingState() == DataLoadingState.IS_LOADING) {
                return RVPackagesViewTypes.IS_LOADING;
            } else
                return RVPackagesViewTypes.IN_ERROR;
        }
    }

    /**
     * Footer view types are negative, so they never match the package row type 0.
     */
    public class RVPackagesViewTypes {
        public static final int IS_LOADING = -1;
        public static final int IN_ERROR = -2;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvExpDate, tvAmountOrg, tvAmountAff, tvChargeTraffic;
        Button btnBuy;
        View separator;

        public ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_package_name);
            tvExpDate = view.findViewById(R.id.tv_package_exp_date);
            tvAmountOrg = view.findViewById(R.id.tv_package_amount_org);
            tvAmountAff = view.findViewById(R.id.tv_package_amount_aff);
            tvChargeTraffic = view.findViewById(R.id.tv_package_charge_traffic);
            btnBuy = view.findViewById(R.id.btn_buy_package);
            separator = view.findViewById(R.id.v_separator);
        }
    }

}
