/*
 * Shows a list of text items, each beside an icon from a parallel array, with a check mark on the
 * one row chosen at construction. Every row except the first also shows the requirespremium text
 * on a second line. Rows are recycled through a holder kept in the view tag. The context must be
 * an Activity because its layout inflater is used.
 */
package de.calvalio.weather.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import de.calvalio.weather.R;

public class IconListAdapter extends ArrayAdapter <CharSequence> {

    /**
     * Indexed by row position, so it needs at least as many entries as there are items.
     */
    private int[] icons = null;
    private int selectedIndex = 0;
    private Context context = null;

    public IconListAdapter (Context context, int resourceId,
                            CharSequence[] items, int[] icons, int selectedIndex) {

        super(context, resourceId, items);
        this.selectedIndex = selectedIndex;
        this.icons = icons;
        this.context = context;

    }


    @Override
    public View getView(int pos, View inView, ViewGroup parent) {
        IconViewHolder holder;
        if (inView == null) {
            // This cast throws ClassCastException if the adapter was built with a context that is
            // not an Activity.
            LayoutInflater inflate = ((Activity) context).getLayoutInflater();
            // Inflate the view
            inView = inflate.inflate(R.layout.listviewadapter, parent, false);

            // Sets all the components of the viewholder
            holder = new IconViewHolder();
            holder.icon = (ImageView) inView.findViewById(R.id.icon); // Icon
            holder.checkedText = (CheckedTextView) inView.findViewById(R.id.check); // textview
            holder.secondLine = (TextView) inView.findViewById(R.id.secondLine); // textview

            inView.setTag(holder);
        } else {
            holder = (IconViewHolder) inView.getTag();
        }

        holder.icon.setImageResource(icons[pos]);
        holder.checkedText.setText(getItem(pos));
        // Set on every call, with empty text for row 0, so a recycled row never keeps another
        // row's label.
        holder.secondLine.setText(pos != 0 ? context.getText(R.string.requirespremium) : "");

        // Both branches are needed because a recycled row keeps its previous checked state.
        if (pos == selectedIndex) {
            holder.checkedText.setChecked(true);
        } else {
            holder.checkedText.setChecked(false);
        }

        return inView;
    }

    static class IconViewHolder {
        ImageView icon;
        CheckedTextView checkedText;
        TextView secondLine;
    }


}
