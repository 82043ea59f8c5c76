package com.telririo.slowrockmalaysiamantap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that handles aspect ratio constraints.  Set the adjust flags
 * for width, height or both in the layout xml to have this class adjust the
 * image view's bounds to match the image's intrinsic aspect ratio.  In
 * the included xml attributes you may specify a parent view which this
 * class will use to constrain the image's size so that it doesn't extend
 * past the parent view's bounds.  Width and height ratios (relative to
 * the parent) may also be set.
 */
public class AspectRatioImageView extends ImageView {
  /**
   * Bit 1 of the flags attribute sets adjustWidth and bit 2 sets adjustHeight, so a value of 3
   * turns on both.
   */
  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int parentId;  // id of View whose size we'll use adjust bounds
  private final double widthRatio;
  private final double heightRatio;


  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
      defStyle, 0);
    adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    // Both ratios default to 1.0. If both stay at 1.0, the ancestor lookup is skipped even when a
    // parent id is set.
    widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    // Every attribute is read before recycling, because the TypedArray must not be used
    // afterwards.
    ta.recycle();
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
    final int vpadding = getPaddingTop() + getPaddingBottom();
    final int hpadding = getPaddingLeft() + getPaddingRight();

    // work out the maximum width and height that we can fit into
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
    // Padding is taken out so the limits apply to the image content. It is added back when the
    // EXACTLY specs are built.
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

    // are we supposed to take the parent into account?
    if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // walk up the parent hierarchy until we find the parent view we
      // need to use to constrain the image's size, then figure out
      // it's dimensions and subtract out any padding on the image
      // view
      double parentWidth, parentHeight;
      ViewParent parent = getParent();
      // Stops at the first ancestor whose id matches, or at the top of the hierarchy, where the
      // parent is no longer a View. If nothing matches, the spec sizes stay as the limits.
      while (parent instanceof View) {
        View currView = (View) parent;
        if (currView.getId() == parentId) {
          ViewGroup.LayoutParams lp = currView.getLayoutParams();
          if (lp == null) {
            break;
          }

          // layout params give us exact values, can only check
          // them if they aren't MATCH_PARENT or WRAP_CONTENT
          if (lp.width > 0)
            parentWidth = lp.width * widthRatio - hpadding;
          else
            parentWidth = currView.getMeasuredWidth() * widthRatio - hpadding;
          // Example: lp.width 400, widthRatio 0.5 and hpadding 20 give parentWidth 180.
          // MATCH_PARENT and WRAP_CONTENT are negative, so the measured size is used instead, and
          // that may still be 0.
          if (lp.height > 0)
            parentHeight = lp.height * heightRatio - vpadding;
          else
            parentHeight = currView.getMeasuredHeight() * heightRatio - vpadding;

          // only use these numbers if they are > 0
          if (parentWidth > 0.0 && maxWidth > parentWidth)
            maxWidth = parentWidth;
          // The parent can only shrink the limits, never enlarge them, and a result of 0 or less
          // is ignored.
          if (parentHeight > 0.0 && maxHeight > parentHeight)
            maxHeight = parentHeight;
          break;
        }
        parent = currView.getParent();
      }
    }

    // get the image drawable and it's intrinsic width/height
    Drawable drawable = getDrawable();
    // Without a drawable there is no ratio to match, so normal measurement is used.
    if (drawable != null) {
      if (adjustWidth && adjustHeight) {
        // adjust both width and height so that the final image is
        // as large as possible and still maintains it's natural
        // aspect ratio
        double width = drawable.getIntrinsicWidth();
        double height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1, which falls back to normal measurement.
        if (width > 0.0 && height > 0.0) {
          // scale so that the image fits into both max width and max height
          double minScale = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)(width * minScale + 0.5) + hpadding, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int)(height * minScale + 0.5) + vpadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else if (adjustWidth) {
        // width adjusts to the max view width available to us and
        // the height is adjusted to match it's aspect ratio
        double width = drawable.getIntrinsicWidth();
        if (width > 0.0) {
          // Width keeps the incoming spec. Height is maxWidth times intrinsic height over
          // intrinsic width, so maxWidth 300 and a 200x100 drawable give 150 plus vpadding.
          super.onMeasure(
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec(
                  (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / width) + vpadding,
                  MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else if (adjustHeight) {
        // height adjusts to the max view height available to us and
        // the width is adjusted to match it's aspect ratio
        double height = drawable.getIntrinsicHeight();
        if (height > 0.0) {
          // Mirror of the width case: maxHeight 150 and a 200x100 drawable give width 300 plus
          // hpadding.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(
                  (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / height) + hpadding,
                  MeasureSpec.EXACTLY),
              heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // just measure the view how it wants to to be measured
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      // just measure it how it wants to be measured
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
