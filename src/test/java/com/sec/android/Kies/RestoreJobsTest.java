/*
 * Robolectric tests that drive the Kies restore handling through its broadcasts and check the
 * replies, files and installed packages. Each test stages files in KiesHost.RESTORE, usually
 * through putBackup with the shared KEY, and then broadcasts one request intent through
 * KiesHost.broadcast. The reply is then picked out by its action with KiesHost.reply, and its
 * "head" bytes are compared as a hex string, where "0000" means success. The deviceFolders rule is
 * a JUnit ExternalResource, so it runs around every test.
 */
package com.sec.android.Kies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Restore status, apk restore, restore finish and USB disconnect, from their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class RestoreJobsTest {
    private static final String ACTION = "com.sec.android.intent.action.";
    private static final String SAMPLE = "com.example.sample";
    /**
     * Used both to encrypt backups and as SESSION_KEY in restore, so decryption matches unless a
     * test passes another key.
     */
    private static final String KEY = "desktop-key";

    @Rule
    public final ExternalResource deviceFolders = KiesHost.deviceFolders();

    /** Puts the apk into the restore folder as the desktop does: encrypted at level 1 with the session key. */
    private static File putBackup(File apk, String name) {
        File backup = new File(KiesHost.RESTORE, name);
        // The test stops here unless encryption returns 0; level 1 matches the SECURITY_LEVEL
        // extra sent by restore.
        assertEquals(0, new KiesEncryptionHelper(apk.getPath(), backup.getPath(), KEY, 1).encryption());
        return backup;
    }

    private static String restore(int type, String key, Runnable platform) {
        // The head holds two zero bytes followed by the restore type. Type 0 is used for an apk
        // alone and type 1 together with a .data file.
        Intent request = new Intent(ACTION + "KIES_START_RESTORE_APK")
                .putExtra("head", KiesHost.join(new byte[2], KiesHost.ints(type)))
                .putExtra("body", KiesHost.appId(SAMPLE))
                .putExtra("SESSION_KEY", key)
                .putExtra("SECURITY_LEVEL", 1);
        // The platform runnable may be null when no installer answer is needed. The result is the
        // reply head as hex, e.g. "0000" or "0001".
        Intent reply = KiesHost.reply(KiesHost.broadcast(request, platform), ACTION + "KIES_READY_RESTORE_APK");
        return KiesHost.hex(reply.getByteArrayExtra("head"));
    }

    private static String restoreAnswered(int legacyStatus) {
        // legacyStatus is the installer answer that KiesHost.installer gives back, and the test
        // checks how it maps to the reply code.
        return restore(0, KEY, KiesHost.installer(legacyStatus));
    }

    private static boolean installed(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so the result
            // only reports whether the package is present.
            Apps.pm().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Test
    public void restoreDecryptsAndInstallsTheApk() throws Exception {
        putBackup(Apps.SAMPLE_APK, SAMPLE + ".apk");

        assertEquals("0000", restoreAnswered(1));

        // The decrypted copy must match the source apk byte for byte and must not be writable by
        // others.
        File decrypted = new File("/data/kies", SAMPLE + ".apk");
        assertArrayEquals(Files.readAllBytes(Apps.SAMPLE_APK.toPath()), Files.readAllBytes(decrypted.toPath()));
        assertFalse(Files.getPosixFilePermissions(decrypted.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertTrue(installed(SAMPLE));
    }

    @Test
    public void restoreMapsTheInstallersResult() {
        putBackup(Apps.SAMPLE_APK, SAMPLE + ".apk");

        // Install status -1 also maps to "0000", while each failure constant gets its own code:
        // 0007, 0006 and 0001.
        assertEquals("0000", restoreAnswered(-1));
        assertEquals("0007", restoreAnswered(PackageManager.INSTALL_FAILED_INVALID_APK));
        assertEquals("0006", restoreAnswered(PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE));
        assertEquals("0001", restoreAnswered(PackageManager.INSTALL_FAILED_INTERNAL_ERROR));
        // None of these installer answers leaves the sample installed.
        assertFalse(installed(SAMPLE));
    }

    @Test
    public void restoreRefusesABlacklistedAppAndSkipsAnInstalledOne() {
        putBackup(Apps.BLACKLISTED_APK, "com.sec.chaton.apk");
        // A blacklisted package is refused with "fffe" before any installer is involved.
        assertEquals("fffe", restore(0, KEY, null));

        // The blacklisted backup is deleted so that the second restore sees only the sample.
        new File(KiesHost.RESTORE, "com.sec.chaton.apk").delete();
        putBackup(Apps.SAMPLE_APK, SAMPLE + ".apk");
        Apps.install(Apps.packageInfo(SAMPLE));
        assertEquals("0000", restore(0, KEY, null));
        // Restoring an app that is already installed answers "0000" without opening any installer
        // session.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void restoreFailsWithoutAnEncryptedApkOrWithTheWrongKey() throws Exception {
        // All three cases answer "0001": an empty folder, an unencrypted apk, and a key that does
        // not match.
        assertEquals("0001", restore(0, KEY, null));

        Files.copy(Apps.SAMPLE_APK.toPath(), new File(KiesHost.RESTORE, SAMPLE + ".apk").toPath());
        assertEquals("0001", restore(0, KEY, null));

        putBackup(Apps.SAMPLE_APK, SAMPLE + ".apk");
        assertEquals("0001", restore(0, "wrong key", null));
    }

    @Test
    public void restoreOfAppDataFailsOnThisHost() throws Exception {
        putBackup(Apps.SAMPLE_APK, SAMPLE + ".apk");
        Files.write(new File(KiesHost.RESTORE, SAMPLE + ".data").toPath(), new byte[] {1, 2, 3});

        // With type 1 and a .data file the reply is "0001", even though the apk itself was
        // installed.
        assertEquals("0001", restore(1, KEY, KiesHost.installer(1)));
        assertTrue(installed(SAMPLE));
    }

    @Test
    public void restoreStatusEmptiesTheRestoreFolder() throws Exception {
        putBackup(Apps.SAMPLE_APK, SAMPLE + ".apk");

        List<Intent> sent = KiesHost.broadcast(new Intent(ACTION + "KIES_SET_RESTORE_STATUS"));

        assertTrue(KiesHost.reply(sent, ACTION + "KIES_READY_RESTORE_STATUS") != null);
        // The folder must still exist and be empty, unlike after a disconnect, where it is
        // removed.
        assertEquals(0, new File(KiesHost.RESTORE).list().length);
    }

    @Test
    public void restoreFinishAnswersOk() {
        Intent reply = KiesHost.reply(KiesHost.broadcast(new Intent(ACTION + "KIES_REQUEST_RESTORE_FINISH")),
                ACTION + "KIES_REPONSE_RESTORE_FINISH");

        assertEquals("0000", KiesHost.hex(reply.getByteArrayExtra("head")));
    }

    @Test
    public void usbDisconnectDeletesTheRestoreFolderAndStopsTheService() {
        putBackup(Apps.SAMPLE_APK, SAMPLE + ".apk");

        // A power disconnect broadcast triggers the cleanup.
        KiesHost.broadcast(new Intent("android.intent.action.ACTION_POWER_DISCONNECTED"));

        assertFalse(new File(KiesHost.RESTORE).exists());
        // Robolectric records stop requests, and the next one must name KiesService.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(KiesService.class.getName(), stopped.getComponent().getClassName());
    }
}
