/*
 * Shows the app's version code, version name and download channel, read through AppUtil, as three
 * lines in one text view when the activity is created.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.util.AppUtil;

public class HiddenActvity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.hiddenlayout);
    showText();
  }

  private void showText() {
    TextView hiddenTextView = (TextView) findViewById(R.id.hiddenText);
    // Each entry ends with a newline, giving one label and value per line.
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("Version Code: ").append(AppUtil.getAppVersionCode(getBaseContext())).append("\n");
    stringBuffer.append("Version Name: ").append(AppUtil.getAppVersionName(getBaseContext())).append("\n");
    stringBuffer.append("Channel: ").append(AppUtil.getAppDownloadSource(getBaseContext())).append("\n");
    hiddenTextView.setText(stringBuffer.toString());
  }


}
