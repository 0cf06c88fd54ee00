package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import com.ralnoro.iwawadraw.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import res.IdRes;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() throws Exception {
        Host.shutDown();
    }

    @Test
    public void startsToTheHomeScreenWithItsSixButtons() {
        MainActivity home = Host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        for (int id : new int[]{IdRes.btn_setting, IdRes.btn_exit, IdRes.btn_learning, IdRes.btn_color,
                IdRes.btn_draw, IdRes.btn_album}) {
            View button = home.findViewById(id);
            assertNotNull(button);
            assertEquals(View.VISIBLE, button.getVisibility());
        }
    }
}
