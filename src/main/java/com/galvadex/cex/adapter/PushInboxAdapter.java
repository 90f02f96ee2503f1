/*
 * Lists FeedMessage entries as rows with a relative timestamp and the message text. getView reuses
 * rows through a holder kept in the view tag. It parses each message's update time and formats it
 * against the current clock, so the same row can read differently each time it is rebound.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvadex.cityexplorer.R;
import com.galvadex.cex.model.FeedMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PushInboxAdapter extends BaseAdapter {
	private Context context;
	private List<FeedMessage> messages = new ArrayList<FeedMessage>();

	public PushInboxAdapter(Context context, List<FeedMessage> messages) {
		super();
		this.context = context;
		this.messages = messages;
	}

	public FeedMessage getMessage(int position) {
		return messages.get(position);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PushInboxHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_push_inbox, parent, false);
			holder = new PushInboxHolder();

			holder.date = (TextView) convertView.findViewById(R.id.list_inbox_dt);
			holder.text = (TextView) convertView.findViewById(R.id.list_inbox_txt);

			convertView.setTag(holder);

		} else {
			holder = (PushInboxHolder) convertView.getTag();
		}

		CharSequence relativeDate = "";
		// getUpdateTs must match yyyy-MM-dd HH:mm:ss and is read in the device's default time
		// zone. A value five minutes old becomes an abbreviated span of minutes ago, and a future
		// time becomes an "in" phrase.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d;
		try {
			d = sdf.parse(messages.get(position).getUpdateTs());
			relativeDate = DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(),
					DateUtils.FORMAT_ABBREV_RELATIVE);
		} catch (ParseException e) {
			// A failed parse leaves relativeDate empty, so the date text is cleared rather than
			// kept from a reused row.
			e.printStackTrace();
		}

		holder.date.setText(relativeDate);
		holder.text.setText(messages.get(position).getMsgText());

		return convertView;
	}

	private class PushInboxHolder {
		TextView date;
		TextView text;
	}
}
