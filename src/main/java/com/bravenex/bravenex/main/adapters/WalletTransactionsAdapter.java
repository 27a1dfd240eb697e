/*
 * Feeds a RecyclerView with wallet transactions from a list it shares with the owning fragment. A
 * null entry in that list is a footer row, shown as a loading spinner or a retry view depending on
 * the fragment's loading state at the time. Binding a row near the end asks the fragment to load
 * more, starting at the current list size. Each transaction row has a button that opens a fragment
 * built from that transaction.
 */
package com.bravenex.bravenex.main.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.fragments.bank.SuccessTransactionFragment;
import com.bravenex.bravenex.main.fragments.bank.WalletTransactionsFragment;
import com.bravenex.bravenex.models.WalletTransaction;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.viewholders.InErrorViewHolder;
import com.bravenex.bravenex.viewholders.IsLoadingViewHolder;

import java.util.ArrayList;

public class WalletTransactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	/**
	 * Negative view types keep the two footer kinds apart from the transaction row type 0.
	 */
	public class RVTransactionViewTypes {
		public static final int IS_LOADING = -1;
		public static final int IN_ERROR = -2;
	}

	private WalletTransactionsFragment fragment;
	/**
	 * Same list object the fragment passed in, so item count and binding always read the
	 * fragment's current entries.
	 */
	private ArrayList<WalletTransaction> transactions;
	private MainActivity context;

	public WalletTransactionsAdapter(WalletTransactionsFragment _fragment, ArrayList<WalletTransaction> _transactions) {
		fragment = _fragment;
		transactions = _transactions;
		// Assumes the fragment is attached to a MainActivity when the adapter is built; this
		// context is used for inflating rows and reading strings.
		context = (MainActivity) fragment.getActivity();
	}

	@Override
	public int getItemViewType(int position) {
		// A null slot is a footer; which footer it becomes is decided by the fragment's loading
		// state when RecyclerView asks for the type.
		if (transactions.get(position) != null) {
			return 0;
		} else if (fragment.getLoadingState() == DataLoadingState.IS_LOADING) {
			return RVTransactionViewTypes.IS_LOADING;
		} else {
			return RVTransactionViewTypes.IN_ERROR;
		}
	}

	@Override
	public int getItemCount() {
		return transactions.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		LayoutInflater inflater = LayoutInflater.from(context);

		switch (viewType) {
			case 0:
				return new ViewHolder(inflater.inflate(R.layout.item_wallet_transaction, parent, false));

			case RVTransactionViewTypes.IS_LOADING:
				return new IsLoadingViewHolder(inflater.inflate(R.layout.is_loading_view, parent, false));

			case RVTransactionViewTypes.IN_ERROR:
				return new InErrorViewHolder(inflater.inflate(R.layout.item_refresh_frag, parent, false));

			default:
				// getItemViewType only returns 0, IS_LOADING or IN_ERROR, so any other value is
				// rejected.
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

		// Paging trigger: with 20 entries, binding position 18 or 19 (greater than 17) while IDLE
		// calls loadData(20); the IDLE check stops repeated requests while a load is running.
		if (position > transactions.size() - 3&& fragment.getLoadingState() == DataLoadingState.IDLE) {
			fragment.loadData(transactions.size());
		}

		if (holder instanceof InErrorViewHolder) {
			((InErrorViewHolder) holder).imgRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry passes the size minus one, leaving out the null error row itself, e.g.
					// 20 transactions plus the footer gives loadData(20).
					fragment.loadData(transactions.size() -1);
				}
			});
		}

		if (holder instanceof ViewHolder) {
			WalletTransaction transaction = transactions.get(position);
			ViewHolder transactionHolder = (ViewHolder) holder;
			// The last row drops its separator unless the fragment is in error, when the separator
			// stays visible.
			if (position == transactions.size() -1 && fragment.getLoadingState() != DataLoadingState.IN_ERROR) {
				transactionHolder.separator.setVisibility(View.GONE);
			} else {
				transactionHolder.separator.setVisibility(View.VISIBLE);
			}

			transactionHolder.tvTransactionNumber.setText(context.getString(R.string.transaction_number) + " : "+ transaction.getTransactionNumber());
			transactionHolder.tvFactorNumber.setText(context.getString(R.string.factor_number) + " : "+ transaction.getFactorNumber());
			transactionHolder.tvAmount.setText(context.getString(R.string.amount)+ " : " + transaction.getAmount());
			transactionHolder.tvDescription.setText(context.getString(R.string.description)+ " : " + transaction.getDescription());
			transactionHolder.tvDate.setText(context.getString(R.string.date)+ " : " + transaction.getCreatedAt());

			transactionHolder.btnShowQr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The captured transaction is the one bound at this position, so the button
					// opens the fragment for that row's data.
					context.showFragment(SuccessTransactionFragment.newInstance(transaction));
				}
			});
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView tvAmount;
		TextView tvDate;
		TextView tvDescription;
		TextView tvTransactionNumber;
		TextView tvFactorNumber;
		Button btnShowQr;
		View separator;

		public ViewHolder(View itemView) {
			super(itemView);

			tvTransactionNumber = itemView.findViewById(R.id.tv_transaction_number);
			tvFactorNumber = itemView.findViewById(R.id.tv_factor_number);
			tvAmount = itemView.findViewById(R.id.tv_amount);
			tvDescription = itemView.findViewById(R.id.tv_description);
			tvDate = itemView.findViewById(R.id.tv_date);
			btnShowQr = itemView.findViewById(R.id.btn_show_qr);
			separator = itemView.findViewById(R.id.v_separator);
		}
	}
}
