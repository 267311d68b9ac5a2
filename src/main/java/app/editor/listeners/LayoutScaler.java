package app.editor.listeners;

import android.graphics.Matrix;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Fits a 744 x 922 design into the target view, keeping its aspect ratio and centring it in the
 * leftover space.
 */
public class LayoutScaler {

    public ImageView imageView;
    public double scaledWidth;
    public double headerHeight;
    public double bodyHeight;
    public int originLeft;
    public int originTop;
    public double verticalPadding;
    public double horizontalPadding;
    public double scale;

    public LayoutScaler(ImageView targetView, ImageView headerView, ImageView bodyView) {
        double heightScale, widthScale;

        imageView = bodyView;
        headerView.getHeight();

        // align with target layout position
        originTop = targetView.getTop();
        originLeft = targetView.getLeft();

        // scale to fit the target view
        heightScale = (double)targetView.getHeight() / 922d; // original height
        widthScale = (double)targetView.getWidth() / 744d; // original width
        // The smaller factor wins so both sides fit. A 1000-wide, 1844-high target gives 1844/922
        // = 2 and 1000/744 ≈ 1.344, so the scale is 1.344.
        scale = Math.min(heightScale,widthScale);
        headerHeight = 382d * scale; // header height
        bodyHeight = 390d * scale; // body height
        scaledWidth = 744d * scale; // container width

        // move to center of available space
        verticalPadding = 0;
        // Only the axis that did not set the scale gets padding. With the numbers above, vertical
        // padding is (1844 - 922*1.344) / 2 ≈ 302.
        if(heightScale != scale)
            verticalPadding = (targetView.getHeight()-(922d*scale)) / 2d;
        horizontalPadding = 0;
        if(widthScale != scale)
            horizontalPadding = (targetView.getWidth()-(744d*scale)) / 2d;

        // resize layout (initial layout params for images)
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                (int)scaledWidth, // width
                (int)(headerHeight + bodyHeight));
        headerView.setLayoutParams(imgParams);
        imgParams.leftMargin = originLeft + (int) horizontalPadding;
        // set margin top
        imgParams.topMargin = originTop + (int) verticalPadding;
        // scale image contents
        scaleImage(headerView);

        // adjust body overlay view as well
        imgParams = new RelativeLayout.LayoutParams(
                (int)scaledWidth, // width
                (int)(headerHeight + bodyHeight));
        imageView.setLayoutParams(imgParams);
        imgParams.leftMargin = originLeft + (int) horizontalPadding;
        // set margin top
        imgParams.topMargin = originTop + (int) verticalPadding;
        // scale image contents of body
        scaleImage(imageView);
    }

    public final void scaleImage(ImageView view) {
        Matrix m = view.getImageMatrix();
        // desired pixel width / original pixel width = scaling factor
        float scaleW = (float) scaledWidth / view.getDrawable().getIntrinsicWidth();
        // apply the scaling factor to the matrix
        m.setScale(scaleW, scaleW, 0, 0);
        // apply the matrix to the ImageView
        view.setImageMatrix(m);
        view.invalidate();
    }

    public void resizeBody(double height) {
        // height is a fraction of the full body: 0 gives just the header height, and 1 gives
        // 382*scale + 390*scale.
        bodyHeight = headerHeight + (390d * scale * height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)(744d * scale), // width
                (int)bodyHeight);
        // refresh layout
        imageView.setLayoutParams(params);
        params.leftMargin = originLeft + (int) horizontalPadding;
        params.topMargin = originTop + (int) verticalPadding;
    }
}
