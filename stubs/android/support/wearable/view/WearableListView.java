// Stand-in for the wearable support UI (not served): a vertical list of the adapter's rows, bound
// at the next layout as a recycler view binds them. The first row is the centred one; a tap on a
// row reports its holder to the click listener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class WearableListView extends LinearLayout {
    private ClickListener clickListener;
    private Adapter adapter;

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter {
        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();
    }

    public WearableListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapter != null) {
            bind(adapter);
            // The adapter is dropped after one bind, so later data changes never show; the real
            // list keeps its adapter.
            adapter = null;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void bind(Adapter adapter) {
        removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // The view type is always 0 here, unlike the real list, which asks getItemViewType.
            final ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, position);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(holder);
                    }
                }
            });
            addView(holder.itemView);
            if (holder.itemView instanceof OnCenterProximityListener) {
                OnCenterProximityListener row = (OnCenterProximityListener) holder.itemView;
                if (position == 0) {
                    row.onCenterPosition(false);
                } else {
                    row.onNonCenterPosition(false);
                }
            }
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
