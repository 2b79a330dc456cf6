/*
 * Binds each Bike to a row inflated from the layout given to the constructor, and reuses recycled
 * rows through a ViewHolder kept as the row's tag. The picture is decoded from an external file
 * named after the bike's airpair. When that file cannot be decoded, the row falls back to an icon
 * chosen by ownership.
 */
package com.norrarix.bike.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.bike.R;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.utils.DeviceInfo;

import java.util.List;

/**
 * The user's bikes as list rows (Main) or grid tiles (MainMySpin, grid true), laid out by the given
 * resource: the bike's picture and name.
 * Each row's tag is its ViewHolder, which carries the airpair.
 */
public class BikeAdapter2 extends ArrayAdapter<Bike> {
    private final int resource;

    /**
     * airPair is public and is rewritten at every bind, so a recycled row's tag always names the
     * bike the row currently shows.
     */
    public static class ViewHolder {
        public String airPair;
        ImageView picture;
        TextView name;
    }

    public BikeAdapter2(Context context, int resource, List<Bike> bikes, boolean grid) {
        super(context, resource, bikes);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The layout must hold views with the ids bike_picture and bike_name. A recycled row
            // already has its holder and skips these lookups.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.picture = (ImageView) convertView.findViewById(R.id.bike_picture);
            holder.name = (TextView) convertView.findViewById(R.id.bike_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Bike bike = getItem(position);
        holder.airPair = bike.airpair;
        holder.name.setText(bike.name);
        Bitmap picture = BitmapFactory.decodeFile(DeviceInfo.getExternalFile(bike.airpair).getAbsolutePath());
        // decodeFile gives null when the file is missing or is not an image. Shared bikes
        // (ownership 0) then show the gray icon and owned ones the normal icon.
        if (picture == null) {
            holder.picture.setImageResource(bike.ownership == 0 ? R.mipmap.ic_bike_gray : R.mipmap.ic_bike_ok);
        } else {
            holder.picture.setImageBitmap(picture);
        }
        return convertView;
    }
}
