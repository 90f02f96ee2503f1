/*
 * Renders QuantityItem menu entries as single TextView rows, using a layout and text view id
 * chosen by the caller. The row whose position equals the static selectedPosition is highlighted.
 * It gets a main_btn_color background, white text and the drawable from getLimit. Every other row
 * gets a white background, gray text and the getQuantity drawable. Row height and drawable padding
 * depend on screen density.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvadex.cityexplorer.R;
import com.galvadex.cex.model.QuantityItem;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.FontUtils;

import java.util.List;

public class SubMenuAdapter extends BaseAdapter {
    private Context context;
    private int layoutResId;
    private int textViewId;
    private List<QuantityItem> items;
    /**
     * Kept as a field but reassigned at the start of every getView call, so it only ever refers to
     * the row being bound.
     */
    private MenuViewHolder holder;
    private Typeface font;

    /**
     * Shared by every instance, because it is static. It starts at -2, which equals no row
     * position, so nothing is highlighted until it is set. Rows pick up a change only when they
     * are bound again.
     */
    public static int selectedPosition = -2;

    public SubMenuAdapter(Context context, int layoutResId, int textViewId, List<QuantityItem> items) {
        super();

        this.context = context;
        this.layoutResId = layoutResId;
        this.textViewId = textViewId;
        this.items = items;
        // The asset font is read once per adapter rather than once per row.
        this.font = Typeface.createFromAsset(this.context.getAssets(), "fonts/dinlight.ttf");

    }

    public QuantityItem getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResId, parent, false);

            holder = new MenuViewHolder();
            holder.label = (TextView) convertView.findViewById(textViewId);

            // Applied only when the row is inflated. Each bind then replaces the typeface with
            // FontUtils.getTypeface.
            holder.label.setTypeface(font);
            holder.label.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            convertView.setTag(holder);

        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        holder.label.setText(getMenuItem(position).getName());
        holder.label.setTypeface(FontUtils.getTypeface(context));

        // setHeight and setCompoundDrawablePadding take pixels. A density of 2.0 or more gives 110
        // and 20, and a density of 1.5 gives 70 and 10.
        if(AppUtils.getDensity(context) >= 2.0){
            holder.label.setHeight(110);
            holder.label.setCompoundDrawablePadding(20);
        } else{
            holder.label.setHeight(70);
            holder.label.setCompoundDrawablePadding(10);
        }


        if(selectedPosition == position) {
            // getLimit and getQuantity are used as drawable resource ids for the left drawable;
            // the zeros clear the top, right and bottom drawables.
            holder.label.setCompoundDrawablesWithIntrinsicBounds(getMenuItem(position).getLimit(), 0, 0, 0);
            holder.label.setBackgroundColor(context.getResources().getColor(R.color.main_btn_color));
            holder.label.setTextColor(Color.WHITE);
        } else {
            holder.label.setCompoundDrawablesWithIntrinsicBounds(getMenuItem(position).getQuantity(), 0, 0, 0);
            holder.label.setBackgroundColor(Color.WHITE);
            holder.label.setTextColor(context.getResources().getColor(R.color.light_gray_text));
        }

        return convertView;
    }

    private class MenuViewHolder {
        public TextView label;
    }
}
