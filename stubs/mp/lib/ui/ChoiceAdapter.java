/*
 * Stand-in for the carrier-billing SDK's ChoiceAdapter (the SDK is not served): single-choice rows
 * of an item with its price, where there is one.
 */
package mp.lib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ChoiceAdapter extends BaseAdapter {

    private final Context context;
    private final String[] items;
    private final String[] prices;

    public ChoiceAdapter(Context context, String[] items, String[] prices) {
        this.context = context;
        this.items = items;
        this.prices = prices;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        row.setText(prices[position] == null ? items[position] : items[position] + "  " + prices[position]);
        return row;
    }
}
