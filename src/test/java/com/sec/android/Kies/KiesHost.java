package com.sec.android.Kies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as a device would do it: the folders the app writes to, broadcasts delivered
 * through the manifest's receiver, the service that the receiver starts, the main looper idled
 * while the service's thread waits, and the package installer's answer after a commit.
 */
final class KiesHost {
    static final String APP_DATA = "/data/data/com.sec.android.Kies";
    static final String BACKUP = "/storage/emulated/0/_SamsungBnR_/Abackup";
    static final String RESTORE = "/storage/emulated/0/restore";
    static final String[] DEVICE_FOLDERS = {APP_DATA, "/data/app", "/data/kies", BACKUP, RESTORE};
    private static final long WAIT_MS = 60000;
    private static final List<File> made = new ArrayList<>();

    private KiesHost() {
    }

    /** Makes the device folders; only what did not exist before is removed afterwards. */
    static void makeDeviceFolders() {
        for (String folder : DEVICE_FOLDERS) {
            File top = new File(folder);
            while (top.getParentFile() != null && !top.getParentFile().exists()) {
                top = top.getParentFile();
            }
            if (!top.exists() && !made.contains(top)) {
                made.add(top);
            }
            new File(folder).mkdirs();
        }
    }

    /** A test rule that makes the device folders before each test and removes them after it. */
    static ExternalResource deviceFolders() {
        return new ExternalResource() {
            @Override
            protected void before() {
                makeDeviceFolders();
            }

            @Override
            protected void after() {
                removeDeviceFolders();
            }
        };
    }

    static void removeDeviceFolders() {
        for (File top : made) {
            delete(top);
        }
        made.clear();
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Broadcasts the intent, runs the service it starts until that stops itself, and returns what the app broadcast. */
    static List<Intent> broadcast(Intent intent, Runnable platform) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        int sent = shadowApp.getBroadcastIntents().size();
        app.sendBroadcast(intent);
        idle();
        Intent started = shadowApp.getNextStartedService();
        if (started != null) {
            KiesService service = Robolectric.buildService(KiesService.class, started).create().startCommand(0, 1).get();
            ShadowService shadowService = shadowOf(service);
            long end = System.currentTimeMillis() + WAIT_MS;
            while (!shadowService.isStoppedBySelf() && System.currentTimeMillis() < end) {
                if (platform != null) {
                    platform.run();
                }
                idle();
                sleep();
            }
            idle();
        }
        List<Intent> all = shadowApp.getBroadcastIntents();
        return new ArrayList<>(all.subList(sent + 1, all.size()));
    }

    static List<Intent> broadcast(Intent intent) {
        return broadcast(intent, null);
    }

    /** The first broadcast of the given action, or null. */
    static Intent reply(List<Intent> sent, String action) {
        for (Intent intent : sent) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The platform's answer to each committed install session, for the apk that the app handed
     * to the installer: its status sent with the package name and legacy code; a legacy code of 1
     * also installs the package. Robolectric's own status on commit carries neither.
     */
    static Runnable installer(int legacyStatus) {
        return () -> {
            Application app = RuntimeEnvironment.getApplication();
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(shadowOf(installer), "sessions");
            for (Map.Entry<Integer, PackageInstaller.Session> entry : new ArrayList<>(sessions.entrySet())) {
                IntentSender status = ReflectionHelpers.getField(Shadow.extract(entry.getValue()), "statusReceiver");
                if (status == null) {
                    continue;
                }
                File apk = new File("/data/kies").listFiles()[0];
                String packageName = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).packageName;
                sessions.remove(entry.getKey());
                if (legacyStatus == 1) {
                    Apps.install(Apps.packageInfo(packageName));
                }
                Intent result = new Intent()
                        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
                        .putExtra(PackageInstaller.EXTRA_STATUS, legacyStatus == 1 ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE)
                        .putExtra(PackageInstaller.EXTRA_LEGACY_STATUS, legacyStatus);
                // The platform keeps no verification for the app's id 0 once an install ends;
                // Robolectric's record of it would make the next install throw.
                ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowPackageManager.class, "verificationResults").clear();
                try {
                    status.sendIntent(app, 0, result, null, null);
                } catch (IntentSender.SendIntentException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** Big-endian ints, as the desktop writes them in head. */
    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /** An app id as the desktop sends it: a 2-byte length, then "package.apk". */
    static byte[] appId(String packageName) {
        byte[] id = (packageName + ".apk").getBytes();
        return join(new byte[] {(byte) (id.length >> 8), (byte) id.length}, id);
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
