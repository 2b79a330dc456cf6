/*
 * Gives a Button pressed-state feedback by tinting its background while touched, and calls the
 * subclass's onTap when the finger lifts.
 */
package com.norrarix.bike.utils;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public abstract class ButtonTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {


        // Returns true for every action, so the view consumes the whole gesture; v must be a
        // Button or the casts throw.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                Button btn = (Button) v;
                btn.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:

                onTap(v);
                // Falls through: the tint goes when the finger lifts, as on cancel.
            case MotionEvent.ACTION_CANCEL:

                Button view = (Button) v;
                view.getBackground().clearColorFilter();
                view.invalidate();
                break;
        }
        return true;

    }

    public abstract void onTap(View v);

}
