package com.valtaren.primadeskclient.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.valtaren.primadeskclient.R;

/**
 * Two-color rounded rectangle: Left and right get half circles, top and bottom is straight. The two parts get different
 * color. The top part is rounded only on the top corners, the bottom part only on the bottom corners.
 */
public class TwoColorRoundedRectView extends RelativeLayout {

    private ShapeDrawable mUpperDrawable;
    private ShapeDrawable mLowerDrawable;
    private LayerDrawable mLayerDrawable;

    private int mUpperColor;
    private int mLowerColor;

    /**
     * Without attributes both colors stay 0, which is fully transparent.
     */
    public TwoColorRoundedRectView(Context context) {
        super(context);
    }

    public TwoColorRoundedRectView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (!this.isInEditMode()) {
            final TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.TwoColorRoundedRectView);
            mUpperColor = ta.getColor(R.styleable.TwoColorRoundedRectView_upperColor, 0xFFFF8000);
            mLowerColor = ta.getColor(R.styleable.TwoColorRoundedRectView_lowerColor, 0xFF0080FF);
            ta.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (!this.isInEditMode()) {
            // Radius of the rounded corners:
            final int radius = (width > height) ? height / 2 : width / 2;
            // Build path for upper half:
            Path pathUpper = new Path();
            // The radius is half the shorter side. For example, 200x60 gives 30 and a 60x60 corner
            // arc box.
            pathUpper.moveTo(0f, radius);
            pathUpper.arcTo(new RectF(0f, 0f, height, height), 180f, 90f);
            pathUpper.lineTo(width - radius, 0f);
            pathUpper.arcTo(new RectF(width - height, 0f, width, height), 270f, 90f);
            pathUpper.close();
            // Assign path to drawable:
            PathShape shapeUpper = new PathShape(pathUpper, width, radius);
            mUpperDrawable = new ShapeDrawable(shapeUpper);
            mUpperDrawable.getPaint().setColor(mUpperColor);
            // Build path for lower half:
            Path pathLower = new Path();
            pathLower.moveTo(0f, 0f);
            pathLower.lineTo(width, 0f);
            // The box spans -radius..radius vertically, so the arc runs from (width,0) down to the
            // bottom edge.
            pathLower.arcTo(new RectF(width - height, -radius, width, radius), 0f, 90f);
            pathLower.lineTo(radius, radius);
            pathLower.arcTo(new RectF(0f, -radius, height, radius), 90f, 90f);
            pathLower.close();
            // Assign path to drawable:
            PathShape shapeLower = new PathShape(pathLower, width, radius);
            mLowerDrawable = new ShapeDrawable(shapeLower);
            mLowerDrawable.getPaint().setColor(mLowerColor);
            // Prepare layer-drawable and set size:
            Drawable[] parts = { mUpperDrawable, mLowerDrawable };
            mLayerDrawable = new LayerDrawable(parts);
            // The upper layer covers rows 0..radius and the lower layer the rest. An odd height
            // like 61 gives the lower layer 31 rows, stretching its path slightly.
            mLayerDrawable.setLayerInset(0, 0, 0, 0, height - radius);
            mLayerDrawable.setLayerInset(1, 0, radius, 0, 0);
            // Assign created layer-drawable to view:
            this.setBackgroundDrawable(mLayerDrawable);
        }
    }

}
