/*
 * Dispatches touches to the children as a LinearLayout would. When none of them consumes an event,
 * it forwards a copy to the default recipient, translated into that view's coordinates. With no
 * default set, it behaves exactly like its superclass.
 */
package com.melrolia.safebox.lock.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/** A LinearLayout that hands touches no child consumed to one default view. */
public class LinearLayoutWithDefaultTouchRecepient extends LinearLayout {

    private final Rect mTempRect = new Rect();
    private View mDefaultTouchRecepient;

    public LinearLayoutWithDefaultTouchRecepient(Context context) {
        super(context);
    }

    public LinearLayoutWithDefaultTouchRecepient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultTouchRecepient(View defaultTouchRecepient) {
        mDefaultTouchRecepient = defaultTouchRecepient;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mDefaultTouchRecepient == null) {
            return super.dispatchTouchEvent(ev);
        }
        if (super.dispatchTouchEvent(ev)) {
            return true;
        }
        mTempRect.set(0, 0, 0, 0);
        // Starting from the origin, the rect becomes the offset into the recipient; with no
        // scrolling, a recipient at left 40, top 100 turns a touch at (50, 120) into (10, 20).
        offsetRectIntoDescendantCoords(mDefaultTouchRecepient, mTempRect);
        // Works on a copy so the caller's event keeps its coordinates; the copy is recycled once
        // dispatched.
        MotionEvent forwarded = MotionEvent.obtain(ev);
        forwarded.offsetLocation(mTempRect.left, mTempRect.top);
        boolean handled = mDefaultTouchRecepient.dispatchTouchEvent(forwarded);
        forwarded.recycle();
        return handled;
    }
}
