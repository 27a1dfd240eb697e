// Stand-in for SimpleTooltip: the given layout, with its text, and an arrow shown in a PopupWindow beside the anchor view.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    private final Builder builder;
    private PopupWindow popupWindow;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        Context context = builder.context;
        View content = LayoutInflater.from(context).inflate(builder.layoutId, null, false);
        TextView textView = content.findViewById(builder.textViewId);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);

        // The arrow points at the anchor: below the content when the tooltip sits above it, above the content otherwise.
        boolean above = builder.gravity == Gravity.TOP;
        int arrowSize = (int) (12 * context.getResources().getDisplayMetrics().density);
        Path path = new Path();
        path.moveTo(0, above ? 0 : 1);
        path.lineTo(1, above ? 0 : 1);
        path.lineTo(0.5f, above ? 1 : 0);
        path.close();
        ShapeDrawable arrowDrawable = new ShapeDrawable(new PathShape(path, 1, 1));
        arrowDrawable.getPaint().setColor(builder.arrowColor);
        View arrow = new View(context);
        arrow.setBackground(arrowDrawable);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, arrowSize / 2);
        arrowParams.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) builder.padding;
        box.setPadding(padding, padding, padding, padding);
        box.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(arrow, above ? 1 : 0, arrowParams);
        box.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int[] location = new int[2];
        builder.anchorView.getLocationOnScreen(location);
        int x = location[0] + builder.anchorView.getWidth() / 2 - box.getMeasuredWidth() / 2;
        // Any gravity other than Gravity.TOP puts the tooltip below the anchor here, whereas the
        // library also places it at the start, end or centre.
        int y = above ? location[1] - box.getMeasuredHeight() - (int) builder.margin
                : location[1] + builder.anchorView.getHeight() + (int) builder.margin;
        // This popup does not close on touches and stays until dismiss(); the library by default
        // dismisses the tooltip on a touch inside or outside it.
        popupWindow = new PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (builder.animated)
            popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
        popupWindow.showAtLocation(builder.anchorView, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;
        private boolean animated;
        private int arrowColor;
        /**
         * Padding, margin, arrow colour and text colour start at zero here, where the library
         * falls back to its own default sizes and colours.
         */
        private float padding;
        private float margin;
        private int layoutId;
        private int textViewId;
        private int textColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        public Builder padding(float padding) {
            this.padding = padding;
            return this;
        }

        public Builder margin(float margin) {
            this.margin = margin;
            return this;
        }

        public Builder contentView(int layoutId, int textViewId) {
            this.layoutId = layoutId;
            this.textViewId = textViewId;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /** This stand-in draws no overlay behind the tooltip, transparent or not. */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
