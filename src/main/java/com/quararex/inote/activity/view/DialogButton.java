/*
 * A Button that dismisses its MKDialog before running its normal click handling.
 */
package com.quararex.inote.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DialogButton extends Button {
    public DialogButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DialogButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogButton(Context context) {
        super(context);
    }
    
    private MKDialog mDialog;
    public void setDialog(MKDialog dialog) {
        this.mDialog = dialog;
    }
    
    /**
     * setDialog must be called before the first click, because mDialog is used here directly.
     */
    @Override
    public boolean performClick() {
        mDialog.dismiss();
        return super.performClick();
    }
}
