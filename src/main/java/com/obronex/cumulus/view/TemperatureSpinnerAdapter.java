/*
 * Fixed three-row spinner adapter whose middle row, index 1, shows a placeholder ("--" by default)
 * while the other rows stay blank. getView reuses a recycled view only when its id is
 * temperature_spinner_wrapper, otherwise inflates a fresh item, and writes the label into its
 * text1 field.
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

public class TemperatureSpinnerAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final String placeholder;

    public TemperatureSpinnerAdapter() {
        this("--");
    }

    public TemperatureSpinnerAdapter(String placeholder) {
        this.placeholder = placeholder;
        this.inflater = (LayoutInflater) CumulusApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Positions 0 and 2 are blank and only 1 gets the placeholder; getItem returns these same
     * labels and every item id is 0.
     */
    public String getLabel(int i) {
        if (i == 1) {
            return placeholder;
        } else {
            return "";
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null || view.getId() != R.id.temperature_spinner_wrapper) {
            view = inflater.inflate(R.layout.temperature_spinner_item, viewGroup, false);
        }
        TextView label = (TextView) view.findViewById(android.R.id.text1);
        label.setText(getLabel(i));
        return view;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object getItem(int i) {
        return getLabel(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
}
