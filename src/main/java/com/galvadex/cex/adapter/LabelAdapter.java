/*
 * Shows a list of strings as single-line rows, each inflated from the platform's
 * simple_list_item_1 layout. onCreateViewHolder builds a row, onBindViewHolder puts the string at
 * that position into it, and a tap sends the row's adapter position to the listener set through
 * setListener.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvadex.cex.utils.ItemClickListener;

import java.util.List;

public class LabelAdapter extends RecyclerView.Adapter{

	private List<String> labels;
	private Context context;
	/**
	 * Stays null until setListener is called, so taps before then are ignored.
	 */
	private ItemClickListener listener;

	/**
	 * labels must not be null, because getItemCount reads its size.
	 */
	public LabelAdapter(Context context, List<String> labels){
		this.labels = labels;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return labels.size();
	}

	public void setListener(ItemClickListener clickListener){
		this.listener = clickListener;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((LabelViewHolder) holder).label.setText(labels.get(position));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context)
			    .inflate(android.R.layout.simple_list_item_1, parent, false);
		return new LabelViewHolder(view);
	}

	public class LabelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView label;

		public LabelViewHolder(View itemView) {
			super(itemView);

			label = (TextView) itemView.findViewById(android.R.id.text1);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if(listener != null){
				// getAdapterPosition gives the row's current place, which can be NO_POSITION (-1)
				// while the row is being removed or the layout is still pending.
				listener.onItemClick(view, getAdapterPosition());
			}
		}
	}

}
