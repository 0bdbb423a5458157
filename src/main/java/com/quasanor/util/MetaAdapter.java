/*
 * Shows meta entries as rows of icon, label and value, with both the icon and the label derived
 * from the entry's key.
 */
package com.quasanor.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.arrivalcore.core.Meta;
import com.quasanor.arrivalguides.R;

import java.util.ArrayList;

public class MetaAdapter extends ArrayAdapter<Meta> {
    private final Context context;
    private final ArrayList<Meta> values;

    public MetaAdapter(Context context, ArrayList<Meta> values) {
        super(context, R.layout.row_meta, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Meta m = values.get(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call because convertView is not reused.
        View rowView = inflater.inflate(R.layout.row_meta, parent, false);
        TextView title = (TextView) rowView.findViewById(R.id.item_title);
        TextView text = (TextView) rowView.findViewById(R.id.item_text);
        ImageView image = (ImageView) rowView.findViewById(R.id.item_image);
        // Icons resolves the key through the current IconFinder, which falls back to a default
        // icon for unknown keys.
        image.setImageResource(Icons.getMetaIcon(m.getKey()));
        // The label comes from Meta.getLabelResource for the key, and the value text comes
        // straight from the entry.
        title.setText(Meta.getLabelResource(m.getKey()));
        text.setText(m.getValue());
        return rowView;
    }

    /**
     * Reads the constructor's list, the same one the superclass shows.
     */
    public Meta getMeta(int position) {
        return values.get(position);
    }
}
