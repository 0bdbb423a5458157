/*
 * Lists saved favorites as rows and keeps each row's child views in a view holder, so they are
 * looked up only when a row is first inflated. Each row shows the title, the address and an image
 * that Picasso loads from the favorite's JSON image array, with a category icon as fallback. The
 * delete button shows only while the owning activity is editing. Its clicks go to that activity,
 * which reads the row position from the button's tag.
 */
package com.quasanor.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.arrivalguides.FavoriteActivity;
import com.quasanor.arrivalguides.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;

public class FavoriteAdapter extends ArrayAdapter<Favorite> {
    /**
     * Same list the superclass holds; getView reads items from it by position.
     */
    private List<Favorite> list;
    private FavoriteActivity activity;
    private int resourceId;
    private LayoutInflater inflater;
    private Context context;

    public FavoriteAdapter(FavoriteActivity context, int resource, List<Favorite> objects) {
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
        Favorite f = list.get(position);
        if (v == null) {
            // Inflated with no parent, and the holder goes into the tag so recycled rows skip the
            // findViewById calls.
            v = inflater.inflate(this.resourceId, null);
            ViewHolder holder = new ViewHolder();
            holder.title = ((TextView) v.findViewById(R.id.item_title));
            holder.text = ((TextView) v.findViewById(R.id.item_text));
            holder.image = ((ImageView) v.findViewById(R.id.item_image));
            holder.delete = ((ImageView) v.findViewById(R.id.delete));
            v.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        try {
            // The image field holds a JSON array string, and only its first URL is loaded. Invalid
            // JSON or an empty array throws, and the catch shows the category icon instead.
            JSONArray A = new JSONArray(f.getImageUrl());
            Picasso.with(context).load(A.getString(0))
                    .noFade()
                    .fit()
                    .placeholder(R.drawable.ag_placeholder)
                    .centerCrop()
                    .error(R.drawable.ag_placeholder)
                    .placeholder(R.drawable.ag_placeholder)
                    .into(holder.image);
        } catch (Exception e) {
            holder.image.setImageResource(Icons.getCategoryIcon(f.getArrivalId()));
        }

        holder.title.setText(f.getTitle());
        holder.text.setText(f.getMetaAddress());
        holder.delete.setVisibility(activity.isEditing() ? View.VISIBLE : View.GONE);
        // The position is stored as a string so the activity's click handler can tell which
        // favorite the button belongs to.
        holder.delete.setTag("" + position);
        holder.delete.setOnClickListener(this.activity);
        return v;
    }

    class ViewHolder {
        public TextView title;
        public TextView text;
        public ImageView image;
        public ImageView delete;
    }
}
