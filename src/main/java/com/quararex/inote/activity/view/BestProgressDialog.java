/*
 * Progress dialog that calls stop() on an optional StopListener when the back key is pressed, then
 * passes the key on to ProgressDialog's own handling.
 */
package com.quararex.inote.activity.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

import com.quararex.inote.control.StopListener;

public class BestProgressDialog extends ProgressDialog {

    private StopListener stopListener;
    public BestProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public BestProgressDialog(Context context) {
        super(context);
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public void setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // Without a listener the back key gets only the default handling.
            if(stopListener!=null){
                stopListener.stop();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
