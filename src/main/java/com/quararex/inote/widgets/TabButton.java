/*
 * Builds a tab control from a RelativeLayout holding two ImageViews: an icon centred in the
 * button, taken from the tabDrawable attribute when one is given, and an arrow pinned to the top
 * centre that stays invisible until the tab is selected. Every constructor funnels into
 * initialize, and setSelect later flips the arrow's visibility and the icon's selected state
 * together.
 */
package com.quararex.inote.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quararex.inote.R;

public class TabButton extends RelativeLayout {
    private ImageView tabView = null;
    private ImageView tabIndicator = null;
    /**
     * Mirrors the last value passed to setSelect; it starts false, which matches the hidden arrow.
     */
    private boolean selected = false;
    private int defStyleAttr = 0;
    
    public TabButton(Context context) {
        super(context);
        initialize(context, null);
    }
    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }
    
    public TabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stored before initialize runs, because obtainStyledAttributes reads it there; the other
        // constructors leave it at 0.
        defStyleAttr = defStyle;
        initialize(context, attrs);
    }
    
    private void initialize(Context context, AttributeSet attrs) {
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Lay out the tab icon in the center of the button.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        tabView = new ImageView(context);
        tabView.setScaleType(ImageView.ScaleType.CENTER);
        addView(tabView, params);

        if(attrs != null){
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.TabButton, defStyleAttr, 0);
            // -1 marks an absent attribute, and in that case the icon is left without an image.
            int drawableId = a.getResourceId(R.styleable.TabButton_tabDrawable, -1);
            if (drawableId != -1) {
                tabView.setImageResource(drawableId);
            }
            a.recycle();
        }
        
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_TOP);
        tabIndicator = new ImageView(context);
        tabIndicator.setImageResource(R.drawable.list_arrow);
        // Added after the icon, so where the two overlap the arrow is drawn on top.
        addView(tabIndicator, params);
        tabIndicator.setVisibility(android.view.View.INVISIBLE);
    }
    
    public void setSelect(boolean tabSelect) {
        // Acts only on a real change, so calling setSelect(true) twice shows the arrow once;
        // setting the icon's selected state lets a state-list drawable switch images.
        if (tabSelect && selected != tabSelect) {
            tabIndicator.setVisibility(android.view.View.VISIBLE);
            tabView.setSelected(true);
        } else if (!tabSelect && selected != tabSelect) {
            tabIndicator.setVisibility(android.view.View.INVISIBLE);
            tabView.setSelected(false);
        }
        selected = tabSelect;
    }
}
