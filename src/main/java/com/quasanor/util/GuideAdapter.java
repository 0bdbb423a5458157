package com.quasanor.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.arrivalguides.OfflineGuidesActivity;
import com.quasanor.arrivalguides.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Adapter for the cells of the offline guides grid. Cells are recycled through a ViewHolder, and
 * the OfflineGuidesActivity decides whether the delete marks show.
 */
public class GuideAdapter extends ArrayAdapter<CityGuide> {
    private List<CityGuide> list;
    private OfflineGuidesActivity activity;
    private int resourceId;
    private LayoutInflater inflater;
    private Context context;

    public GuideAdapter(OfflineGuidesActivity context, int resource, List<CityGuide> objects) {
        super(context, resource, objects);
        list = objects;
        this.activity = context;
        this.resourceId = resource;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        CityGuide g = list.get(position);
        if (v == null) {
            v = inflater.inflate(this.resourceId, null);
            ViewHolder holder = new ViewHolder();
            holder.title = ((TextView) v.findViewById(R.id.item_title));
            holder.image = ((ImageView) v.findViewById(R.id.item_image));
            holder.delete = ((ImageView) v.findViewById(R.id.delete));
            v.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        try {
            // An empty url makes Picasso throw; the placeholder shows then.
            Picasso.with(context).load(g.getImageUrl())
                    .noFade()
                    .fit()
                    .placeholder(R.drawable.ag_placeholder)
                    .centerCrop()
                    .error(R.drawable.ag_placeholder)
                    .into(holder.image);
        } catch (Exception e) {
            holder.image.setImageResource(R.drawable.ag_placeholder);
        }

        holder.title.setText(g.getTitle());
        // The mark only shows the mode; a tap on the cell itself removes the guide.
        holder.delete.setVisibility(activity.isEditing() ? View.VISIBLE : View.GONE);
        return v;
    }

    class ViewHolder {
        public TextView title;
        public ImageView image;
        public ImageView delete;
    }
}
