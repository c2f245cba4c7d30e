/*
 * A Dialog using the MKDialog style, whose window fills its parent's width and wraps its content's
 * height. The three constructors differ only in the content they set first: none, a layout
 * resource, or a ready-made view.
 */
package com.quararex.inote.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.quararex.inote.R;

public class MKDialog extends Dialog {
    
    public MKDialog(Context context) {
        super(context, R.style.MKDialog);
        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
    }
    
    public MKDialog(Context context, int resID) {
        super(context, R.style.MKDialog);
        setContentView(resID);
        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
    }
    
    public MKDialog(Context context, View v) {
        super(context, R.style.MKDialog);
        setContentView(v);
        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
    }
    
}
