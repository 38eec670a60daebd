/*
 * Supplies a ScrollSelectorView with temperature entries in 0.5-degree steps, padded with a null
 * entry at each end that is drawn as blank text. setRange replaces the entries and notifies
 * observers. indexOf maps a temperature to a selection index. getView renders each entry through a
 * recycled ViewHolder, with an optional text color.
 */
package com.obronex.cumulus.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class TemperatureSpinnerAdapter2 extends BaseAdapter {

    List<Double> values = new ArrayList<Double>();

    /**
     * -1 means no override, so the layout's own text color is kept.
     */
    private int textColorRes = -1;
    private final LayoutInflater inflater;

    public TemperatureSpinnerAdapter2() {
        inflater = (LayoutInflater) CumulusApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setRange(double offset, double last) {
        List<Double> list = new ArrayList<Double>();
        list.add(null);
        // If offset is above last, only the two null padding entries remain.
        for (double d = offset; d <= last; d += .5) {
            list.add(d);
        }
        list.add(null);
        values = list;
        notifyDataSetChanged();
    }

    /**
     * Scans only the non-padding entries for the first one at or above value, and returns one less
     * than its position. For entries null, 20.0, 20.5, 21.0, null, indexOf(20.5) returns 1; a
     * value above every entry returns count - 1, here 4.
     */
    public int indexOf(double value) {
        int count = getCount();
        for (int i = 1; i < count - 1; ++i) {
            Double temp = values.get(i);
            if (temp != null && temp >= value) {
                return i - 1;
            }
        }
        return count - 1;
    }

    public void setTextColorRes(int resId) {
        this.textColorRes = resId;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int i) {
        // Indexes past the end give null, the same as the padding entries.
        if (i < values.size()) {
            return values.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.temperature_spinner_item, parent, false);
            holder = new ViewHolder();
            view.setTag(holder);

            holder.label = (TextView) view.findViewById(android.R.id.text1);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if (position < values.size()) {
            Double value = values.get(position);
            if (value == null) {
                holder.label.setText("");
            } else {
                KeyboardUtils.setTemperature(holder.label, value);
            }
        }
        if (textColorRes != -1) {
            holder.label.setTextColor(CumulusApplication.getAppContext().getResources().getColor(textColorRes));
        }
        return view;
    }

    class ViewHolder {
        TextView label;
    }
}
