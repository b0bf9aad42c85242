/*
 * Stand-in for the SwipeBackLayout library, which no registry serves: a layout around an
 * activity's content that finishes the activity when the content is dragged from the left edge.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = 1;

    // A drag must start this close to the edge, and go this share of the width, to finish.
    private static final int EDGE_SIZE_DP = 20;
    private static final float SCROLL_THRESHOLD = 0.3f;

    private Activity mActivity;
    private View mContent;
    private boolean mEnable = true;
    private int mEdgeFlags;
    private boolean mTracking;
    private boolean mDragging;
    private float mDownX;

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlags = edgeFlags;
    }

    /** Moves the activity's content into this layout. */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mContent = decor.getChildAt(0);
        decor.removeView(mContent);
        addView(mContent);
        decor.addView(this);
    }

    public void scrollToFinishActivity() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    /** Keeps a touch that starts at the edge, even when no child takes it. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || mTracking || super.onTouchEvent(ev);
    }

    /** True while a drag from the edge owns the gesture. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDragging = false;
            mTracking = mEnable && (mEdgeFlags & EDGE_LEFT) != 0
                    && mDownX <= EDGE_SIZE_DP * getResources().getDisplayMetrics().density;
            return false;
        case MotionEvent.ACTION_MOVE:
            if (!mTracking) {
                return false;
            }
            float dx = Math.max(0, ev.getX() - mDownX);
            if (!mDragging && dx > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                mDragging = true;
            }
            if (mDragging && mContent != null) {
                mContent.setTranslationX(dx);
            }
            return mDragging;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            boolean dragged = mDragging;
            mTracking = false;
            mDragging = false;
            if (dragged && ev.getActionMasked() == MotionEvent.ACTION_UP
                    && ev.getX() - mDownX > getWidth() * SCROLL_THRESHOLD) {
                scrollToFinishActivity();
            } else if (mContent != null) {
                mContent.setTranslationX(0);
            }
            return dragged;
        default:
            return mDragging;
        }
    }
}
