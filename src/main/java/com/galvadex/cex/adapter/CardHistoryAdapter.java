/*
 * Shows Transaction entries as rows with date, time, expiry, description, amount and points.
 * getView reuses row views through a holder kept in the view tag. It then reformats the entry's
 * creation and expiry timestamps from yyyy-MM-dd HH:mm:ss into a day-first date and a separate
 * time. The sign of the formatted point total decides both the point color and whether the expiry
 * is shown.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvadex.cityexplorer.R;
import com.galvadex.cex.model.Transaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CardHistoryAdapter extends BaseAdapter {
	private Context context;
	private List<Transaction> items = new ArrayList<Transaction>();

	/**
	 * items is kept by reference, not copied, and must not be null because getCount reads its
	 * size.
	 */
	public CardHistoryAdapter(Context context, List<Transaction> items) {
		super();
		this.context = context;
		this.items = items;
	}

	public Transaction getEntry(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CardHistoryHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_card_history, parent, false);
			holder = new CardHistoryHolder();

			holder.date = (TextView) convertView.findViewById(R.id.cardHstr_Dt);
			holder.time = (TextView) convertView.findViewById(R.id.cardHstr_Tme);
			holder.expiry = (TextView) convertView.findViewById(R.id.cardHstr_ExpDt);
			holder.merchant = (TextView) convertView.findViewById(R.id.cardHstr_Merchant);
			holder.amount = (TextView) convertView.findViewById(R.id.cardHstr_Amount);
			holder.points = (TextView) convertView.findViewById(R.id.cardHstr_Point);

			convertView.setTag(holder);
		} else {
			holder = (CardHistoryHolder) convertView.getTag();
		}

		String dateText = "";
		String timeText = "";
		String expDt = "";

		// The created value must match yyyy-MM-dd HH:mm:ss. It is split into a dd-MM-yyyy date and
		// an HH:mm:ss time, read in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date d = sdf.parse(items.get(position).getCreatedOn());
			SimpleDateFormat sdf_date = new SimpleDateFormat("dd-MM-yyyy");
			SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat sdf_exp = new SimpleDateFormat("dd-MM-yyyy");

			dateText = sdf_date.format(d);
			timeText = sdf_time.format(d);

			// An expiry is parsed with the same pattern only when present; a null or empty value
			// leaves expDt empty.
			if (items.get(position).getExpiryDate() != null && !items.get(position).getExpiryDate().equals(""))
				expDt = sdf_exp.format(sdf.parse(items.get(position).getExpiryDate()));
		} catch (ParseException e) {
			// Texts assigned before a parse failure stay set. If the creation time fails, date,
			// time and expiry all stay empty and the row shows only the colon prefixes. If only
			// the expiry fails, the date and time still show.
			e.printStackTrace();
		}

		holder.date.setText(": " + dateText);
		holder.time.setText(": " + timeText);
		holder.merchant.setText("Description : " + items.get(position).getName());
		holder.amount.setText("Amount : " + items.get(position).getFormattedAmount());
		holder.points.setText("Point : " + items.get(position).getFormattedPointTotal());
		// getFormattedPointTotal must parse as a float, or this throws NumberFormatException. A
		// negative total turns red and shows a dash in place of the expiry. Zero or more is dark
		// green and shows the parsed expiry.
		if (Float.parseFloat(items.get(position).getFormattedPointTotal()) < 0) {
			holder.points.setTextColor(Color.RED);
			holder.expiry.setText("Expire on : " + "-");
		} else {
			holder.points.setTextColor(context.getResources().getColor(R.color.dark_green));
			holder.expiry.setText("Expire on : " + expDt);
		}

		return convertView;
	}

	private class CardHistoryHolder {
		TextView date;
		TextView time;
		TextView expiry;
		TextView merchant;
		TextView amount;
		TextView points;
	}

}
