/*
 * Builds a custom alert dialog from the prompt_dialog layout. Chainable setters fill in the title,
 * icon, message and up to three buttons of the inflated view, and create attaches that view to an
 * MKDialog as wide as the display. The constructor makes this builder the click listener of the
 * positive and negative buttons, so they dismiss by default; passing a listener to a button setter
 * replaces that. The neutral button gets no default listener. All setters edit the same inflated
 * view, so they should be called before create shows it.
 */
package com.quararex.inote.activity.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;

public class MKAlertDialogBuilder implements View.OnClickListener {
    
    private Context mContext;
    private View dialogView;
    private MKDialog mDialog;
    
    private DialogButton mPositiveButton;
    private DialogButton mNegativeButton;
    private DialogButton mNeutralButton;
    
    public MKAlertDialogBuilder(Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        // Inflated with no parent, so the root's layout params apply only once the view is set as
        // the dialog content.
        dialogView = factory.inflate(R.layout.prompt_dialog, null);
        
        mPositiveButton = (DialogButton) dialogView.findViewById(R.id.positive_button);
        mNegativeButton = (DialogButton) dialogView.findViewById(R.id.negative_button);
        mNeutralButton =  (DialogButton) dialogView.findViewById(R.id.neutral_button);
        
        // The neutral button is left out here, so it has no dismiss behavior unless
        // setNeutralButton supplies a listener.
        mPositiveButton.setOnClickListener(this);
        mNegativeButton.setOnClickListener(this);
        mContext = context;
        mDialog = new MKDialog(context);
        
        mPositiveButton.setDialog(mDialog);
        mNegativeButton.setDialog(mDialog);
        mNeutralButton.setDialog(mDialog);
    }
    
    public MKAlertDialogBuilder setTitle(CharSequence title) {
        // A null title leaves the text defined in the layout. The resource-id overload has no such
        // check.
        if (title != null) {
            TextView mTitle = (TextView) dialogView
                    .findViewById(R.id.pro_dialog_title);
            mTitle.setText(title);
        }
        return this;
    }
    
    public MKAlertDialogBuilder setTitle(int titleId) {
            TextView mTitle = (TextView) dialogView
                    .findViewById(R.id.pro_dialog_title);
            mTitle.setText(titleId);
        return this;
    }
    
    public MKAlertDialogBuilder setIcon(Drawable d) {
        ImageView icon = (ImageView) dialogView
                .findViewById(R.id.pro_dialog_icon);
        icon.setImageDrawable(d);
        return this;
    }
    
    public MKAlertDialogBuilder setIcon(int IconId) {
        ImageView icon = (ImageView) dialogView
                .findViewById(R.id.pro_dialog_icon);
        icon.setImageResource(IconId);
        return this;
    }
    
    public MKAlertDialogBuilder setMessage(CharSequence msg) {
        
        TextView msgView = (TextView) dialogView
                .findViewById(R.id.pro_dialog_msg);
        msgView.setText(msg);
        return this;
    }
    
    public MKAlertDialogBuilder setMessage(int msgId) {
        TextView msgView = (TextView) dialogView
                .findViewById(R.id.pro_dialog_msg);
        msgView.setText(msgId);
        return this;
    }
    
    public MKAlertDialogBuilder setPositiveButton(CharSequence text,
            View.OnClickListener listener) {
        Button button = (Button) dialogView.findViewById(R.id.positive_button);
        setButtonListener(button, listener, text);
        return this;
    }
    
    public MKAlertDialogBuilder setPositiveButton(int buttonText,
            View.OnClickListener listener) {
        Button button = (Button) dialogView.findViewById(R.id.positive_button);
        // The resource id is resolved to text here so both overloads share setButtonListener.
        String text = mContext.getString(buttonText);
        setButtonListener(button, listener, text);
        return this;
    }
    
    public MKAlertDialogBuilder setNegativeButton(CharSequence text,
            View.OnClickListener listener) {
        Button button = (Button) dialogView.findViewById(R.id.negative_button);
        setButtonListener(button, listener, text);
        return this;
    }
    
    public MKAlertDialogBuilder setNegativeButton(int buttonText,
            View.OnClickListener listener) {
        Button button = (Button) dialogView.findViewById(R.id.negative_button);
        String text = mContext.getString(buttonText);
        setButtonListener(button, listener, text);
        return this;
    }
    
    public MKAlertDialogBuilder setOnCancelListener(
            DialogInterface.OnCancelListener listener) {
        mDialog.setOnCancelListener(listener);
        return this;
    }
    
    public MKAlertDialogBuilder setNeutralButton(int textId, View.OnClickListener listener){
    	// Shows the neutral button and hides the click_line view. The listener is set as given, so
    	// a null listener leaves the button without a click handler.
    	mNeutralButton.setText(textId);
    	mNeutralButton.setOnClickListener(listener);
    	mNeutralButton.setVisibility(View.VISIBLE);
    	dialogView.findViewById(R.id.click_line).setVisibility(View.GONE);
    	
    	return this;
    }
    
    public MKAlertDialogBuilder setCancelable(boolean b){
    	mDialog.setCancelable(b);
    	return this;
    }
    
    private void setButtonListener(Button button, View.OnClickListener listener,
            CharSequence text) {
        // Null text keeps the layout's label, and a null listener keeps the builder's default
        // dismiss listener.
        if (text != null) {
            button.setText(text);
        }
        if (listener != null) {
            button.setOnClickListener(listener);
        }
    }
    
    /**
     * Sets the content and then widens the window to the display's width in pixels, with the
     * height wrapping the content.
     */
    public MKDialog create() {
        mDialog.setContentView(dialogView);
        Window w = mDialog.getWindow();
        Display d = w.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = d.getWidth();
        mDialog.getWindow().setAttributes(lp);
        return mDialog;
    }
    
    @Override
    public void onClick(View v) {
        mDialog.dismiss();
    }
    
}
