/*
 * Plain activity that only shows the activity_local_notification layout and has no notification
 * logic.
 */
package com.belsatec.unity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class LocalNotificationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_notification);
    }
}
