/*
 * Drives the backup-list, backup-space and apk-backup requests end to end. Each test installs fake
 * apps through Apps, broadcasts a request whose head and body extras are big-endian ints and app
 * ids built by KiesHost, and checks the reply broadcast by its action. The list reply body is XML,
 * which the helpers here search as plain text rather than parse. A rule makes and removes the
 * device folders around each test, and setUp gives the data partition fixed free-space figures.
 */
package com.sec.android.Kies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** The backup list, backup space and apk backup, from their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    private static final String ACTION = "com.sec.android.intent.action.";
    /**
     * One minute before the class loads, so the usage record looks recent; the same number is
     * expected back verbatim in LastTimeUsed.
     */
    private static final long LAST_USED = System.currentTimeMillis() - 60000;

    @Rule
    public final ExternalResource deviceFolders = KiesHost.deviceFolders();

    @Before
    public void setUp() {
        // Registers the data directory with 100000 blocks total, free and available, so space
        // checks find room unless a test registers smaller figures.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    private static Intent request(String action, byte[] head, byte[] body) {
        // A null body is still put under the "body" key, with a null value.
        return new Intent(ACTION + action).putExtra("head", head).putExtra("body", body);
    }

    private static Intent answer(Intent request, String replyAction) {
        // Only broadcasts sent after the request are searched, and the assertion message names the
        // reply action that never came.
        Intent reply = KiesHost.reply(KiesHost.broadcast(request), ACTION + replyAction);
        assertTrue(replyAction + " was sent", reply != null);
        return reply;
    }

    private static String body(Intent reply) {
        return new String(reply.getByteArrayExtra("body"));
    }

    /** The list entry of one app, or null. */
    private static String entry(String xml, String packageName) {
        // The entry is found by its opening tag with the exact AppId, package plus ".apk"; the
        // result stops before the closing tag, so it holds the child elements but not the end tag.
        int start = xml.indexOf("<Applicaion AppId=\"" + packageName + ".apk\"");
        return start < 0 ? null : xml.substring(start, xml.indexOf("</Applicaion>", start));
    }

    private static int count(String xml) {
        // A limit of -1 keeps trailing empty pieces, so n entries always give n + 1 pieces; e.g.
        // "x<Applicaion a<Applicaion b" splits into 3 and counts 2.
        return xml.split("<Applicaion ", -1).length - 1;
    }

    private static void installApps(int count) {
        for (int i = 0; i < count; i++) {
            // Names are zero-padded to two digits, app00 to app11 for twelve, so they sort in
            // install order and the second page is expected to start at app10.
            Apps.install(Apps.packageInfo(String.format("com.example.app%02d", i)));
        }
    }

    private static PackageInfo withFlags(String packageName, int flags) {
        PackageInfo info = Apps.packageInfo(packageName);
        // ORs the flag onto FLAG_ALLOW_BACKUP instead of replacing it, so only the added flag
        // differs from a plain app.
        info.applicationInfo.flags |= flags;
        return info;
    }

    @Test
    public void backupListDescribesEachThirdPartyLauncherApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Apps.install(Apps.packageInfo("com.example.iconic"));
        // A bitmap icon, so iconic's entry names an icon path and a non-empty .icon file is
        // expected under BACKUP.
        shadowOf(Apps.pm()).setApplicationIcon("com.example.iconic",
                new BitmapDrawable(context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Adds a yearly usage record whose last-used time is LAST_USED, the value expected in the
        // LastTimeUsed element.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_YEARLY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.iconic").setFirstTimeStamp(LAST_USED - 1000).setLastTimeStamp(LAST_USED)
                .setLastTimeUsed(LAST_USED).build());

        PackageInfo booting = Apps.packageInfo("com.example.booting");
        // Flags of 0 clear FLAG_ALLOW_BACKUP, so this app is expected with isAllowBackup false; it
        // gets no icon either, so its entry has no AppIconPath.
        booting.applicationInfo.flags = 0;
        Apps.install(booting);
        ComponentName receiver = new ComponentName(booting.packageName, booting.packageName + ".Boot");
        shadowOf(Apps.pm()).addReceiverIfNotPresent(receiver);
        // A receiver filtering BOOT_COMPLETED is what makes ReceiveBootComplete true for this app.
        shadowOf(Apps.pm()).addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));

        Apps.install(withFlags("com.example.system", ApplicationInfo.FLAG_SYSTEM));
        Apps.install(withFlags("com.example.updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP));
        Apps.install(Apps.packageInfo("com.sec.chaton"));
        Apps.install(Apps.packageInfo("com.example.drawn"));
        shadowOf(Apps.pm()).setApplicationIcon("com.example.drawn", new ColorDrawable(0xff3366cc));

        // Head ints(0, 0) asks for the whole list from page 0; a reply head of 0000 comes with the
        // last page, while the paging test sees 0002 on a page followed by another.
        Intent reply = answer(request("KIES_MAKE_BACKUP_LIST", KiesHost.ints(0, 0), null), "KIES_READY_BACKUP_LIST");

        assertEquals("0000", KiesHost.hex(reply.getByteArrayExtra("head")));
        String xml = body(reply);
        // Six apps are installed but only iconic, booting and drawn are listed; the two
        // system-flagged apps and the fixed-name package installed after them are left out.
        assertEquals(3, count(xml));
        assertTrue(xml.endsWith("</Applications>"));
        String iconic = entry(xml, "com.example.iconic");
        assertTrue(iconic.contains("<PackageName>com.example.iconic</PackageName>"));
        // The expected path is "Internal:" followed by backslash-separated folders; each backslash
        // is doubled in the Java literal.
        assertTrue(iconic.contains("<Path>Internal:\\_SamsungBnR_\\Abackup\\com.example.iconic.apk</Path>"));
        // Size is the apk file's byte length, not the DATA_SIZE stats value.
        assertTrue(iconic.contains("<Size>" + Apps.SAMPLE_APK.length() + "</Size>"));
        assertTrue(iconic.contains("<AppIconPath>Internal:\\_SamsungBnR_\\Abackup\\com.example.iconic.icon</AppIconPath>"));
        assertTrue(iconic.contains("<ReceiveBootComplete>false</ReceiveBootComplete>"));
        assertTrue(iconic.contains("<LastTimeUsed>" + LAST_USED + "</LastTimeUsed>"));
        assertTrue(iconic.contains("<isAllowBackup>true</isAllowBackup>"));
        // This host has no full data backup, so the list leaves app data out
        assertFalse(iconic.contains("<AppDataPath>"));
        assertTrue(new File(KiesHost.BACKUP, "com.example.iconic.icon").length() > 0);

        String bootingEntry = entry(xml, "com.example.booting");
        assertTrue(bootingEntry.contains("<ReceiveBootComplete>true</ReceiveBootComplete>"));
        assertTrue(bootingEntry.contains("<isAllowBackup>false</isAllowBackup>"));
        assertFalse(bootingEntry.contains("<AppIconPath>"));
        // an icon that is not a bitmap is drawn into one
        assertTrue(entry(xml, "com.example.drawn").contains("<AppIconPath>"));
        assertTrue(new File(KiesHost.BACKUP, "com.example.drawn.icon").length() > 0);
    }

    @Test
    public void backupListPagesTenAppsAtATime() {
        // Twelve apps make one full page of ten and a second page of two.
        installApps(12);

        Intent first = answer(request("KIES_MAKE_BACKUP_LIST", KiesHost.ints(0, 0), null), "KIES_READY_BACKUP_LIST");
        assertEquals("0002", KiesHost.hex(first.getByteArrayExtra("head")));
        assertEquals(10, count(body(first)));
        // Only the last page carries the closing </Applications> tag.
        assertFalse(body(first).contains("</Applications>"));

        // The second head int is the page index, 1 here for the second page.
        Intent second = answer(request("KIES_MAKE_BACKUP_LIST", KiesHost.ints(0, 1), null), "KIES_READY_BACKUP_LIST");
        assertEquals("0000", KiesHost.hex(second.getByteArrayExtra("head")));
        assertTrue(body(second).startsWith("<Applicaion AppId=\"com.example.app10.apk\""));
        assertEquals(2, count(body(second)));
        assertTrue(body(second).endsWith("</Applications>"));
    }

    @Test
    public void backupListAnswersOneAppsDetail() {
        installApps(3);

        // The one-app request names the app as a NUL-terminated string, unlike the length-prefixed
        // ids of the space and apk requests; head ints(1, 0) selects this form.
        byte[] id = "com.example.app01.apk\0".getBytes();
        Intent reply = answer(request("KIES_MAKE_BACKUP_LIST", KiesHost.ints(1, 0), id), "KIES_READY_BACKUP_LIST");

        assertEquals("0000", KiesHost.hex(reply.getByteArrayExtra("head")));
        assertEquals(1, count(body(reply)));
        assertTrue(entry(body(reply), "com.example.app01") != null);
    }

    @Test
    public void backupSpaceEchoesTheAppsWhenThereIsRoom() {
        Apps.install(Apps.packageInfo("com.example.alpha"));
        // appId gives a 2-byte big-endian length and then the name; com.example.alpha.apk is 21
        // bytes, so the prefix is 00 15.
        byte[] ids = KiesHost.appId("com.example.alpha");

        Intent reply = answer(request("KIES_REQUEST_BACKUP_SPACE", KiesHost.ints(1, 1), ids), "KIES_READY_BACKUP_SPACE");

        assertEquals("0000", KiesHost.hex(reply.getByteArrayExtra("head")));
        // Expected body: the int 1, the echoed 23-byte id, two zero bytes and the int 0, 4 + 23 +
        // 2 + 4 = 33 bytes in all.
        assertArrayEquals(KiesHost.join(KiesHost.ints(1), ids, new byte[2], KiesHost.ints(0)), reply.getByteArrayExtra("body"));
    }

    @Test
    public void backupSpaceIsFullWhenTheSmallestAppDoesNotFit() {
        Apps.install(Apps.packageInfo("com.example.alpha"));
        // less free space than the apk's real size
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);

        // With zero free and available blocks, the reply head is 0006 and the body is not checked.
        Intent reply = answer(request("KIES_REQUEST_BACKUP_SPACE", KiesHost.ints(1, 0), KiesHost.appId("com.example.alpha")),
                "KIES_READY_BACKUP_SPACE");

        assertEquals("0006", KiesHost.hex(reply.getByteArrayExtra("head")));
    }

    private static Intent backupApk(String packageName, int type, String key, int level) {
        // Head is two zero bytes and then the backup type as an int, 0 for the apk and 1 for data
        // in these tests; SECURITY_LEVEL picks the encryption level.
        Intent request = request("KIES_MAKE_BACKUP_APK", KiesHost.join(new byte[2], KiesHost.ints(type)), KiesHost.appId(packageName))
                .putExtra("SECURITY_LEVEL", level);
        // When key is null, SESSION_KEY is left out entirely, which makes the app use its default
        // key.
        if (key != null) {
            request.putExtra("SESSION_KEY", key);
        }
        return answer(request, "KIES_READY_BACKUP_APK");
    }

    /** Decrypts the backup of the package with the key and level, and returns the bytes. */
    private static byte[] decryptBackup(String packageName, String key, int level) throws Exception {
        // Every call decrypts into the same plain file in the backup folder.
        File plain = new File(KiesHost.BACKUP, "plain");
        int result = new KiesEncryptionHelper(KiesHost.BACKUP + "/" + packageName + ".apk", plain.getPath(), key, level).decryption();
        // A result of 0 means the decryption succeeded.
        assertEquals(0, result);
        return Files.readAllBytes(plain.toPath());
    }

    @Test
    public void backupApkEncryptsTheInstalledApkAtEachLevel() throws Exception {
        Apps.install(Apps.packageInfo("com.example.alpha"));
        byte[] original = Files.readAllBytes(Apps.SAMPLE_APK.toPath());

        assertEquals("0000", KiesHost.hex(backupApk("com.example.alpha", 0, "desktop-key", 1).getByteArrayExtra("head")));
        // The copy under BACKUP/temp is expected to be gone once the reply has been sent.
        assertFalse(new File(KiesHost.BACKUP, "temp/com.example.alpha.apk").exists());
        assertArrayEquals(original, decryptBackup("com.example.alpha", "desktop-key", 1));

        // Each backup is expected to replace the same package.apk in BACKUP, so decryptBackup
        // checks the level just used.
        assertEquals("0000", KiesHost.hex(backupApk("com.example.alpha", 0, "desktop-key", 0).getByteArrayExtra("head")));
        assertArrayEquals(original, decryptBackup("com.example.alpha", "desktop-key", 0));

        // without SESSION_KEY the app's default key is used
        assertEquals("0000", KiesHost.hex(backupApk("com.example.alpha", 0, null, 0).getByteArrayExtra("head")));
        assertArrayEquals(original, decryptBackup("com.example.alpha", "YOUR_DEFAULT_ENCRYPTION_KEY", 0));
    }

    @Test
    public void backupApkFailsForDataOnThisHostAndForAnAppNotInstalled() {
        Apps.install(Apps.packageInfo("com.example.alpha"));

        // Type 1 asks for app data, which this host cannot back up, and a package that is not
        // installed fails as well; both answer with head 0001.
        assertEquals("0001", KiesHost.hex(backupApk("com.example.alpha", 1, "desktop-key", 1).getByteArrayExtra("head")));
        assertEquals("0001", KiesHost.hex(backupApk("com.example.missing", 0, "desktop-key", 1).getByteArrayExtra("head")));
        assertFalse(new File(KiesHost.BACKUP, "com.example.missing.apk").exists());
    }
}
