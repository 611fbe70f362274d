/*
 * Tests granting and revoking runtime permissions for listed packages, first through the GET and
 * PUT broadcasts and then through the service's binder. GET grants the requested dangerous
 * permissions that are not yet granted, clears their user-set flag, and records each one with its
 * old flags in a per-source file. PUT reads those records back to revoke and restore the flags.
 * Source Kies maps to record folder 1 and SSM to 2, and a grant survives one source's PUT while
 * another source still holds a record. Replies carry a Path of per-package codes, each followed by
 * a colon: 1 for done, 2 for a missing or disabled package.
 */
package com.sec.android.Kies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Parcel;
import android.os.UserHandle;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** Permission GET and PUT from their broadcasts, and through the bound binder. */
@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {
    private static final String ACTION = "com.sec.android.intent.action.";
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String CONTACTS = "android.permission.READ_CONTACTS";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    private static final String INTERNET = "android.permission.INTERNET";
    private static final String RECORDS = KiesHost.APP_DATA + "/pacakgelist/";
    /**
     * User 0, the user whose permission flags are set and read in these tests.
     */
    private static final UserHandle USER = UserHandle.of(0);
    private static final int EASY_MOVER_UID = 10077;
    private static final int OTHER_UID = 10078;
    private static final Signature PLATFORM = new Signature("0123456789abcdef");
    /** CAMERA's flags before any GET: set by the user, with a bit above the low eight. */
    private static final int CAMERA_FLAGS = PackageManager.FLAG_PERMISSION_USER_SET | PackageManager.FLAG_PERMISSION_RESTRICTION_INSTALLER_EXEMPT;

    private final PackageManager pm = Apps.pm();

    @Rule
    public final ExternalResource deviceFolders = KiesHost.deviceFolders();

    @Before
    public void setUp() {
        // All four permissions are declared by the "android" package; the first three are
        // dangerous and INTERNET is normal.
        addPermission(CAMERA, PermissionInfo.PROTECTION_DANGEROUS);
        addPermission(CONTACTS, PermissionInfo.PROTECTION_DANGEROUS);
        addPermission(AUDIO, PermissionInfo.PROTECTION_DANGEROUS);
        addPermission(INTERNET, PermissionInfo.PROTECTION_NORMAL);
        // App a requests CAMERA ungranted, CONTACTS already granted and INTERNET; app b requests
        // only AUDIO, ungranted.
        install("com.example.a", new String[] {CAMERA, CONTACTS, INTERNET}, new int[] {0, PackageInfo.REQUESTED_PERMISSION_GRANTED, 0});
        install("com.example.b", new String[] {AUDIO}, new int[] {0});
        // Mask and value are both CAMERA_FLAGS, so exactly those bits are set, and the GET record
        // is later expected to hold this number.
        pm.updatePermissionFlags(CAMERA, "com.example.a", CAMERA_FLAGS, CAMERA_FLAGS, USER);
    }

    private void addPermission(String name, int protection) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.packageName = "android";
        info.protectionLevel = protection;
        shadowOf(pm).addPermissionInfo(info);
    }

    private static void install(String packageName, String[] permissions, int[] flags) {
        PackageInfo info = Apps.packageInfo(packageName);
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = flags;
        Apps.install(info);
    }

    private boolean granted(String permission, String packageName) {
        return pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
    }

    private static File record(int source, String packageName) {
        // E.g. source 1 and com.example.a give the file 1/com.example.a.bin under RECORDS in the
        // app's data folder.
        return new File(RECORDS + source + "/" + packageName + ".bin");
    }

    /** Broadcasts GET or PUT and returns its reply, or null when none was sent. */
    private static Intent packageRequest(String verb, String packages, String source, String destroy) {
        // PACKAGE_NAME joins several packages with ':' or holds ALL for PUT; DESTROY is put even
        // when it is null.
        Intent request = new Intent(ACTION + "KIES_PACKAGE_" + verb).putExtra("PACKAGE_NAME", packages)
                .putExtra("SESSION_KEY", "key").putExtra("SOURCE", source).putExtra("DESTROY", destroy);
        List<Intent> sent = KiesHost.broadcast(request);
        // Only the reply with the matching RES_ action is returned; any other broadcast is
        // ignored.
        return KiesHost.reply(sent, ACTION + "KIES_PACKAGE_RES_" + verb);
    }

    @Test
    public void getGrantsAndRecordsAndPutUndoesIt() throws Exception {
        Intent got = packageRequest("GET", "com.example.a:com.example.b", "Kies", null);

        // Codes follow request order; "1:1:" means both a and b succeeded.
        assertEquals("1:1:", got.getStringExtra("Path"));
        assertEquals("Kies", got.getStringExtra("SOURCE"));
        assertTrue(granted(CAMERA, "com.example.a") && granted(AUDIO, "com.example.b"));
        assertEquals(0, pm.getPermissionFlags(CAMERA, "com.example.a", USER) & PackageManager.FLAG_PERMISSION_USER_SET);
        // The record has one line: permission name, a comma, then the flags before GET in decimal;
        // CONTACTS was already granted and is not recorded.
        assertEquals(List.of(CAMERA + "," + CAMERA_FLAGS), Files.readAllLines(record(1, "com.example.a").toPath()));

        Intent put = packageRequest("PUT", "com.example.a", "Kies", null);

        assertEquals("1:", put.getStringExtra("Path"));
        assertFalse(granted(CAMERA, "com.example.a"));
        assertTrue(granted(CONTACTS, "com.example.a"));
        // PUT restores CAMERA's flags to exactly their value before GET.
        assertEquals(CAMERA_FLAGS, pm.getPermissionFlags(CAMERA, "com.example.a", USER));
        assertFalse(record(1, "com.example.a").exists());
        // b was not in the PUT list, so its AUDIO grant stays.
        assertTrue(granted(AUDIO, "com.example.b"));
    }

    @Test
    public void packagesThatAreMissingOrDisabledGiveTwoAndAnUnknownSourceStartsNothing() {
        // A disabled package is answered like a missing one.
        pm.setApplicationEnabledSetting("com.example.b", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        assertEquals("2:2:", packageRequest("GET", "com.example.missing:com.example.b", "Kies", null).getStringExtra("Path"));
        // A disabled package also gives 2 on PUT, here from source SSM.
        assertEquals("2:", packageRequest("PUT", "com.example.b", "SSM", null).getStringExtra("Path"));

        // An unknown source gets no reply and grants nothing.
        assertEquals(null, packageRequest("GET", "com.example.a", "Other", null));
        assertFalse(granted(CAMERA, "com.example.a"));
    }

    @Test
    public void theLastSourceToPutRevokes() {
        packageRequest("GET", "com.example.a", "Kies", null);
        // Kies and SSM now both hold a record for a.
        packageRequest("GET", "com.example.a", "SSM", null);
        assertTrue(record(2, "com.example.a").exists());

        assertEquals("1:", packageRequest("PUT", "com.example.a", "Kies", null).getStringExtra("Path"));
        assertFalse(record(1, "com.example.a").exists());
        // After Kies puts back, SSM's remaining record keeps CAMERA granted.
        assertTrue(granted(CAMERA, "com.example.a"));

        assertEquals("1:", packageRequest("PUT", "com.example.a", "SSM", null).getStringExtra("Path"));
        assertFalse(granted(CAMERA, "com.example.a"));
        assertFalse(record(2, "com.example.a").exists());
    }

    @Test
    public void putAllUndoesEveryRecordOfTheSourceAndDestroySendsNoReply() {
        packageRequest("GET", "com.example.a:com.example.b", "SSM", null);

        // ALL undoes every package recorded for SSM, and DESTROY means no reply is sent.
        assertEquals(null, packageRequest("PUT", "ALL", "SSM", "DESTROY"));

        assertFalse(granted(CAMERA, "com.example.a") || granted(AUDIO, "com.example.b"));
        // The SSM record folder itself remains, emptied.
        assertEquals(0, new File(RECORDS + 2).list().length);
    }

    private static IBinder bind() {
        // Takes the binder straight from onBind, with no service connection involved.
        return Robolectric.buildService(KiesGetSetService.class).create().get().onBind(new Intent());
    }

    /** One call on the binder, written as a client does: descriptor, then the strings in order. */
    private static String transact(IBinder binder, int uid, int code, String... args) throws Exception {
        // Sets the uid the service sees as its caller; the tests switch it between calls.
        ShadowBinder.setCallingUid(uid);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token goes first, then the string arguments in the order the service
            // reads them.
            data.writeInterfaceToken("com.sec.android.Kies.IKiesGetSetService");
            for (String arg : args) {
                data.writeString(arg);
            }
            binder.transact(code, data, reply, 0);
            // readException rethrows any exception the service wrote, before the reply string is
            // read.
            reply.readException();
            return reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private void installSigned(String packageName, int uid, Signature signature) {
        PackageInfo info = Apps.packageInfo(packageName);
        info.signatures = new Signature[] {signature};
        Apps.install(info);
        // Maps the uid to this package, so a lookup of the calling uid's packages finds it and its
        // signature.
        shadowOf(pm).setPackagesForUid(uid, packageName);
    }

    @Test
    public void binderServesPrivilegedCallersOnly() throws Exception {
        // Only the uid-1000 caller and the EASY_MOVER_UID package signed with PLATFORM get answers
        // below; every other caller gets ERROR.
        installSigned("android", 1000, PLATFORM);
        shadowOf(pm).setNameForUid(1000, "android.uid.system:1000");
        shadowOf(pm).setNameForUid(EASY_MOVER_UID, "com.sec.android.easyMover");
        shadowOf(pm).setNameForUid(OTHER_UID, "com.example.other");
        installSigned("com.example.other", OTHER_UID, PLATFORM);
        IBinder binder = bind();

        // A PLATFORM-signed package under another name is refused.
        assertEquals("ERROR", transact(binder, OTHER_UID, IKiesGetSetService.TRANSACTION_GetProcess, "com.example.a", "key", "Kies"));
        installSigned("com.sec.android.easyMover", EASY_MOVER_UID, new Signature("fedcba9876543210"));
        // The EASY_MOVER_UID package with a different signature is refused too, and nothing has
        // been granted.
        assertEquals("ERROR", transact(binder, EASY_MOVER_UID, IKiesGetSetService.TRANSACTION_GetProcess, "com.example.a", "key", "Kies"));
        assertFalse(granted(CAMERA, "com.example.a"));

        assertEquals("1:", transact(binder, 1000, IKiesGetSetService.TRANSACTION_GetProcess, "com.example.a", "key", "Kies"));
        assertTrue(granted(CAMERA, "com.example.a"));
        // PutProcess takes a fourth string, the destroy value, null here; the refused call leaves
        // CAMERA granted.
        assertEquals("ERROR", transact(binder, OTHER_UID, IKiesGetSetService.TRANSACTION_PutProcess, "ALL", "key", "Kies", null));
        assertTrue(granted(CAMERA, "com.example.a"));

        // Reinstalling the same package with PLATFORM makes its caller accepted.
        installSigned("com.sec.android.easyMover", EASY_MOVER_UID, PLATFORM);
        // Source Other has no records, so PUT ALL answers 2:; the Kies PUT then answers 1: and
        // revokes CAMERA.
        assertEquals("2:", transact(binder, EASY_MOVER_UID, IKiesGetSetService.TRANSACTION_PutProcess, "ALL", "key", "Other", null));
        assertEquals("1:", transact(binder, EASY_MOVER_UID, IKiesGetSetService.TRANSACTION_PutProcess, "ALL", "key", "Kies", null));
        assertFalse(granted(CAMERA, "com.example.a"));
        assertEquals(CAMERA_FLAGS, pm.getPermissionFlags(CAMERA, "com.example.a", USER));
    }
}
