package com.obladex.prometheus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest, aapt's R and the binary resources reach the app through Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appResourceIsReadThroughR() {
        assertEquals("com.obladex.prometheus", RuntimeEnvironment.getApplication().getPackageName());
        assertEquals("Prometheus", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
