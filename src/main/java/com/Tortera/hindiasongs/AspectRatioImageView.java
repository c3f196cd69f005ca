/*
 * Sizes an ImageView to match the aspect ratio of its drawable. The constructor reads a fit bit
 * set, an optional ancestor id and two ratios from XML attributes. onMeasure takes the size the
 * specs allow and, when an ancestor is named, caps it at a fraction of that ancestor's size. It
 * then derives the fitted dimension or dimensions from the drawable's intrinsic size and passes
 * EXACTLY specs to ImageView.onMeasure.
 */
package com.Tortera.hindiasongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * With neither fit bit set, or with no drawable, measuring falls through to ImageView
	 * unchanged.
	 */
	private final boolean fitWidth, fitHeight;
	private final int parentId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit set: bit value 1 fits the width, bit value 2 fits the height, and 3
        // fits both.
        fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // -1 means no ancestor limit. Both ratios default to 1, and when both are 1 the ancestor
        // is ignored even if an id is given.
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
	    int width = MeasureSpec.getSize(widthMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);
	    
	    // Calculate maximum size
	    int paddingX = this.getPaddingLeft() + this.getPaddingRight();
	    int paddingY = this.getPaddingTop() + this.getPaddingBottom();
	    // Available content size is the spec size minus padding; the ancestor limit can lower it
	    // but never raise it.
	    double maxW = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
	    double maxH = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
	    
	    // Try to set maximum size by parent
	    if(parentId != -1 && (widthRatio != 1d || heightRatio != 1d)) {
		    ViewParent viewParent = this.getParent();
		    View parent = viewParent instanceof View ? (View)viewParent : null;
		    while(parent != null) {
		    	if(parent.getId() == parentId) {
		    		ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
		    		if(layoutParams != null) {
		    			// The ancestor's fixed layout size is used when positive, else its last
		    			// measured size. Example: ancestor width 1000, widthRatio 0.5 and padding
		    			// 20 give parentW 480. A result of zero or less leaves the cap unchanged.
		    			double parentW = (layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth()) * widthRatio - paddingX;
		    			double parentH = layoutParams.height > 0 ? layoutParams.height * heightRatio - paddingY :  parent.getMeasuredHeight() * heightRatio - paddingY;
		    			if(parentW > 0d && maxW > parentW) {
		    				maxW = parentW;
		    			}
		    			if(parentH > 0d && maxH > parentH) {
		    				maxH = parentH;
		    			}
		    		}
		    		// Only the nearest ancestor with the id is used, even when it has no layout
		    		// params.
		    		break;
		    	}
		    	// the root view's parent is not a View, so the walk stops there
		    	viewParent = parent.getParent();
		    	parent = viewParent instanceof View ? (View)viewParent : null;
		    }
	    }
	    
	    // Fit the view to the image size
	    final Drawable drawable = this.getDrawable();
        if(drawable != null) {
        	if(fitWidth && fitHeight) {
        		final double imgW = drawable.getIntrinsicWidth(), imgH = drawable.getIntrinsicHeight();
	            if(imgW > 0d && imgH > 0d) {
	            	// Largest uniform scale that fits both limits. Example: max 300x400 and image
	            	// 100x200 give min(3, 2) = 2, so 200x400 plus padding; adding 0.5 before the
	            	// int cast rounds to nearest.
	            	final double scale = Math.min(Math.abs(maxW / imgW), Math.abs(maxH / imgH));
	            	width = (int)((imgW * scale) + 0.5d) + paddingX;
	            	height = (int)((imgH * scale) + 0.5d) + paddingY;
	            	super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	            } else {
	            	// A drawable with no intrinsic size reports -1 and gets the plain ImageView
	            	// measurement.
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
        	} else if(fitWidth) {
        		final double imgW = drawable.getIntrinsicWidth(), imgH = drawable.getIntrinsicHeight();
	            if(imgW > 0d) {
	            	// Width stays as the parent asked and height follows the image's ratio.
	            	// Example: maxW 300 and image 200x100 give a height of 150 plus paddingY.
	            	height = (int)(((maxW * imgH) / imgW) + 0.5d) + paddingY;
	            	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	            } else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
        	} else if(fitHeight) {
        		final double imgW = drawable.getIntrinsicWidth(), imgH = drawable.getIntrinsicHeight();
	            if(imgH > 0d) {
	            	width = (int)(((maxH * imgW) / imgH) + 0.5d) + paddingX;
	            	super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
	            } else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
