package com.alvinor.wassouf.aghanisouriamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Scales the drawable to fit the space it is given, optionally capped by a fraction of a chosen
 * ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 1 of attribute 0 turns on width adjustment and bit 2 turns on height adjustment, so a
    // value of 3 sets both.
    adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    // NO_ID means no ancestor was named, and the ancestor cap is then skipped.
    parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    array.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();
    // The available space excludes padding, and padding is added back when the exact specs are
    // built.
    double constrainedWidth = widthSize - paddingWidth;
    double constrainedHeight = heightSize - paddingHeight;

    // With both ratios at 1.0 the ancestor lookup is skipped even when an ancestor id is set.
    if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // The walk ends at the first parent that is not a View, such as the view root.
      View parent = getParent() instanceof View ? (View)getParent() : null;
      // find our parent
      while (parent != null) {
        if (parent.getId() == parentId) {
          // found our designated parent!
          ViewGroup.LayoutParams lp = parent.getLayoutParams();
          if (lp != null) {
            double maxWidth = -1.0;
            double maxHeight = -1.0;
            // A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are not positive, so those
            // fall back to the measured size, which may still be 0 this early in layout.
            if (lp.width > 0) {
              // use it to calculate our max width
              maxWidth = lp.width*widthRatio - paddingWidth;
            } else {
              // calculate max width using measured width
              maxWidth = parent.getMeasuredWidth()*widthRatio - paddingWidth;
            }
            if (lp.height > 0) {
              // use it to calculate our max height
              maxHeight = lp.height*heightRatio - paddingHeight;
            } else {
              // calculate max height using measured height
              maxHeight = parent.getMeasuredHeight()*heightRatio - paddingHeight;
            }
            // A cap of zero or less is ignored. The cap only ever shrinks the space and never
            // widens it.
            if (maxWidth > 0 && constrainedWidth > maxWidth) {
              constrainedWidth = maxWidth;
            }
            if (maxHeight > 0 && constrainedHeight > maxHeight) {
              constrainedHeight = maxHeight;
            }
          }
          // The search stops at the first ancestor with a matching id, even when it has no layout
          // params.
          break;
        }
        parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
      }
    }

    Drawable d = getDrawable();

    if (null == d) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    // Both sides use the smaller scale, so the image keeps its aspect ratio and fits inside both
    // limits. For example, 200x100 in 300x300 scales by 1.5 to 300x150.
    if (adjustWidth && adjustHeight) {
      double w = d.getIntrinsicWidth();
      double h = d.getIntrinsicHeight();
      if (w > 0 && h > 0) {
        // fit both dimensions inside the available space
        // Math.abs guards against negative space when padding exceeds the spec size.
        double widthScale = Math.abs(constrainedWidth / w);
        double heightScale = Math.abs(constrainedHeight / h);
        // An UNSPECIFIED side, such as the height in a vertical list, sets no limit, so the other
        // side alone decides the scale.
        double scale = widthMode == MeasureSpec.UNSPECIFIED ? heightScale
            : heightMode == MeasureSpec.UNSPECIFIED ? widthScale : Math.min(widthScale, heightScale);
        // Adding 0.5 before the int cast rounds to the nearest pixel.
        int adjustedWidth = (int)(scale*w + 0.5);
        int adjustedHeight = (int)(scale*h + 0.5);
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(adjustedWidth + paddingWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(adjustedHeight + paddingHeight, MeasureSpec.EXACTLY));
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else if (adjustWidth) {
      double w = d.getIntrinsicWidth();
      // A zero or negative intrinsic width, such as -1 for a color drawable, would make the scale
      // meaningless, so normal measuring is used instead.
      if (w > 0) {
        double h = d.getIntrinsicHeight();
        // scale the height to the available width
        // The width spec is kept and only the height is derived from it. For example, a 100x50
        // drawable in 300px gets a height of 150 plus padding.
        double scale = constrainedWidth / w;
        int adjustedHeight = (int)(0.5 + scale*h) + paddingHeight;
        // keep old width
        super.onMeasure(
            widthMeasureSpec, MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY));
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else if (adjustHeight) {
      double h = d.getIntrinsicHeight();
      // This mirrors the width branch with the axes swapped: the height spec is kept and the width
      // is derived.
      if (h > 0) {
        double w = d.getIntrinsicWidth();
        // scale the width to the available height
        double scale = constrainedHeight / h;
        int adjustedWidth = (int)(0.5 + scale*w) + paddingWidth;
        // keep old height
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
