/*
 * Robolectric tests of app start-up. The main screen must open with its title, the tunnel switch
 * and a visible state line. The build date must come out as 0 when the APK's AndroidManifest.xml
 * entry is empty.
 */
package com.elrero.centaur.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.elrero.centaur.android.host.AndroidHost;
import com.elrero.common.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensMainScreenWithSwitchAndServiceState() {
        AndroidHost.install(MIVpnService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Half a second of host loop lets the service report before the text is read. Any of three
        // states is accepted, since the test does not fix which one the service reaches.
        AndroidHost.run(activity, 500);

        assertEquals("ElreRo Tunnel", activity.getActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.appTunnelOn));
        TextView state = activity.findViewById(R.id.tunnelStateTextView);
        assertTrue(state.isShown());
        assertTrue(state.getText().toString().matches("Tunnel stopped|Tunnel started|Obtaining configuration"));
    }

    @Test
    public void anApkWithoutAManifestEntryStartsWithNoBuildDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = File.createTempFile("unsigned", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        // Points the app's sourceDir at the fake APK so getBuildDate reads that file rather than
        // the real package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();

        // install comes after the change, so start-up already sees the fake APK.
        AndroidHost.install();
        assertEquals(0, DateUtils.getBuildDate(app));
    }
}
