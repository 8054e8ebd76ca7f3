package com.elrero.centaur.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elrero.centaur.android.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensMainScreenWithSwitchAndServiceState() {
        AndroidHost.install(MIVpnService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.run(activity, 500);

        assertEquals("ElreRo Tunnel", activity.getActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.appTunnelOn));
        TextView state = activity.findViewById(R.id.tunnelStateTextView);
        assertTrue(state.isShown());
        assertTrue(state.getText().toString().matches("Tunnel stopped|Tunnel started|Obtaining configuration"));
    }
}
