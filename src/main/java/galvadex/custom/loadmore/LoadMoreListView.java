/*
 * Behaves exactly as a plain ListView, with only the constructor that layout inflation calls.
 */
package galvadex.custom.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The voucher list. VoucherListFragment gives it an adapter and an item click listener and asks
 * nothing more of it.
 */
public class LoadMoreListView extends ListView {

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
