/*
 * Base activity that finishes itself when the com.sdo.note.activity.exit broadcast arrives, so one
 * broadcast can close each open screen built on it. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.quararex.inote.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class ExitActivityParent extends SimpleBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initReceiver();
    }

    @Override
    protected void onDestroy() {
        try {
            // Wrapped because unregisterReceiver throws IllegalArgumentException when the receiver
            // is not registered.
            unregisterReceiver(exitReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void initReceiver() {
        exitReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.sdo.note.activity.exit".equals(intent.getAction())) {
                    finish();
                }
            }
        };

        registerReceiver(exitReceiver, new IntentFilter(
            "com.sdo.note.activity.exit"));
    }

    private BroadcastReceiver exitReceiver;
}
