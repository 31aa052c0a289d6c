package com.garvibex.fakegps.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.garvibex.fakegps.app.ui.Main;
import com.garvibex.fakegps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingLocationManager.class)
public class MainTest {
    @Test
    public void opensTheApp() {
        Main main = TestSupport.startMain(new Intent()).get();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.action_stop).getVisibility());
        double[] map = TestSupport.mapView(main);
        assertEquals(-3.144, map[0], 1e-6);
        assertEquals(3, map[2], 1e-6);
        main.findViewById(R.id.action_start).performClick();
        TestSupport.waitFor(() -> TestSupport.RecordingLocationManager.last("gps") != null);
        assertEquals(-60.02, TestSupport.RecordingLocationManager.last("gps").getLongitude(), 1e-6);
        assertTrue(main.isFinishing());
    }
}
