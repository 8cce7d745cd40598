/*
 * Builds MainActivity through create, start and resume with Robolectric and checks that it shows
 * an action bar titled "FTM RTT". It also checks that the text screen's view txt_message_45 sits
 * directly inside layout_main. No site is installed and no permission is granted first.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheTextScreenWithTheActionBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getActionBar());
        assertEquals("FTM RTT", activity.getActionBar().getTitle().toString());
        TextView last = activity.findViewById(R.id.txt_message_45);
        assertNotNull(last);
        assertSame(activity.findViewById(R.id.layout_main), last.getParent());
    }
}
