// Stand-in for PeekAndPop: a long press on a registered view shows the peek layout over the screen until the finger lifts.
package com.peekandpop.shalskar.peekandpop;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class PeekAndPop {
    private final Activity activity;
    private final ViewGroup parentViewGroup;
    private final FrameLayout overlay;
    private final View peekView;
    private final ArrayList<Integer> holdAndReleaseIds = new ArrayList<>();
    private OnGeneralActionListener onGeneralActionListener;
    private OnHoldAndReleaseListener onHoldAndReleaseListener;
    private boolean peeking;
    private View heldView;

    private PeekAndPop(Builder builder) {
        activity = builder.activity;
        parentViewGroup = builder.parentViewGroup;
        // The dim overlay and peek view appear and vanish at once; PeekAndPop animates the peek
        // view in on peek and out on pop.
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.argb(150, 0, 0, 0));
        overlay.setClickable(true);
        peekView = activity.getLayoutInflater().inflate(builder.peekLayoutId, overlay, false);
        ((FrameLayout.LayoutParams) peekView.getLayoutParams()).gravity = Gravity.CENTER;
        overlay.addView(peekView);
    }

    public View getPeekView() {
        return peekView;
    }

    public void addHoldAndReleaseView(int id) {
        holdAndReleaseIds.add(id);
    }

    public void setOnGeneralActionListener(OnGeneralActionListener listener) {
        onGeneralActionListener = listener;
    }

    public void setOnHoldAndReleaseListener(OnHoldAndReleaseListener listener) {
        onHoldAndReleaseListener = listener;
    }

    /** The press stays with the long-pressed view, so its later moves and lift are read here, at raw (screen) coordinates. */
    public void addLongClickView(final View view, final int position) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                peek(v, position);
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!peeking)
                    return false;
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_MOVE) {
                    View over = holdViewAt(event.getRawX(), event.getRawY());
                    if (over != heldView) {
                        if (heldView != null && onHoldAndReleaseListener != null)
                            onHoldAndReleaseListener.onLeave(heldView, position);
                        heldView = over;
                        if (heldView != null && onHoldAndReleaseListener != null)
                            onHoldAndReleaseListener.onHold(heldView, position);
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (heldView != null && onHoldAndReleaseListener != null && action == MotionEvent.ACTION_UP)
                        onHoldAndReleaseListener.onRelease(heldView, position);
                    v.setPressed(false);
                    pop(v, position);
                }
                return true;
            }
        });
    }

    private void peek(View view, int position) {
        peeking = true;
        heldView = null;
        if (parentViewGroup != null)
            parentViewGroup.requestDisallowInterceptTouchEvent(true);
        if (overlay.getParent() == null)
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (onGeneralActionListener != null)
            onGeneralActionListener.onPeek(view, position);
    }

    private void pop(View view, int position) {
        peeking = false;
        heldView = null;
        if (parentViewGroup != null)
            parentViewGroup.requestDisallowInterceptTouchEvent(false);
        if (overlay.getParent() != null)
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        if (onGeneralActionListener != null)
            onGeneralActionListener.onPop(view, position);
    }

    private View holdViewAt(float rawX, float rawY) {
        int[] location = new int[2];
        for (int id : holdAndReleaseIds) {
            View v = peekView.findViewById(id);
            if (v == null || !v.isShown())
                continue;
            v.getLocationOnScreen(location);
            if (rawX >= location[0] && rawX < location[0] + v.getWidth() && rawY >= location[1] && rawY < location[1] + v.getHeight())
                return v;
        }
        return null;
    }

    public static class Builder {
        private final Activity activity;
        private int peekLayoutId;
        private ViewGroup parentViewGroup;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder peekLayout(int peekLayoutId) {
            this.peekLayoutId = peekLayoutId;
            return this;
        }

        public Builder parentViewGroupToDisallowTouchEvents(ViewGroup parentViewGroup) {
            this.parentViewGroup = parentViewGroup;
            return this;
        }

        public PeekAndPop build() {
            return new PeekAndPop(this);
        }
    }

    public interface OnGeneralActionListener {
        void onPeek(View longClickView, int position);

        void onPop(View longClickView, int position);
    }

    public interface OnHoldAndReleaseListener {
        void onHold(View view, int position);

        void onLeave(View view, int position);

        void onRelease(View view, int position);
    }
}
