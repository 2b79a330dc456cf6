/*
 * Row layout for the bike list that reacts to WearableListView's center-proximity callbacks: the
 * item at the center is drawn fully opaque with 20dip name text, and every other item fades to
 * half opacity with 16dip text. The picture and name views are looked up once after inflation, so
 * the callbacks rely on onFinishInflate having run and on the layout containing both ids.
 */
package com.norrarix.bike;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BikeLinearLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {
    private ImageView incarPicture;
    private TextView incarName;

    public BikeLinearLayout(Context context) {
        super(context);
    }

    public BikeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BikeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These are the views whose properties we'll modify.
        incarPicture = (ImageView) findViewById(R.id.bike_picture);
        incarName = (TextView) findViewById(R.id.bike_name);
    }

    @Override
    // WearableListView.OnCenterProximityListener implementation
    public void onCenterPosition(boolean animate) {
        incarPicture.setAlpha(1f);
        incarName.setAlpha(1f);
        // Sizes are in dip rather than sp, so they do not follow the system font-scale setting.
        incarName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    }

    @Override
    // WearableListView.OnCenterProximityListener implementation
    public void onNonCenterPosition(boolean animate) {
        incarPicture.setAlpha(0.5f);
        incarName.setAlpha(0.5f);
        incarName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    }
}
