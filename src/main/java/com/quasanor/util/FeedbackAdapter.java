/*
 * Shows feedback entries as rows, each with a title and a rounded image whose stroke background
 * marks whether the entry is checked.
 */
package com.quasanor.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quasanor.arrivalguides.R;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;

public class FeedbackAdapter extends ArrayAdapter<Feedback> {
    private final Context context;
    private final ArrayList<Feedback> values;

    public FeedbackAdapter(Context context, ArrayList<Feedback> values) {
        super(context, R.layout.row_feedback, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call because convertView is not reused, so scrolling
        // builds new views each time.
        Feedback f = values.get(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_feedback, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.item_title);
        textView.setText(f.getTitle());
        RoundedImageView imageView = (RoundedImageView) rowView.findViewById(R.id.item_image);
        // Checked entries get the gray stroke and unchecked ones the bright feedback stroke.
        imageView.setBackgroundResource(f.isChecked()? R.drawable.rounded_stroke_gray_light:R.drawable.rounded_stroke_color_bright_feedback);


        return rowView;
    }
}
