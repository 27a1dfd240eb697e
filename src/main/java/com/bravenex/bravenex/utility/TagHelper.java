/*
 * Places tag tooltips for users and products over a view, and converts tag points between pixels
 * and percentages of the view size. addTag inflates a tooltip and fills it from the tagged object.
 * It then positions the tooltip and its pointer triangle after the first layout pass, when
 * measured sizes exist. The list methods rebuild product or user tags with converted points,
 * keeping either the whole tagged object or a copy that holds only its id. The percent conversion
 * divides both x and y by one size, so each coordinate is a percentage of that single length.
 */
package com.bravenex.bravenex.utility;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.models.ProductForTag;
import com.bravenex.bravenex.models.ProductTag;
import com.bravenex.bravenex.models.User;
import com.bravenex.bravenex.models.UserTag;

import java.util.ArrayList;

public class TagHelper {

    /**
     * Inflates a tag tooltip into parentView and places it once it has been measured. pointInPixel
     * is clamped in place, so the caller's Point changes too. The dismiss icon is tagged with
     * tagId, the user's or product's id, so its click can tell which tag it belongs to.
     */
    public static View addTag(final ViewGroup parentView, final Point pointInPixel, final Activity context, Object object, final int tagId, int layoutId) {
        // If user was dropping the tagging in a position out of the imageView, we should just take its preferable position (X OR Y)
        if (pointInPixel.x < 0)
            pointInPixel.x = 0;
        if (pointInPixel.x > parentView.getMeasuredWidth())
            pointInPixel.x = parentView.getMeasuredWidth();


        if (pointInPixel.y < 0)
            pointInPixel.y = 0;
        if (pointInPixel.y > parentView.getMeasuredHeight())
            pointInPixel.y = parentView.getMeasuredHeight();


        final View tooltipLayout = context.getLayoutInflater().inflate(layoutId, null);
        final TextView text = tooltipLayout.findViewById(R.id.txt_text);
        ImageView img_dismiss = tooltipLayout.findViewById(R.id.img_dismiss);
        img_dismiss.setTag(tagId);
        // Any other object type leaves the text views as inflated. For a product, the old price is
        // struck through next to the final price.
        if (object instanceof User) {
            text.setText(((User) object).getUsername());
        } else if (object instanceof ProductForTag) {
            TextView price = tooltipLayout.findViewById(R.id.txt_price);
            TextView old_price = tooltipLayout.findViewById(R.id.txt_old_price);
            text.setText(((ProductForTag) object).getDisplayText());
            price.setText(String.valueOf(((ProductForTag) object).getFinalPrice()));
            old_price.setText(((ProductForTag) object).getPrice());
            old_price.setPaintFlags(old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }


        parentView.addView(tooltipLayout);


        // Measured sizes are zero until layout has run, so positioning waits for the first global
        // layout. The listener then unregisters itself at once, so positioning runs for that pass
        // only.
        tooltipLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                tooltipLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final ImageView img_bottom_triangle = tooltipLayout.findViewById(R.id.img_bottom_triangle);
                final ImageView img_top_triangle = tooltipLayout.findViewById(R.id.img_top_triangle);
                final int triangleSize = context.getResources().getDimensionPixelOffset(R.dimen.tooltip_triangle_size);

                // Center the tag
                tooltipLayout.setX(pointInPixel.x - tooltipLayout.getMeasuredWidth() / 2);
                tooltipLayout.setY(pointInPixel.y - triangleSize / 2);

                // Set tag's position to true place, if the tag is out of the imageView
                if (tooltipLayout.getX() + tooltipLayout.getMeasuredWidth() > parentView.getMeasuredWidth()) {
                    tooltipLayout.setX(parentView.getMeasuredWidth() - tooltipLayout.getMeasuredWidth());
                }
                if (tooltipLayout.getX() <= 0) {
                    tooltipLayout.setX(0);
                }
                if (tooltipLayout.getY() < -triangleSize / 2) {
                    tooltipLayout.setY(-triangleSize / 2);
                }
                if (tooltipLayout.getY() + (tooltipLayout.getMeasuredHeight() - triangleSize / 2) >= parentView.getMeasuredHeight()) {
                    tooltipLayout.setY(parentView.getMeasuredHeight() - (tooltipLayout.getMeasuredHeight() - triangleSize / 2));
                }

                // Set triangle corresponding to tag position, if the tag is out of the imageView
                if (0 < tooltipLayout.getX() && tooltipLayout.getX() + tooltipLayout.getMeasuredWidth() < parentView.getMeasuredWidth()) {
                    img_top_triangle.setX((tooltipLayout.getMeasuredWidth() / 2) - (triangleSize / 2));
                }
                // When the point lies within one tooltip height of the bottom and the bottom
                // triangle is hidden, the tooltip flips above the point with the triangle below
                // it. Otherwise a hidden top triangle is shown and the tooltip moves down by one
                // triangle.
                if (pointInPixel.y >= parentView.getMeasuredHeight() - tooltipLayout.getMeasuredHeight() && img_bottom_triangle.getVisibility() == View.GONE) {
                    img_top_triangle.setVisibility(View.GONE);
                    img_bottom_triangle.setVisibility(View.VISIBLE);
                    tooltipLayout.setY(pointInPixel.y + triangleSize / 2 - tooltipLayout.getMeasuredHeight());
                } else if (pointInPixel.y < parentView.getMeasuredHeight() - (tooltipLayout.getMeasuredHeight() - 1) && img_top_triangle.getVisibility() == View.GONE) {
                    float y = tooltipLayout.getY();
                    img_top_triangle.setVisibility(View.VISIBLE);
                    img_bottom_triangle.setVisibility(View.GONE);
                    tooltipLayout.setY(y + triangleSize);
                }

                // The bottom triangle always takes the top triangle's x, so only the top
                // triangle's position is computed.
                img_bottom_triangle.setX(img_top_triangle.getX());

                // When the tooltip is pinned to the right edge, the triangle moves under the point
                // but stays at least 15 plus one triangle from the right side. For example, with
                // parent 1080, width 300, point 1050 and triangle 20, the tooltip x is 780 and
                // 1050-780-10 gives 260, which is under the cap of 265.
                if (tooltipLayout.getX() + tooltipLayout.getMeasuredWidth() >= parentView.getMeasuredWidth()) {
                    int newTrianglePosition = (int) Math.abs(tooltipLayout.getX() - pointInPixel.x) - (triangleSize / 2);
                    if (newTrianglePosition > (tooltipLayout.getMeasuredWidth() - (15 + triangleSize)))
                        newTrianglePosition = tooltipLayout.getMeasuredWidth() - (15 + triangleSize);
                    if (newTrianglePosition < tooltipLayout.getMeasuredWidth() - 15)
                        img_top_triangle.setX(newTrianglePosition);
                    else
                        img_top_triangle.setX(tooltipLayout.getMeasuredWidth() - 15);

                    img_bottom_triangle.setX(img_top_triangle.getX());
                } else if (tooltipLayout.getX() <= 0) {
                    // At the left edge the tooltip x is 0, so the offset is the point's x minus
                    // half a triangle, kept at least 15 from the left side.
                    int newTrianglePosition = Math.abs(pointInPixel.x) - (triangleSize / 2);
                    if (newTrianglePosition > 15)
                        img_top_triangle.setX(newTrianglePosition);
                    else
                        img_top_triangle.setX(15);

                    img_bottom_triangle.setX(img_top_triangle.getX());
                }
            }
        });

        return tooltipLayout;
    }

    /**
     * Both overloads use one size for x and for y. For example, (540, 270) in a size of 1080 gives
     * (50.0, 25.0).
     */
    public static DoublePoint convertPixelPointToPercentage(Point pointInPixel, int sizeInPixel) {
        return new DoublePoint(convertPixelDistanceToPercentage(pointInPixel.x, sizeInPixel), convertPixelDistanceToPercentage(pointInPixel.y, sizeInPixel));
    }

    public static DoublePoint convertPixelPointToPercentage(DoublePoint pointInPixel, int sizeInPixel) {
        return new DoublePoint(convertPixelDistanceToPercentage(pointInPixel.getX(), sizeInPixel), convertPixelDistanceToPercentage(pointInPixel.getY(), sizeInPixel));
    }

    /**
     * The result is truncated, e.g. 33.3 of 1080 gives 359.
     */
    public static Point convertPercentagePointToPixel(DoublePoint pointInPercent, int sizeInPixel) {
        return new Point(convertPercentageDistanceToPixel(pointInPercent.getX(), sizeInPixel), convertPercentageDistanceToPixel(pointInPercent.getY(), sizeInPixel));
    }

    /**
     * Each tag is rebuilt rather than changed. When keepWholeProduct is false, only the product's
     * id is kept, and a null product throws.
     */
    public static ArrayList<ProductTag> getProductTagsInPercent(ArrayList<ProductTag> productTags, int viewSizeInPixel, boolean keepWholeProduct) {
        ArrayList<ProductTag> productTagsToUpload = new ArrayList<>();

        for (ProductTag productTag : productTags) {

            ProductForTag productForTag = keepWholeProduct ? productTag.getProductForTag() : new ProductForTag().setId(productTag.getProductForTag().getId());
            DoublePoint point = convertPixelPointToPercentage(productTag.getPoint(), viewSizeInPixel);


            productTagsToUpload.add(new ProductTag(productForTag, point));

        }

        return productTagsToUpload;
    }

    public static ArrayList<ProductTag> getProductTagsInPixel(ArrayList<ProductTag> productTags, int viewSizeInPixel, boolean keepWholeProduct) {
        ArrayList<ProductTag> productTagsInPixel = new ArrayList<>();

        for (ProductTag productTag : productTags) {

            // The pixel point is truncated to whole pixels before it is stored back as a
            // DoublePoint.
            Point pointInPixel = convertPercentagePointToPixel(productTag.getPoint(), viewSizeInPixel);

            ProductForTag productForTag = keepWholeProduct ? productTag.getProductForTag() : new ProductForTag().setId(productTag.getProductForTag().getId());
            productTagsInPixel.add(new ProductTag(productForTag, new DoublePoint(pointInPixel.x, pointInPixel.y)));

        }
        return productTagsInPixel;
    }

    public static ArrayList<UserTag> getUserTagsInPercent(ArrayList<UserTag> userTags, int viewSizeInPixel, boolean keepWholeUser) {
        ArrayList<UserTag> userTagsToUpload = new ArrayList<>();

        for (UserTag userTag : userTags) {

            // As with products, when keepWholeUser is false only the user's id is kept, with false
            // passed as the second constructor argument.
            User user = keepWholeUser ? userTag.getUser() : new User(userTag.getUser().getId(), false);
            DoublePoint point = convertPixelPointToPercentage(userTag.getPoint(), viewSizeInPixel);


            userTagsToUpload.add(new UserTag(user, point));

        }
        return userTagsToUpload;
    }

    public static ArrayList<UserTag> getUserTagsInPixel(ArrayList<UserTag> userTags, int viewSizeInPixel, boolean keepWholeUser) {
        ArrayList<UserTag> userTagsInPixel = new ArrayList<>();

        for (UserTag userTag : userTags) {
            Point pointInPixel = convertPercentagePointToPixel(userTag.getPoint(), viewSizeInPixel);
            User user = keepWholeUser ? userTag.getUser() : new User(userTag.getUser().getId(), false);
            userTagsInPixel.add(new UserTag(user, new DoublePoint(pointInPixel.x, pointInPixel.y)));

        }

        return userTagsInPixel;
    }


    public static int convertPercentageDistanceToPixel(double distanceInPercent, int sizeInPixel) {
        // The multiplication comes before the division, and the cast truncates toward zero. So
        // 50.0 of 1080 gives 540, and 0.05 of 1080 gives 0.
        return (int) (distanceInPercent * sizeInPixel / 100);
    }

    public static double convertPixelDistanceToPercentage(double distanceInPixel, double sizeInPixel) {
        // The division is done in doubles, so a size of 0 gives Infinity, or NaN for a distance of
        // 0, instead of throwing.
        return distanceInPixel * 100 / sizeInPixel;
    }

}
