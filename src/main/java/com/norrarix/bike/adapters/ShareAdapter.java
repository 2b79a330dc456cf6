/*
 * Lists the e-mail of each Share, one per row, in rows inflated from the given layout and reused
 * when recycled.
 */
package com.norrarix.bike.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrarix.bike.data.Share;

import java.util.List;

/**
 * The shares of a bike, one row per shared e-mail.
 */
public class ShareAdapter extends ArrayAdapter<Share> {
    private final int resource;

    public ShareAdapter(Context context, int resource, List<Share> shares) {
        super(context, resource, shares);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).email);
        return convertView;
    }
}
