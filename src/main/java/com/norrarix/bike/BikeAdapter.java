/*
 * Feeds a WearableListView from three parallel lists that share one position index: airpair
 * strings, display names and integer statuses. onCreateViewHolder inflates list_item_bike and
 * caches its picture and name views in BikeViewHolder. onBindViewHolder uses those cached views to
 * pick an icon from the status, set the name and tag the row with its airpair string.
 */
package com.norrarix.bike;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BikeAdapter extends WearableListView.Adapter {
    /**
     * The caller's list objects are stored directly rather than copied, so edits the caller makes
     * to them show up on the next bind.
     */
    ArrayList<String> bikeAirpair;
    ArrayList<String> bikeName;
    ArrayList<Integer> bikeStatus;
    LayoutInflater layoutInflater;

    public BikeAdapter(Context context, ArrayList<String> bikeAirpair, ArrayList<String> bikeName, ArrayList<Integer> bikeStatus) {
        this.bikeAirpair = bikeAirpair;
        this.bikeName = bikeName;
        this.bikeStatus = bikeStatus;
        layoutInflater = LayoutInflater.from(context);
    }

    public static class BikeViewHolder extends WearableListView.ViewHolder {
        private ImageView imageView;
        private TextView textView;

        public BikeViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.bike_picture);
            textView = (TextView) itemView.findViewById(R.id.bike_name);
        }
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BikeAdapter.BikeViewHolder(layoutInflater.inflate(R.layout.list_item_bike, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        BikeAdapter.BikeViewHolder bikeHolder = (BikeAdapter.BikeViewHolder) holder;

        int incarStatus = bikeStatus.get(position);
        ImageView incarImageView = bikeHolder.imageView;
        TextView incarTextView = bikeHolder.textView;

        // Status 2 shows the danger icon and 1 the gray icon; any other value, such as 0 or an
        // unknown code, falls through to the ok icon.
        if (incarStatus == 2) {
            incarImageView.setImageResource(R.mipmap.ic_bike_danger);
        } else if (incarStatus == 1) {
            incarImageView.setImageResource(R.mipmap.ic_bike_gray);
        } else {
            incarImageView.setImageResource(R.mipmap.ic_bike_ok);
        }
        incarTextView.setText(bikeName.get(position));
        // The click listener in BikeListActivity reads this tag back to choose which bike to open.
        bikeHolder.itemView.setTag(bikeAirpair.get(position));
    }

    @Override
    public int getItemCount() {
        // The count comes only from the airpair list, so bikeName and bikeStatus must be at least
        // as long, or get() throws during binding.
        return bikeAirpair.size();
    }
}
