/*
 * Lets the user type feedback text and contact details, and posts them as one JSON form field on a
 * background task. onClick validates the two fields through checkFeedBack, which also fills a
 * Feedback object. FeedbackTask serializes that object, posts it and turns the outcome into a
 * string. onPostExecute shows a toast for that string and closes the screen on success. A
 * non-cancelable progress dialog stays up while the request runs.
 */
package com.quararex.inote.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.inote.R;
import com.quararex.inote.model.Feedback;
import com.quararex.inote.util.AppUtil;
import com.quararex.inote.util.HttpManager;
import com.quararex.inote.util.UIUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 意见反馈
 * </p>
 */
public class FeedbackActivity extends SimpleBaseActivity implements
    View.OnClickListener {

    /**
     * ID of the loading dialog that onCreateDialog builds and FeedbackTask shows and dismisses.
     */
    private static final int DIALOG_LOADING = 0;

    private Button backButton = null;
    private Button submitButton = null;
    private EditText fbDescEdit = null;
    private EditText fbContactEdit = null;
    private Toast mToast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);

        initView();
    }

    private void initView() {
        backButton = (Button) findViewById(R.id.nav_back_btn);
        backButton.setOnClickListener(this);

        submitButton = (Button) findViewById(R.id.action_left_btn2);
        submitButton.setOnClickListener(this);

        fbDescEdit = (EditText) findViewById(R.id.editText1);
        fbContactEdit = (EditText) findViewById(R.id.editText2);

        UIUtil.popKeyboardWithEditText(fbDescEdit, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.nav_back_btn:
            UIUtil.hideKeyboardWithEditText(fbDescEdit, this);
            finish();
            break;
        case R.id.action_left_btn2:
            Feedback feedback = new Feedback();
            String fbDesc = fbDescEdit.getText().toString();
            // One fixed description text opens HiddenActvity instead of sending feedback. This
            // check runs before validation, so the contact field may be empty.
            if ("#zxcvbnm#".equals(fbDesc)) {
                Intent intent = new Intent(this, HiddenActvity.class);
                startActivity(intent);
                break;
            }
            // checkFeedBack fills this Feedback object as a side effect, so the task must get the
            // same instance that was checked.
            if (checkFeedBack(feedback)) {

                new FeedbackTask().execute(feedback);
            }
            break;
        default:
            finish();
            break;
        }
    }

    private class FeedbackTask extends AsyncTask<Feedback, Integer, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            showDialog(DIALOG_LOADING);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissDialog(DIALOG_LOADING);

            if ("no connected".equals(result)) {
                showToast(getString(R.string.connection_error));
            } else if ("submit failed".equals(result)) {
                showToast(getString(R.string.feedback_failed_tip));
            } else {
                showToast(getString(R.string.thank_for_feedback));
                finish();
            }

        }

        @Override
        protected String doInBackground(Feedback... params) {
            String result = "";

            try {
                JSONObject jsonObject = params[0].feedbackToJson();

                final HttpPost httpPost = new HttpPost(
                        "http://feedback.example/Feedback/Post");
                // Sends the app's user agent header, then wraps the feedback JSON as a single
                // UTF-8 form field named data.
                httpPost.setHeader("User-agent", AppUtil.initUserAgent());

                ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
                pairs.add(new BasicNameValuePair("data", jsonObject.toString()));
                httpPost.setEntity(new UrlEncodedFormEntity(pairs,
                    "UTF-8"));
                result = HttpManager.executeRequest(httpPost);

            } catch (JSONException e) {
                result = "submit failed";
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                result = "submit failed";
                e.printStackTrace();
            } catch (Exception e) {
                // Only an exception whose message is exactly "no connected" maps to the connection
                // error. Every other exception becomes "submit failed".
                if ("no connected".equals(e.getMessage()))
                    result = "no connected";
                else
                    result = "submit failed";
                e.printStackTrace();
            }

            return result;
        }

    }

    /**
     * Builds only DIALOG_LOADING here, as a non-cancelable spinner with the feedback loading text;
     * other IDs go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {

        case DIALOG_LOADING:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog)
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            ((ProgressDialog) dialog)
            .setMessage(getString(R.string.feedback_loading_tip));
            ((ProgressDialog) dialog).setCancelable(false);
            break;
        default:
            dialog = super.onCreateDialog(id, args);
            break;
        }
        return dialog;
    }

    /**
     * Cancels a toast still showing, so the new message replaces it at once instead of waiting in
     * line.
     */
    private void showToast(String string) {
        if (mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(this, string, Toast.LENGTH_LONG);
        mToast.show();

    }

    /**
     * Both fields must contain something besides whitespace, and the first empty one shows its own
     * toast and returns false. The description sent is the untrimmed text with the app download
     * source added in parentheses. For example, "crashes" with source X becomes "crashes(X)".
     */
    private boolean checkFeedBack(Feedback feedback) {
        String fbDesc = fbDescEdit.getText().toString();

        if (fbDesc.trim().length() <= 0) {
            showToast("意见反馈内容不能为空。");
            return false;
        }

        String fbContact = fbContactEdit.getText().toString();
        if (fbContact.trim().length() <= 0) {
            showToast("留下你的联系方式吧，方便我们进行回访。");
            return false;
        }

        feedback.setDesc(fbDesc + "(" + AppUtil.getAppDownloadSource(this)
                + ")");
        feedback.setEmail(fbContact);
        return true;
    }

    /**
     * Hides the keyboard whenever the screen stops, not only when the back button is pressed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        UIUtil.hideKeyboardWithEditText(fbDescEdit, this);
    }
}
