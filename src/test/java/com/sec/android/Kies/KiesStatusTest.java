/*
 * Checks the limit status that the app writes to a file in its data folder after the status
 * broadcast. The status is False while USB data signalling is enabled and True once the device
 * policy turns it off. Each check sends a fresh broadcast and rereads the file, so the second read
 * reflects the policy change.
 */
package com.sec.android.Kies;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The desktop-sync limit status, from its broadcast. */
@RunWith(RobolectricTestRunner.class)
public class KiesStatusTest {
    private static final String STATUS_FILE = KiesHost.APP_DATA + "/kies_limit_status.dat";

    @Rule
    public final ExternalResource deviceFolders = KiesHost.deviceFolders();

    private String limitStatus() throws Exception {
        KiesHost.broadcast(new Intent("com.sec.android.intent.action.KIES_GET_EAS_STATUS"));
        // The file is compared whole, so it must hold only the word, with no newline.
        return new String(Files.readAllBytes(Paths.get(STATUS_FILE)));
    }

    @Test
    public void statusFollowsTheUsbDataPolicy() throws Exception {
        assertEquals("False", limitStatus());

        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setIsUsbDataSignalingEnabled(false);
        assertEquals("True", limitStatus());
    }
}
