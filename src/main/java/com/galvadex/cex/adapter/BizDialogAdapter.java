/*
 * Fills a list of two-text rows from BusinessHour entries, one row per entry, with the day in the
 * label and the hours in the value. getView inflates a row only when the list offers no view to
 * reuse, and keeps both TextViews in a holder stored as the view's tag, so reused rows skip the
 * lookups.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvadex.cityexplorer.R;
import com.galvadex.cityexplorer.StoreInfoFragment.BusinessHour;

import java.util.ArrayList;

public class BizDialogAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<BusinessHour> items = new ArrayList<BusinessHour>();

	/**
	 * items is kept by reference and must not be null, because getCount reads its size.
	 */
	public BizDialogAdapter(Context context, ArrayList<BusinessHour> items) {
		super();
		this.context = context;
		this.items = items;
	}
	
	public BusinessHour getInfo(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getInfo(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an id names a slot in the list rather than a particular
		// entry.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BizDialogHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.custom_biz_hr_dialog_item, parent, false);
			holder = new BizDialogHolder();
			
			holder.label = (TextView) convertView.findViewById(R.id.dlg_biz_item_lbl);
			holder.value = (TextView) convertView.findViewById(R.id.dlg_biz_item_val);
			
			convertView.setTag(holder);
		} else {
			// A reused view carries a holder, because the branch above is the only place this
			// adapter creates views and it sets the tag before returning.
			holder = (BizDialogHolder) convertView.getTag();
		}
		holder.label.setText(getInfo(position).getDay());
		holder.value.setText(items.get(position).getHours());

		return convertView;
	}

	private class BizDialogHolder {
		TextView label;
		TextView value;
	}
}
