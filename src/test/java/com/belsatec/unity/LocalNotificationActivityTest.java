/*
 * Checks that the launched activity shows the app name as its action bar title and puts exactly
 * one view, its layout, into the content frame.
 */
package com.belsatec.unity;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationActivityTest {
    @Test
    public void showsItsLayoutUnderTheActionBar() {
        LocalNotificationActivity activity = Robolectric.setupActivity(LocalNotificationActivity.class);
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
    }
}
