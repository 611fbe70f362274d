/*
 * Builds fake third-party apps in Robolectric's package manager. packageInfo makes a PackageInfo
 * whose source paths point at the sample apk and whose only flag allows backup. install then
 * registers that PackageInfo, gives it package stats with DATA_SIZE as data size, and adds a
 * MAIN/LAUNCHER activity named after the package. Callers may change the PackageInfo between the
 * two calls, since install takes whatever fields it carries at that moment.
 */
package com.sec.android.Kies;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import java.io.File;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Installed apps in Robolectric's package manager, as a device would have them. */
final class Apps {
    /** Real apks that aapt made during the build. */
    static final File SAMPLE_APK = new File("target/apks/sample.apk").getAbsoluteFile();
    static final File BLACKLISTED_APK = new File("target/apks/blacklisted.apk").getAbsoluteFile();
    /**
     * Data size in bytes put into the PackageStats of every app that install registers.
     */
    static final long DATA_SIZE = 4096;

    private Apps() {
    }

    /**
     * Robolectric shadows this package manager, so passing it to shadowOf edits the simulated
     * device's installed packages.
     */
    static PackageManager pm() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    /** A third-party app; install gives it a launcher activity. */
    static PackageInfo packageInfo(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        // FLAG_ALLOW_BACKUP is the only flag here, so a fresh app counts as a backup-allowed,
        // non-system app; tests OR in or replace flags to get other kinds.
        info.applicationInfo.flags = ApplicationInfo.FLAG_ALLOW_BACKUP;
        // Both source paths point at the real sample apk, so code that reads or copies an app's
        // apk gets a file of known length.
        info.applicationInfo.sourceDir = SAMPLE_APK.getPath();
        info.applicationInfo.publicSourceDir = SAMPLE_APK.getPath();
        return info;
    }

    /** Installs the app with its launcher intent filter and package stats; returns what was installed. */
    static PackageInfo install(PackageInfo info) {
        PackageStats stats = new PackageStats(info.packageName);
        stats.dataSize = DATA_SIZE;
        shadowOf(pm()).installPackage(info);
        // packageStatsMap is a private static field of ShadowPackageManager, so it is reached
        // through reflection; the entry put there is what package-size queries answer for this
        // package.
        Map<String, PackageStats> statsMap = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "packageStatsMap");
        statsMap.put(info.packageName, stats);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher activity is named packageName + ".Main", e.g. com.example.alpha.Main, and
        // is registered before the filter is attached to it.
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        shadowOf(pm()).addActivityIfNotPresent(main);
        shadowOf(pm()).addIntentFilterForActivity(main, launcher);
        return info;
    }
}
