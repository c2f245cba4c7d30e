/*
 * Draws a centered row of page indicator images. The constructor reads the page count, image
 * resource and default page from XML attributes in a custom namespace. init then creates one
 * ImageView per page, all showing the same image, and selects the default page. setSelected marks
 * at most one view as selected, so a selector drawable can highlight the current page.
 */
package com.quararex.inote.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Indicator extends LinearLayout {

    private int mIndicatorNumber; // total page number
    private int mIndicatorImageResId; // indicator image resource id
    private ImageView[] mIndicators;
    private int mDefaultSelectedPage;

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If the attribute is absent, the count is 0 and no indicator views are created.
        this.mIndicatorNumber = attrs.getAttributeIntValue(namespace,
                "indicator_number", 0);
        this.mIndicatorImageResId = attrs.getAttributeResourceValue(namespace,
                "indicator_image", -1);
        // A result of -1 means the image attribute was not found. The error is logged, but
        // construction continues with that id.
        if (mIndicatorImageResId < 0) {
            Log.e(TAG, "get error indicator image");
        }
        this.mDefaultSelectedPage = attrs.getAttributeIntValue(namespace,
                "default_page", 0);
        this.setGravity(Gravity.CENTER);
        init();
    }

    /**
     * Instance field initializers run before the constructor body, so TAG and namespace are
     * already set when the attributes are read.
     */
    private final String TAG = "Indicator";
    private final String namespace = "http://schemas.mk.com/apk/res/mk";

    private void init() {
        mIndicators = new ImageView[mIndicatorNumber];
        for (int i = 0; i < mIndicatorNumber; i++) {
            mIndicators[i] = new ImageView(getContext());
            mIndicators[i].setImageResource(mIndicatorImageResId);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            this.addView(mIndicators[i], params);
        }
        this.setSelected(mDefaultSelectedPage);
    }

    public void setSelected(int page) {
    	int count = mIndicators.length;
        for (int i = 0; i <count; i++) {
            // A page outside 0 to count - 1 leaves every indicator unselected.
            if (i == page) {
                mIndicators[i].setSelected(true);
            } else {
                mIndicators[i].setSelected(false);
            }
        }
    }

}
