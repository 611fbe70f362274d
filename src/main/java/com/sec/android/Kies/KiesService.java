/*
 * Runs one backup, restore or permission action per start command, off the main thread, and
 * reports each result as a broadcast. onStart wraps the start intent in a Thread_BnR and starts a
 * thread whose run calls select_action. select_action switches on the static mKiesActionEvent,
 * hands most codes to Thread_BnR.run, then calls stopSelf. Thread_BnR decodes the request bytes or
 * strings from the intent, and its inner AppBackup and AppRestore classes do the package-manager
 * and file work. Replies go through sendResponseIntent with a two-byte status head, an optional
 * body and an optional path. State shared across the nested classes: static mContext from
 * onCreate, the static wake lock, and the outer source field.
 */
package com.sec.android.Kies;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Started service that also serves as the Runnable for its own worker thread; run only forwards to
 * select_action, so every action runs on that thread and not on the main thread.
 */
public class KiesService extends Service implements Runnable {

    /**
     * Static, so all instances share one lock; null means no lock is held, which lets
     * acquireWakeLock avoid stacking acquisitions and lets releaseWakeLock skip work.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    /**
     * Cached by getDevicePolicyManager on first successful lookup; stays null until a lookup
     * succeeds.
     */
    private DevicePolicyManager mDevicePolicyManager;

    /**
     * Action code read by onStart, when building the Thread_BnR, and by select_action for
     * dispatch; select_action handles 1 to 10, and any other value only leads to stopSelf.
     */
    public static int mKiesActionEvent = 0;
    /**
     * Set in onCreate and used as the Context by the nested classes for the package manager,
     * receivers, system services and the backup helper; static, so it points at the latest created
     * instance.
     */
    public static Context mContext = null;

    /**
     * Worker object for the current start; onStart replaces it on every start command and
     * select_action runs it.
     */
    public Thread_BnR m_br;
    /**
     * Returned from onBind and also passed as the token to setProcessImportant, so the same object
     * identifies this service both times.
     */
    public IBinder binder = new kiesBinder();
    /**
     * Outer field written by the Thread_BnR constructor for actions 9 and 10; it picks the
     * permission-record folder (1 or 2) and is added as the SOURCE extra on package replies, so it
     * keeps its last value between starts that do not set it.
     */
    private String source = "";
    /**
     * Declares no methods; it exists only as the object handed out by onBind and used as a
     * process-importance token.
     */
    public class kiesBinder extends Binder {
    }

    /**
     * Body of the thread started in onStart; select_action runs the chosen action synchronously
     * and then stops the service.
     */
    public void run() {
        select_action();
    }

    /**
     * Reads the global "package_verifier_enable" setting, treating an unset value as 1; any
     * positive value counts as enabled. Only used for the pre-L log line in the restore path.
     */
    private boolean isVerifyAppsEnabled() {
        return Settings.Global.getInt(getContentResolver(),
                "package_verifier_enable", 1) > 0;
    }

    /**
     * Resolves broadcast receivers for the package-needs-verification intent with the apk MIME
     * type; true when at least one exists. A null PackageManager gives false.
     */
    private boolean isVerifierInstalled() {
        boolean ret = false;
        PackageManager pm = getPackageManager();
        final Intent verification = new Intent(
                Intent.ACTION_PACKAGE_NEEDS_VERIFICATION);
        verification.setType("application/vnd.android.package-archive");
        verification.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (pm != null) {
            final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(
                    verification, 0);
            ret = (receivers.size() > 0) ? true : false;
        }
        return ret;
    }

    /**
     * Lazy getter: each call retries the lookup while the cached value is null, and a failed
     * lookup is logged with a synthetic stack trace and returns null.
     */
    public DevicePolicyManager getDevicePolicyManager() {
        if (mDevicePolicyManager == null) {
            mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (mDevicePolicyManager == null) {
                KiesLog.e("KiesService", "Can't get DevicePolicyManagerService: is it running?", new IllegalStateException("Stack trace:"));
            }
        }
        return mDevicePolicyManager;
    }

    /**
     * Acquires a partial wake lock only when none is held, so repeated calls do not stack
     * acquisitions; if PowerManager is missing nothing is held and the matching release does
     * nothing.
     */
    private void acquireWakeLock(Context context){
        if(mWakeLock == null){
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if(pm == null){
                KiesLog.i("KiesService", "PowerManager is null!!");
            }
            else{
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kies_apk_bnr");
                mWakeLock.acquire();
                KiesLog.i("KiesService","[APK BnR] WakeLock On");
            }
        }
    }

    /**
     * Releases and nulls the shared lock so the next acquire creates a new one; any exception from
     * release is printed, not rethrown, so restore reply paths always continue.
     */
    private void releaseWakeLock(Context context){
        try{
            if(mWakeLock != null){
                KiesLog.i("KiesService","[APK BnR] mWakeLock is release");
                mWakeLock.release();
                mWakeLock = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Despite its name this is not a Thread: it stores the decoded request from one start intent
     * and its run executes the chosen action synchronously on the caller's thread, ending with a
     * message to the handler.
     */
    class Thread_BnR {
        private File DATA_PATH = Environment.getDataDirectory();
        /**
         * Both paths are the data partition; MEMORY_PATH is the one measured by getMemoryStorage
         * for the backup-space check.
         */
        private File MEMORY_PATH = Environment.getDataDirectory();
        /**
         * Page size for the app list XML: page n covers list indices 10n to 10n+9, e.g. page 2
         * holds items 20 to 29.
         */
        private int XML_PACKING_SIZE = 10;

        private long dataSize = 0;
        private long TotalApkCodeSize = 0;
        /**
         * Sum of apk file sizes from makeBackupPackageList; make_backup_list uses zero here to
         * mean there is nothing to list.
         */
        private long TotalApkFileSize = 0;
        /**
         * Free bytes on MEMORY_PATH, refreshed by the backup-space action and compared with the
         * smallest per-app total.
         */
        private long MemorySize = 0;

        /**
         * Raw request head and body from the intent; their byte layout differs per action and each
         * action's method parses its own fields.
         */
        private byte[] m_head;
        private byte[] m_body;
        /**
         * Two-byte status codes copied into a reply head; each action picks one, e.g. BNR_MEMFULL
         * when storage is short and BNR_ETC when more list pages follow.
         */
        private byte[] BNR_OK = { 0x00, 0x00 };
        private byte[] BNR_FAIL = { 0x00, 0x01 };
        private byte[] BNR_ETC = { 0x00, 0x02 };
        private byte[] BNR_MEMFULL = { 0x00, 0x06 };
        private byte[] BNR_INVALID = { 0x00, 0x07 };
        private byte[] BNR_AE = { 0x00, 0x05 };
        private byte[] BNR_EOS = { (byte) 0xFF, (byte) 0xFE };

        private String[] Permission_list = new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR",
                "android.permission.CAMERA",
                "android.permission.GET_ACCOUNT",
                "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS",
                "android.permission.READ_PROFILE",
                "android.permission.WRITE_PROFILE",
                "android.permission-group.LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_AUDIO",
                "android.permission.READ_PHONE_STATE",
                "android.permission.CALL_PHONE",
                "android.permission.READ_CALL_LOG",
                "android.permission.WRITE_CALL_LOG",
                "com.android.voicemail.permission.ADD_VOICEMAIL",
                "android.permission.USE_SIP",
                "android.permission.PROCESS_OUTGOING_CALLS",
                "android.permission.BODY_SENSORS",
                "android.permission.USE_FINGERPRINT",
                "android.permission.SEND_SMS",
                "android.permission.RECEIVE_SMS",
                "android.permission.READ_SMS",
                "android.permission.RECEIVE_WAP_PUSH",
                "android.permission.RECEIVE_MMS",
                "android.permission.READ_CELL_BROADCASTS",
                "android.permission.GET_ACCOUNTS",
                "android.permission.RECORD_AUDIO"
        };

        private String[] Permission_Package_list = new String[] {
                "com.android.providers.contacts",
                "com.android.mms",
                "com.sec.android.app.clockpackage",
                "com.sec.android.app.launcher",
                "com.android.systemui",
                "com.sec.android.app.sbrowser",
                "com.sec.android.app.ringtoneBR",
                "com.sec.android.app.fm",
                "com.samsung.android.app.memo",
                "com.samsung.android.email.provider",
                "com.sec.android.app.shealth",
                "com.samsung.android.app.episodes",
                "com.android.contacts",
                "com.samsung.contacts",
                "com.android.calendar",
                "com.sec.android.app.music",
                "com.samsung.android.intelligenceservice",
                "com.samsung.voiceserviceplatform",
                "com.vlingo.midas",
                "com.sec.android.app.safetyassurance",
                "com.samsung.android.weather.widget",
                "com.samsung.android.service.peoplestripe",
                "com.samsung.android.app.cocktailbarservice",
                "com.samsung.android.app.aodservice",
                "com.samsung.app.fmradio"
        };
        /**
         * This class's own action code, which hides the outer static field of the same name inside
         * Thread_BnR; run switches on this copy.
         */
        public int mKiesActionEvent = 0;
        /**
         * Receives the empty message sent by endThread after each action.
         */
        Handler m_handler;

        /**
         * Gates app data and OBB handling in the size check, backup, restore and list XML.
         */
        private boolean isApkDataEnable = true;
        /**
         * Restore options from head bytes 2 to 5: bit 0 requests app data, bit 1 requests OBB,
         * e.g. 3 requests both.
         */
        private int mRestoreType = 0x00;

        /**
         * Passed to KiesEncryptionHelper for apk encryption and decryption; the key also goes to
         * BackupRestoreHelper for app data.
         */
        private int encryptionLevel = 0;
        private String encryptionKey = null;

        /**
         * Set only for action 10; the value "DESTROY" suppresses the reply broadcast in run.
         */
        private String destroy = null;
        /**
         * Colon-separated package names for actions 9 and 10, or "ALL" for action 10; empty means
         * no work.
         */
        private String package_list = "";

        private ArrayList<String> PackageNameList = new ArrayList<String>();
        /**
         * Filled by packageNameCheck with file names from the temporary restore folder; only entry
         * 0 is installed. A new Thread_BnR per start means this starts empty for each request.
         */
        private ArrayList<String> RestoreFileList = new ArrayList<String>();
        /**
         * Filled by makeBackupPackageList in launcher-label order; AppListXml_make pages over it
         * by index.
         */
        private ArrayList<AppInfo> mBackupPkgList = new ArrayList<AppInfo>();

        /**
         * Decodes intent extras by action code. For 2, head byte 3 equal to 1 marks a detail
         * request and the body minus its last byte becomes the app id, e.g. a ten-byte body gives
         * a nine-byte id; an empty body would make a negative array size. Actions 3 and 6 copy the
         * body, 4 keeps the array as given, and 4 and 6 replace a missing or empty key with a
         * fixed default. Actions 9 and 10 write the outer source field.
         */
        Thread_BnR(Intent rIntent, int actionEvent, Handler handler) {
            KiesLog.i("KiesService","[APK BnR] Init Thread");
            m_handler = handler;
            mKiesActionEvent = actionEvent;
            if (actionEvent == 2){
                m_head = rIntent.getByteArrayExtra("head");
                // Requires a head of at least four bytes; a missing head extra makes this throw.
                if(m_head[3] == 1) {
                    KiesLog.i("KiesService", "[APK BnR] apk detail request");
                    byte[] temp = rIntent.getByteArrayExtra("body");
                    m_body = new byte[temp.length - 1];
                    System.arraycopy(temp, 0, m_body, 0, temp.length - 1);
                } else {
                    m_body = null;
                }
            } else if(actionEvent == 3){
                m_head = rIntent.getByteArrayExtra("head");
                byte[] temp = rIntent.getByteArrayExtra("body");
                m_body = new byte[temp.length];
                System.arraycopy(temp, 0, m_body, 0, temp.length);
            } else if(actionEvent == 4){
                m_head = rIntent.getByteArrayExtra("head");
                m_body = rIntent.getByteArrayExtra("body");
                encryptionLevel = rIntent.getIntExtra("encryptionlevel", 0x00);
                encryptionKey = rIntent.getStringExtra("encryptionkey");
                if(TextUtils.isEmpty(encryptionKey)){
                    encryptionKey = "YOUR_DEFAULT_ENCRYPTION_KEY";
                }
            }else if(mKiesActionEvent == 5){

            }else if(actionEvent == 6){
                m_head = rIntent.getByteArrayExtra("head");

                byte[] temp = rIntent.getByteArrayExtra("body");
                m_body = new byte[temp.length];
                System.arraycopy(temp, 0, m_body, 0, temp.length);

                encryptionLevel = rIntent.getIntExtra("encryptionlevel", 0x00);
                encryptionKey = rIntent.getStringExtra("encryptionkey");

                if(TextUtils.isEmpty(encryptionKey)){
                    encryptionKey = "YOUR_DEFAULT_ENCRYPTION_KEY";
                }
            }else if(actionEvent == 9) {
                // Assigns the outer service field, which sendResponseIntent later reads for the
                // SOURCE extra.
                package_list = rIntent.getStringExtra("packagename");
                source = rIntent.getStringExtra("source");
                encryptionKey = rIntent.getStringExtra("encryptionkey");
            }else if(actionEvent == 10) {
                package_list = rIntent.getStringExtra("packagename");
                source = rIntent.getStringExtra("source");
                encryptionKey = rIntent.getStringExtra("encryptionkey");
                destroy =  rIntent.getStringExtra("destroy");
            }
        }

        /**
         * Right-aligns up to four bytes into a big-endian int, zero-filling the high bytes, so
         * two-byte lengths read as unsigned: {0x01,0x02} becomes {0,0,1,2}, which is 258, and
         * {0xFF,0xFF} gives 65535. Longer arrays keep only their last four bytes.
         */
        private int byteArrayToInt(byte[] bytes) {
            byte[] newBytes = new byte[Integer.SIZE / Byte.SIZE];
            for (int i = 0; i < (Integer.SIZE / Byte.SIZE); i++) {
                if (bytes.length + i < Integer.SIZE / Byte.SIZE) {
                    newBytes[i] = 0;
                } else {
                    newBytes[i] = bytes[bytes.length + i - Integer.SIZE / Byte.SIZE];
                }
            }
            final ByteBuffer buff2 = ByteBuffer.wrap(newBytes);
            buff2.order(ByteOrder.BIG_ENDIAN);
            return buff2.getInt();
        }

        /**
         * ByteBuffer is big-endian by default, so putInt writes the most significant byte first,
         * e.g. 258 becomes {0,0,1,2}; this matches byteArrayToInt.
         */
        private byte[] intToByteArray(int integer) {
            ByteBuffer buff = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
            buff.putInt(integer);
            buff.order(ByteOrder.BIG_ENDIAN);
            return buff.array();
        }

        /**
         * Returns null for a null path; when the archive cannot be parsed, getPackageArchiveInfo
         * gives null, the packageName access throws, and the method returns the initial empty
         * string instead.
         */
        public String getPackageNameByAPK(PackageManager pm, String _strAPKPath){
            String strRetVal = "";

            if(_strAPKPath == null) {
                strRetVal = null;
            } else {
                try{
                    KiesLog.d("KiesService", "getPackageNameByAPK : _strAPKPath = "+_strAPKPath);
                    strRetVal = pm.getPackageArchiveInfo(_strAPKPath, PackageManager.GET_ACTIVITIES).packageName;
                }catch(NullPointerException npe){
                    npe.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            return strRetVal;
        }

        /**
         * Free space is available blocks times block size, e.g. 1000 blocks of 4096 bytes give
         * 4,096,000; a null path returns -1.
         */
        public long getMemoryStorage(File memoryPath){
            long Memsize = -1;

            if(memoryPath!=null){
                final StatFs stat = new StatFs(memoryPath.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                Memsize = availableBlocks * blockSize;
            }
            return Memsize;
        }

        /**
         * Reports the dataSize from getApplicationPackageStats, or 0 for a null name, a failed
         * query or any exception.
         */
        public long getApplicationDataSize(String packageName){
            long total = 0;
            if(packageName != null){
                try{
                    PackageStats pkgSt = getApplicationPackageStats(packageName);
                    if (pkgSt != null) {
                        total = pkgSt.dataSize;
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            return total;
        }

        /**
         * Queries the package stats for the current user and waits for the observer callback.
         */
        private PackageStats getApplicationPackageStats(String packageName){
            PackageStats pkgst = null;
            PackageManager pm = mContext.getPackageManager();
            if(packageName != null) {
                // A fresh observer per query, so finished and result start false and only this
                // call's callback can set them.
                PkgStatsObserver obs = new PkgStatsObserver();
                try {
                    int currentUser = ActivityManager.getCurrentUser();
                    pm.getPackageSizeInfoAsUser(packageName, currentUser, obs);
                    // The callback arrives on a binder thread; waiting on the observer's monitor
                    // inside a loop on finished handles both a callback that lands before the wait
                    // starts and spurious wakeups. An interrupt is printed and the wait resumes.
                    synchronized (obs) {
                        while (!obs.finished) {
                            try {
                                obs.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // When the query reports failure, null is returned and
                        // getApplicationDataSize reports 0.
                        if (obs.result) {
                            pkgst = obs.mPkgStats;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return pkgst;
        }

        /**
         * Observer class, receives the package stats
         */
        public class PkgStatsObserver extends IPackageStatsObserver.Stub {
            /**
             * These three fields are written in onGetStatsCompleted and read in
             * getApplicationPackageStats, both under the observer's monitor.
             */
            PackageStats mPkgStats;
            boolean finished=false;
            boolean result=false;

            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                // Sets all fields under the monitor before notifyAll, so the waiting thread never
                // sees finished true with stale stats.
                synchronized(this) {
                    mPkgStats = pStats;
                    result = succeeded;
                    finished = true;
                    notifyAll();
                }
            }
        }

        /**
         * Measures the package's OBB folder on external storage; a missing folder sums to 0
         * because listFiles returns null for it.
         */
        public long getApplicationObbSize(String packageName){
            String ObbPath = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + packageName;
            KiesLog.d("KiesService", "getApplicationObbSize : ObbPath = "+ObbPath);

            File obbDir = new File(ObbPath);
            return getFolderSize(obbDir);

        }

        /**
         * Recursive sum of regular file lengths; directories add only their contents, and an
         * unreadable or missing directory adds 0.
         */
        public long getFolderSize(File directory){
            long length = 0;

            File[] files = directory.listFiles();
            if(files != null){
                for(File file : files){
                    if(file.isFile()){
                        length += file.length();
                    } else{
                        length += getFolderSize(file);
                    }
                }
            }
            return length;
        }

        /**
         * Sends an empty message to the handler from onStart, which only logs it; this marks the
         * end of the action.
         */
        public void endThread() {
            Message msg = m_handler.obtainMessage();
            m_handler.sendMessage(msg);
        }

        /**
         * Runs the action for mKiesActionEvent, then always calls endThread, including for codes
         * with no case here.
         */
        public void run() {

            String res = "";

            KiesLog.i("KiesService","[APK BnR] Thread run");

            switch (mKiesActionEvent) {
                case 2:
                    process_action_event_make_backup_list();
                    break;
                case 3:
                    precess_action_event_request_backup_space();
                    break;
                case 4:
                    precess_action_event_make_backup_apk();
                    break;
                case 5:
                    precess_action_event_set_restore_status();
                    break;
                case 6:
                    precess_action_event_start_restore_apk();
                    break;
                case 7:
                    precess_action_event_request_restore_finish();
                    break;
                case 9:
                    // Grants each listed package and joins the codes with a trailing colon, e.g.
                    // "a:b" with results 1 and 2 gives "1:2:"; an empty list still broadcasts an
                    // empty string.
                    if (package_list != null && !"".equals(package_list))
                    {
                        String[] packagename = package_list.split(":");

                        for (int i = 0; i < packagename.length; i++)
                        {
                            int temp = process_action_event_get(packagename[i]);
                            res = res + Integer.toString(temp);
                            res = res + ":";
                        }
                    }
                    sendResponseIntent("com.sec.android.intent.action.KIES_PACKAGE_RES_GET", null, null, res);
                    KiesLog.i("KiesService","[APK BnR] Thread run   res " + res);
                    break;
                case 10:
                    // Revokes per listed package, or for "ALL" every package with a record in the
                    // source's folder; for "ALL" the per-package results are dropped and the reply
                    // is "1:" for a known source and "2:" otherwise.
                    if (package_list != null && !"".equals(package_list))
                    {
                        if (!"ALL".equals(package_list))
                        {
                            String[] packagename = package_list.split(":");
                            for (int i = 0; i < packagename.length; i++)
                            {
                                int temp = process_action_event_put(packagename[i]);
                                res = res + Integer.toString(temp);
                                res = res + ":";
                            }
                        }else
                        {
                            int request = 0;
                            if("Kies".equals(source))
                            {
                                request = 1;
                            }else if("SSM".equals(source)){
                                request = 2;
                            }

                            if(request != 0){
                                String Dir_path = "/data/data/com.sec.android.Kies/pacakgelist/" + String.valueOf(request);
                                String[] packagename = KiesFilelist(Dir_path);
                                if(packagename != null)
                                {
                                    for(int i = 0; i < packagename.length; i++)
                                    {
                                        // Drops the last four characters, the ".bin" suffix, to
                                        // recover the package name from the record file name.
                                        String temp_packagename = packagename[i].substring(0, packagename[i].length() -4);
                                        process_action_event_put(temp_packagename);
                                    }
                                }
                                res = res + Integer.toString(1);
                                res = res + ":";
                            }else
                            {
                                res = res + Integer.toString(2);
                                res = res + ":";
                            }
                        }

                    }
                    if (!"DESTROY".equals(destroy)) // if this is destroy, do not send broadcast To App
                    {
                        sendResponseIntent("com.sec.android.intent.action.KIES_PACKAGE_RES_PUT", null, null, res);
                    }
                    KiesLog.i("KiesService","[APK BnR] Thread run   res " + res);
                    break;
            }
            endThread();
            KiesLog.i("KiesService","[APK BnR] Thread end");
        }


        /**
         * Builds one page of the backup list XML. Head bytes 0 to 3 give the command type and
         * bytes 4 to 7 the page number, both big-endian. The reply head is BNR_OK, BNR_FAIL, or
         * BNR_ETC when more pages follow.
         */
        public int process_action_event_make_backup_list() {
            KiesLog.i("KiesService","[APK BnR] process_action_event_make_backup_list");
            File appLocation = new File("/data/app/");
            File targetLocation = new File("/storage/emulated/0/_SamsungBnR_/Abackup/");

            byte[] head = new byte[2];

            byte[] body = null;
            int APK_INFO_DEFAULT = 0x00;
            // A detail request restricts the XML to the app whose AppId equals this string.
            String apkDetailID = (m_body != null) ? new String(m_body) : null;

            String strAppXMLList = new String();
            System.arraycopy(BNR_OK, 0, head, 0, 2);
            // param check start
            if (m_head == null) {
                KiesLog.e("KiesService","[APK BnR] make_backup_list: m_head null pointer exception");
                System.arraycopy(BNR_FAIL, 0, head, 0, 2);
                KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_BACKUP_LIST", head, body, null);
                return 1;
            }

            int nCmdType;
            byte[] btCmdType = new byte[4];
            System.arraycopy(m_head, 0, btCmdType, 0, 4);
            nCmdType = byteArrayToInt(btCmdType);

            int nNth;
            byte[] btNth = new byte[4];
            System.arraycopy(m_head, 4, btNth, 0, 4);
            nNth = byteArrayToInt(btNth);

            KiesLog.i("KiesService", "[APK BnR] make_backup_list: nCmdType = " + nCmdType + " / nNth = "+nNth);
            // param check end

            AppBackup app = new AppBackup();

            // AppBackup takes its PackageManager at construction; without one no list can be
            // built.
            if (null == app.pm) {
                KiesLog.e("KiesService", "[APK BnR] make_backup_list: getPackageManager() return value is null");
                System.arraycopy(BNR_FAIL, 0, head, 0, 2);
                KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_BACKUP_LIST", head, body, null);
                return 1;
            }

            // The list is collected only for command type 0 or a detail request; otherwise this
            // new object's total stays 0 and the empty-list reply below is sent.
            if(nCmdType == APK_INFO_DEFAULT || apkDetailID != null){
                TotalApkFileSize = app.makeBackupPackageList();
                KiesLog.i("KiesService","[APK BnR] apk total size = " + TotalApkFileSize);
            }

            if(TotalApkFileSize != 0){
                try{

                    StringPara tempStr = new StringPara();
                    int errCode = app.AppListXml_make(targetLocation, nNth, tempStr, apkDetailID);
                    strAppXMLList = tempStr.str;
                    KiesLog.d("KiesService", "[APK BnR] send body " + strAppXMLList);

                    // Later pages drop everything before the first application element, the XML
                    // declaration and opening root tag, so the client can append pages; if the
                    // page has no element, indexOf gives -1, delete throws, and the catch leaves
                    // the head at BNR_OK with no body.
                    if(nNth != 0 && errCode != 1){
                        StringBuffer strBuf = new StringBuffer(strAppXMLList);
                        strBuf.delete(0, strAppXMLList.indexOf("<Applicaion AppId"));
                        strAppXMLList = strBuf.toString();
                    }

                    // More data follows: drop the closing tag of this part.
                    if(errCode == 2) {
                        StringBuffer strBuf = new StringBuffer(strAppXMLList);
                        strBuf.delete(strAppXMLList.lastIndexOf("</Applications>"), strAppXMLList.length());
                        strAppXMLList = strBuf.toString();
                    }
                    KiesLog.d("KiesService", "[APK BnR] send new body " + strAppXMLList);

                    // Example with 25 apps: page 0 returns 2, loses its closing tag and is sent
                    // with BNR_ETC; page 2 returns 0, keeps the closing tag and is sent with
                    // BNR_OK. A middle page loses both its prefix and its closing tag.
                    if(errCode == 0)
                    {
                        KiesLog.i("KiesService", "[APK BnR] XML file has been created");
                        body = strAppXMLList.getBytes();
                        System.arraycopy(BNR_OK, 0, head, 0, 2);

                    }
                    else if(errCode == 1)
                    {
                        KiesLog.i("KiesService", "[APK BnR] XML file make error");
                        System.arraycopy(BNR_FAIL, 0, head, 0, 2);
                    }else
                    {
                        KiesLog.i("KiesService", "[APK BnR] More Data");
                        body = strAppXMLList.getBytes();
                        System.arraycopy(BNR_ETC, 0, head, 0, 2);
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // An empty list is reported as success with no body.
                System.arraycopy(BNR_OK, 0, head, 0, 2);
                KiesLog.i("KiesService", "[APK BnR] No Application");
            }
            KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_BACKUP_LIST", head, body, null);
            return 1;
        }

        /**
         * Reports storage needs for a set of apps. Head bytes 0 to 3 give the app count and bytes
         * 4 to 7 the type bits (bit 0 data, bit 1 OBB). The body holds, per app, a two-byte length
         * followed by that many id bytes.
         */
        public int precess_action_event_request_backup_space() {
            byte[] head = new byte[2];
            System.arraycopy(BNR_OK, 0, head, 0, 2);

            if (m_head == null) {
                System.arraycopy(BNR_FAIL, 0, head, 0, 2);
                KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_BACKUP_SPACE", head, null, null);
                return 1;
            }

            int nNumApp;
            byte[] btNumApp = new byte[4];
            System.arraycopy(m_head, 0, btNumApp, 0, 4);
            nNumApp = byteArrayToInt(btNumApp);

            int nBackupType;
            byte[] btBackupType = new byte[4];
            System.arraycopy(m_head, 4, btBackupType, 0, 4);
            nBackupType = byteArrayToInt(btBackupType);

            KiesLog.i("KiesService", "[APK BnR] check_backup_space: nNumApp = " + nNumApp + "/ nBackupType = "+nBackupType);

            // Reply body: a four-byte count, then per app the echoed length and id, a two-byte
            // status and a four-byte field, six bytes more per app than the input. Example: ids of
            // 5 and 6 bytes make a 15-byte input and a 4 + 15 + 12 = 31-byte reply.
            byte[] body = new byte[m_body.length + (nNumApp * 6) + 4];

            System.arraycopy(intToByteArray(nNumApp), 0, body, 0, 4);
            int pos = 0;
            int bpos = 4;

            long Tsize = 0;
            long Dsize = 0;
            long Lsize = 0;
            long minSize = 0;
            boolean includeData = (((nBackupType & 1)!=0)? true : false);
            boolean includeObb = (((nBackupType & 2)!=0)? true : false);

            for (int i = 0; i < nNumApp; i++) {
                byte[] lenTemp = new byte[2];
                // pos walks the request body and bpos the reply; a count larger than the body
                // holds makes arraycopy throw.
                System.arraycopy(m_body, pos, lenTemp, 0, 2);
                pos = pos + 2;
                int length = byteArrayToInt(lenTemp);
                KiesLog.i("KiesService","[APK BnR] len = "+ length);
                System.arraycopy(lenTemp, 0, body, bpos, 2);
                bpos = bpos +2;

                byte[] idTemp = new byte[length];
                System.arraycopy(m_body, pos, idTemp, 0, length);
                pos = pos + length;
                String strtemp = new String(idTemp);
                KiesLog.i("KiesService","[APK BnR] App ID " + i + " = " + strtemp);
                System.arraycopy(idTemp, 0, body, bpos, length);
                bpos = bpos + length;

                // The package name is the id up to its last dot, e.g. "com.x.app.apk" gives
                // "com.x.app"; an id with no dot throws here.
                String packageName = strtemp.substring(0, strtemp.lastIndexOf("."));
                try {
                    PackageManager pm = mContext.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    String packageFilePath = packageInfo.applicationInfo.publicSourceDir;
                    Lsize = new File(packageFilePath).length();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }catch (NullPointerException e2){
                    e2.printStackTrace();
                }

                KiesLog.i("KiesService","[APK BnR] Apk name : "+strtemp+" / ApkSize = " + Lsize);
                Dsize = 0;
                if(isApkDataEnable && includeData){
                    Dsize = getApplicationDataSize(packageName);
                    KiesLog.i("KiesService","[APK BnR] DataSize = " + Dsize);
                }

                if(isApkDataEnable && includeObb)
                {
                    Dsize += getApplicationObbSize(packageName);
                    KiesLog.i("KiesService","[APK BnR] ObbSize = " + Dsize);
                }

                // minSize tracks the smallest app total, so the full-storage head is set only when
                // even the smallest app does not fit; e.g. totals of 50 MB and 20 MB with 30 MB
                // free give BNR_OK.
                Tsize = Lsize + Dsize;
                if(minSize == 0) minSize = Tsize;
                else if(Tsize < minSize) minSize = Tsize;
                // Each entry gets BNR_OK and a zero size field; the computed sizes only decide the
                // head.
                System.arraycopy(BNR_OK, 0, body, bpos, 2);
                bpos = bpos + 2;
                System.arraycopy(intToByteArray(0), 0, body, bpos, 4);
                bpos = bpos + 4;
            }

            byte[] replyBody = new byte[bpos];
            System.arraycopy(body, 0, replyBody, 0, bpos);
            String strBody = new String(replyBody);
            KiesLog.i("KiesService","[APK BnR] backup space STR : "+ strBody);

            MemorySize = getMemoryStorage(MEMORY_PATH);

            KiesLog.i("KiesService","[APK BnR] minSize : "+ minSize +" / MemorySize :"+MemorySize);
            if(minSize > MemorySize) {
                System.arraycopy(BNR_MEMFULL, 0, head, 0, 2);
            } else {
                System.arraycopy(BNR_OK, 0, head, 0, 2);
            }
            KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_BACKUP_SPACE", head, replyBody, null);
            return 1;
        }

        /**
         * Backs up one app as an encrypted apk plus optional data. Head bytes 2 to 5 give the type
         * bits and the body gives a two-byte length and the app id. The head starts as BNR_FAIL
         * and becomes BNR_OK only after every required step succeeds.
         */
        public int precess_action_event_make_backup_apk() {
            KiesLog.i("KiesService","[APK BnR] kies make backup apk");
            AppBackup app = new AppBackup();
            int retErr = 0;
            int retDataErr = 0;

            File appLocation = new File("/data/app/");
            File targetLocation = new File("/storage/emulated/0/_SamsungBnR_/Abackup/");
            File backupRoot = new File("/storage/emulated/0/_SamsungBnR_/");

            // mkdir creates one level only; the OBJECT_ADDED broadcast carries the new folder's
            // path.
            if (!backupRoot.exists()) {
                backupRoot.mkdir();
                String mtpTemp = backupRoot.getPath();
                sendResponseIntent("com.android.MTP.OBJECT_ADDED", null, null, mtpTemp);
            } else {
                KiesLog.i("KiesService","[APK BnR] Root existed");
            }
            byte[] head = new byte[2];
            System.arraycopy(BNR_FAIL, 0, head, 0, 2);

            // param check start
            int nBackupType;
            byte[] btBackupType = new byte[4];
            System.arraycopy(m_head, 2, btBackupType, 0, 4);
            nBackupType = byteArrayToInt(btBackupType);

            KiesLog.i("KiesService","[APK BnR] nBackupType:"+ nBackupType);

            int nLength;
            byte[] btAppLen = new byte[2];
            System.arraycopy(m_body, 0, btAppLen, 0, 2);
            nLength = byteArrayToInt(btAppLen);
            KiesLog.i("KiesService","[APK BnR] nLength:"+ nLength);

            String strAppID = "";
            byte[] idTemp = new byte[nLength];
            System.arraycopy(m_body, 2, idTemp, 0, nLength);
            strAppID = new String(idTemp);

            KiesLog.i("KiesService","[APK BnR] strAppID = "+ strAppID);

            // param check end
            boolean includeData = (((nBackupType & 1)!=0)? true : false);
            boolean includeObb = (((nBackupType & 2)!=0)? true : false);

            KiesLog.i("KiesService","[APK BnR] includeData = " + includeData + "  / includeObb = "+includeObb);

            try {
                // copySelectApk returns 2 when appLocation is not a directory, so this retries
                // with the asec location; a success there is recorded as 1, which passes the
                // 2-or-3 check below and continues.
                retErr = app.copySelectApk(strAppID, appLocation, targetLocation);
                if (retErr == 2) {
                    appLocation = new File("/mnt/asec/");
                    retErr = app.copySelectApk(strAppID, appLocation, targetLocation);
                    if (retErr != 0) {
                        if(retErr == 3){
                            // Code 3 is reported as storage full; any other nonzero code keeps
                            // BNR_FAIL.
                            System.arraycopy(BNR_MEMFULL, 0, head, 0, 2);
                        }
                        KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_BACKUP_APK", head, null, null);
                        KiesLog.i("KiesService","[APK BnR] backup result : retErr = " + retErr);
                        return 1;
                    } else {
                        retErr = 0x01;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException during copy is handled like a missing file, code 2.
                retErr = 2;
            }
            if (retErr == 2 || retErr == 3) {
                if (retErr == 3) {
                    System.arraycopy(BNR_MEMFULL, 0, head, 0, 2);
                }
                KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_BACKUP_APK", head, null, null);
                KiesLog.i("KiesService","[APK BnR] backup result : retErr = " + retErr);
                return 1;
            }
            if(isApkDataEnable && includeData){
                // A data backup failure aborts the action with the head still BNR_FAIL, even
                // though the apk copy succeeded.
                retDataErr = app.copySelectAppData(strAppID, appLocation, targetLocation);
                if (retDataErr != 0) {
                    KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_BACKUP_APK", head, null, null);
                    KiesLog.i("KiesService","[APK BnR] backup result : retErr = " + retErr + " / retDataErr = "+retDataErr);
                    return 1;
                }
            }
            // The OBB step's return value is not checked, so it never changes the reply.
            if(isApkDataEnable && includeObb)
                app.copySelectAppObb(strAppID, appLocation, targetLocation);
            // Broadcasts a property change for the backup folder before the final BNR_OK reply.
            sendResponseIntent("com.android.MTP.OBJECT_PROP_CHANGED", null, null, targetLocation.getPath());
            System.arraycopy(BNR_OK, 0, head, 0, 2);
            KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_BACKUP_APK", head, null, null);
            KiesLog.i("KiesService","[APK BnR] backup result : retErr = " + retErr+ " / retDataErr = "+retDataErr);
            return 1;
        }

        /**
         * Clears the files directly inside the restore folder so a new restore starts empty, then
         * replies with a fresh two-byte head, which is zero-filled and so equals BNR_OK.
         */
        public int precess_action_event_set_restore_status() {
            KiesLog.i("KiesService","[APK BnR] precess_action_event_set_restore_status");
            byte[] head = new byte[2];
            File targetLocation = new File("/storage/emulated/0/restore/");
            if(targetLocation.exists()){
                File[] BackupedApp = targetLocation.listFiles();
                for(File deleteFile : BackupedApp){
                    deleteFile.delete();
                }
            }
            KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_RESTORE_STATUS", head, null, null);
            return 1;
        }


        /**
         * Restores one app: decrypts the first apk from the restore folder into a temporary
         * folder, checks its package name, installs it, and restores its data if requested. The
         * reply head is BNR_OK, BNR_FAIL, BNR_MEMFULL, BNR_INVALID or BNR_EOS.
         */
        public int precess_action_event_start_restore_apk() {

            byte[] btTh = new byte[2];
            byte[] btRestoreType = new byte[4];
            byte[] head = new byte[2];
            KiesLog.i("KiesService","[APK BnR] precess_action_event_start_restore_apk");

            // The wake lock is taken before any work, and every return below releases it; a new
            // early return must do the same or the lock stays held.
            acquireWakeLock(mContext);

            // Log the package verification state on pre-L devices
            if(!isAtLeastL()) {
                KiesLog.i("KiesService", "[APK BnR] isVer: " + isVerifierInstalled() + " isVapp: " + isVerifyAppsEnabled());
            }

            // param check start
            // m_head Structure : Big Endian
            // 0~1      BT h
            // 2~5      restore type
            // m_body Structure
            // 0 ~      Length + ID
            System.arraycopy(m_head, 0, btTh, 0, 2);

            System.arraycopy(m_head, 2, btRestoreType, 0, 4);
            // Stored in the field as well as the locals, so the restore type remains readable
            // elsewhere in this object.
            mRestoreType = byteArrayToInt(btRestoreType);
            KiesLog.i("KiesService","[APK BnR] RestoreType : "+ mRestoreType);
            boolean includeData = ((mRestoreType & 1) != 0) ? true : false;
            boolean includeObb = ((mRestoreType & 2) != 0) ? true : false;
            KiesLog.i("KiesService","[APK BnR] includeData = " + includeData + "  / includeObb = "+includeObb);

            int nLength;
            byte[] btAppLen = new byte[2];
            System.arraycopy(m_body, 0, btAppLen, 0, 2);
            nLength = byteArrayToInt(btAppLen);

            String strAppID = "";
            byte[] idTemp = new byte[nLength];
            System.arraycopy(m_body, 2, idTemp, 0, nLength);
            strAppID = new String(idTemp);
            KiesLog.i("KiesService","[APK BnR] AppID = "+ strAppID);
            // param check end

            AppRestore app = new AppRestore();
            // Fails fast when AppRestore has no PackageManager, since each later step needs it.
            if(app.pm == null)
            {
                KiesLog.e("KiesService", "[APK BnR] start_restore_apk: getPackageManager() return value is null");
                System.arraycopy(BNR_FAIL, 0, head, 0, 2);
                KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_RESTORE_APK", head, null, null);
                releaseWakeLock(mContext);
                return 1;
            }

            File tempRestore = app.initTempRestorePath();

            // Decryption code 3 maps to storage full; every other nonzero code maps to BNR_FAIL.
            int errcode = app.decryptRestoreApk(tempRestore);
            if(errcode != 0){
                if(errcode == 3){
                    System.arraycopy(BNR_MEMFULL, 0, head, 0, 2);
                }else {
                    System.arraycopy(BNR_FAIL, 0, head, 0, 2);
                }
                KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_RESTORE_APK", head, null, null);
                releaseWakeLock(mContext);
                return 1;
            }

            File installFile = tempRestore;


            //PackageNameCheck
            errcode = app.packageNameCheck(installFile);
            // An already installed app (5) is reported as success without reinstalling; a
            // blacklisted app (4) is reported with BNR_EOS.
            if(errcode == 5){
                System.arraycopy(BNR_OK, 0, head, 0, 2);
                KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_RESTORE_APK", head, null, null);
                releaseWakeLock(mContext);
                return 1;
            }else if(errcode == 4){
                System.arraycopy(BNR_EOS, 0, head, 0, 2);
                KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_RESTORE_APK", head, null, null);
                releaseWakeLock(mContext);
                return 1;
            }

            // Empty when no file in the temporary folder parsed as an apk, so there is nothing to
            // install.
            if (RestoreFileList.isEmpty()) {
                KiesLog.i("KiesService","[APK BnR] restorefilelist is empty ");
                System.arraycopy(BNR_FAIL, 0, head, 0, 2);
                KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_RESTORE_APK", head, null, null);
                releaseWakeLock(mContext);
                return 1;
            }

            KiesLog.i("KiesService","[APK BnR] install apk");

            // Only the first collected file is installed per request.
            byte[] btReturnVal = app.restoreApk( installFile.getPath() + "/" + RestoreFileList.get(0));

            if (Arrays.equals(btReturnVal, BNR_OK)){
                if(isApkDataEnable && includeData)
                {
                    // The data file takes the apk file name with its extension swapped, e.g.
                    // "com.x.apk" gives "com.x.data", and is read from the restore folder, not the
                    // temporary one.
                    String FileNameWithoutExt = RestoreFileList.get(0).substring(0, RestoreFileList.get(0).lastIndexOf("."));
                    String dataFileName = FileNameWithoutExt + ".data";
                    KiesLog.i("KiesService","[APK BnR] restore " + dataFileName);
                    btReturnVal = app.restoreApkData("/storage/emulated/0/restore/" + '/' +  dataFileName);
                    System.arraycopy(btReturnVal, 0, head, 0, 2);
                }else{
                    System.arraycopy(btReturnVal, 0, head, 0, 2);
                }
            }else if (Arrays.equals(btReturnVal, BNR_AE)) {
                System.arraycopy(BNR_OK, 0, head, 0, 2);
            } else {
                System.arraycopy(btReturnVal, 0, head, 0, 2);
            }
            KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_READY_RESTORE_APK", head, null, null);
            releaseWakeLock(mContext);
            return 1;
        }

        /**
         * Replies BNR_OK with no body and does no other work.
         */
        public int precess_action_event_request_restore_finish() {
            KiesLog.i("KiesService","[APK BnR] precess_action_event_request_restore_finish");

            byte[] head = new byte[2];
            System.arraycopy(BNR_OK, 0, head, 0, 2);
            KiesService.this.sendResponseIntent("com.sec.android.intent.action.KIES_REPONSE_RESTORE_FINISH", head, null, null);
            return 1;
        }

        /**
         * Undoes the grants recorded by process_action_event_get for one package. Returns 1 when
         * done or nothing to do, 2 when the package is missing or disabled or the source is
         * unknown, and 4 as the unreached null-split branch.
         */
        private int process_action_event_put(String packagename) {
            KiesLog.d("KiesService", "process_action_event_put");

            // Revocations and flag updates below apply to the user of the calling binder identity.
            UserHandle user = Binder.getCallingUserHandle();

            int request = 0;
            PackageManager pm = mContext.getPackageManager();

            if (!checkpackageinstalled(pm,packagename))
            {
                KiesLog.d("KiesService", "packageInfo is not installed");
                return 2;
            }

            PackageInfo packageInfo;

            try
            {
                // if app was disabled. install fail.
                int result = pm.getApplicationEnabledSetting(packagename);
                if (result == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || result == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
                {
                    KiesLog.d("KiesService", "package is disabled");
                    return 2;
                }
                packageInfo = pm.getPackageInfo(packagename, PackageManager.GET_PERMISSIONS);
            }catch(PackageManager.NameNotFoundException ne)
            {
                ne.printStackTrace();
                return 2;
            }catch(NullPointerException npe)
            {
                npe.printStackTrace();
                return 2;
            }

            // The source picks the record folder: "Kies" uses 1, "SSM" uses 2, anything else fails
            // with 2.
            if("Kies".equals(source))
            {
                request = 1;
            }else if("SSM".equals(source)){
                request = 2;
            }else
            {
                return 2;
            }

            String pacakage_file_path = "/data/data/com.sec.android.Kies/pacakgelist/" + String.valueOf(request) + "/"+ packagename +".bin";
            File file = new File(pacakage_file_path);

            if (!file.exists()){
                KiesLog.d("KiesService", "pacakage_file_path file is not exists");
                return 1;
            }else
            {
                // If the other source also holds a record for this package, only this source's
                // record is removed and nothing is revoked, so the grants stay in place for the
                // other source.
                int result = checkpermissionfile(packagename, request);

                if(result != -1)
                {
                    if(KiesFileDelete(pacakage_file_path))
                    {
                        KiesLog.d("KiesService", "pacakage_file_path file is delete");
                        return 1;
                    }
                    KiesLog.d("KiesService", "pacakage_file_path file is not exists after checkpermission file");
                    return 1;
                }
            }

            if (packageInfo != null)
            {
                String[] havepermission = packageInfo.requestedPermissions;
                String[] requestedfullpermission;

                // KiesFileRead joins lines with colons, so lines "android.permission.CAMERA,0" and
                // "android.permission.READ_SMS,3" become two "permission,flags" entries after
                // split, and the trailing colon yields no empty entry.
                String temp = KiesFileRead(pacakage_file_path);
                if(temp != null)
                {
                    requestedfullpermission = temp.split(":");

                    if (requestedfullpermission != null)
                    {
                        String[] requestedpermission = new String[requestedfullpermission.length];
                        String[] reqeustedflag = new String[requestedfullpermission.length];
                        // each entry is "permission,flags"
                        for(int i = 0; i < requestedfullpermission.length; i++)
                        {
                            String[] tempstring = requestedfullpermission[i].split(",");

                            requestedpermission[i] = tempstring[0];
                            // An entry with no flags part, or with more than one comma, restores
                            // flags as "0".
                            if(tempstring.length == 2)
                            {
                                reqeustedflag[i] = tempstring[1];
                            }else
                            {
                                reqeustedflag[i] = "0";
                            }
                        }

                        for (int i = 0; i < requestedpermission.length; i++)
                        {
                            KiesLog.d("KiesService", "requestedpermission is " + requestedpermission[i]);

                            boolean find = false;

                            if (havepermission != null)
                            {
                                // Revocation only happens for permissions the package still
                                // declares in its manifest.
                                for (int j = 0; j < havepermission.length; j++)
                                {
                                    if (havepermission[j].equals(requestedpermission[i]))
                                    {
                                        find = true;
                                    }
                                }
                            }


                            if (find)
                            {
                                String level = "";
                                try
                                {
                                    PermissionInfo info;
                                    info = pm.getPermissionInfo(requestedpermission[i], PackageManager.GET_META_DATA);
                                    // The base protection level decides: dangerous permissions are
                                    // runtime ones that can be revoked; a failed lookup leaves
                                    // level empty and the entry is skipped.
                                    if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS)
                                    {
                                        level = "dangerous";
                                    }
                                    else
                                    {
                                        level = "normal";
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();

                                }

                                if (level == null || "".equals(level))
                                {
                                    continue;
                                }

                                if(level.startsWith("dangerous"))
                                {
                                    int ret = pm.checkPermission(requestedpermission[i], packagename);
                                    if (ret == PackageManager.PERMISSION_GRANTED)
                                    {
                                        KiesLog.d("KiesService", "grantRuntimePermission PERMISSION_Revoke packagename : " +packagename + " requestedpermission : " + requestedpermission[i]);
                                        // Revokes the grant, then sets the flags selected by mask
                                        // 0xFF back to the value saved at grant time; a
                                        // non-numeric saved flag makes parseInt throw.
                                        pm.revokeRuntimePermission(packagename, requestedpermission[i], user);
                                        pm.updatePermissionFlags(requestedpermission[i], packagename, 0xFF , Integer.parseInt(reqeustedflag[i]) , user);
                                    } else
                                    {
                                        KiesLog.d("KiesService", "checkPermission is not PERMISSION_GRANTED " + ret);
                                    }
                                }else
                                {
                                    KiesLog.d("KiesService", "revoke permission this not danger permission" + requestedpermission[i]);
                                    continue;
                                }
                            }
                            else
                            {
                                KiesLog.d("KiesService", "revoke package have not this permission" + requestedpermission[i]);
                                continue;
                            }
                        }

                        // The record is deleted after processing, so a repeated put finds no file
                        // and returns 1 without revoking again.
                        KiesFileDelete(pacakage_file_path);
                        return 1;

                    } else
                    {
                        KiesLog.d("KiesService", "requestedpermission is null");
                        return 4;
                    }
                }else
                {
                    // A record that cannot be read stays on disk and the call still returns 1.
                    KiesLog.d("KiesService", "requestedpermission file is null");
                    return 1;
                }
            }
            else
            {
                KiesLog.d("KiesService", "packageInfo is null");
                KiesFileDelete(pacakage_file_path);
                return 2;
            }
        }

        /**
         * Grants the package every dangerous permission it requests but lacks, and appends each
         * granted permission with its previous flags to the source's record file so put can undo
         * it. Returns 1 on success or when already handled, 2 for unknown source or missing or
         * disabled package, and 4 when PackageManager or the requested list is null.
         */
        private int process_action_event_get(String packagename) {
            KiesLog.d("KiesService", "process_action_event_get");

            UserHandle user = Binder.getCallingUserHandle();

            int request = 0;
            PackageManager pm = mContext.getPackageManager();
            String temp_Dir_path = "/data/data/com.sec.android.Kies/pacakgelist";

            if("Kies".equals(source))
            {
                request = 1;
            }else if("SSM".equals(source)){
                request = 2;
            }else
            {
                return 2;
            }

            if (pm == null)
            {
                KiesLog.d("KiesService", "pm is null");
                return 4;
            }

            String Dir_path = temp_Dir_path + "/" + String.valueOf(request);
            // mkdirs creates the parent folder too; an existing folder is left as it is.
            KiesDirCreate(Dir_path);

            if (!checkpackageinstalled(pm,packagename))
            {
                KiesLog.d("KiesService", "packageInfo is not installed");
                return 2;
            }

            PackageInfo packageInfo;

            try
            {
                // if app was disabled. install fail.
                int result = pm.getApplicationEnabledSetting(packagename);
                if (result == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || result == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
                {
                    KiesLog.d("KiesService", "package is disabled");
                    return 2;
                }
                packageInfo = pm.getPackageInfo(packagename, PackageManager.GET_PERMISSIONS);
            }catch(PackageManager.NameNotFoundException ne)
            {
                ne.printStackTrace();
                return 2;
            }catch(NullPointerException npe)
            {
                npe.printStackTrace();
                return 2;
            }

            if (packageInfo != null)
            {
                String[] requestedpermission = packageInfo.requestedPermissions;

                if (requestedpermission != null)
                {
                    int result = checkpermissionfile(packagename, request);
                    if (result == -1)
                    {
                        // An existing record for this source means the grants were already done,
                        // so the call returns 1 without granting twice.
                        boolean checkDirfilecount = filecheck(Dir_path + "/"+ packagename +".bin");
                        if(checkDirfilecount)
                        {
                            KiesLog.d("KiesService", "Granted file is exists ");
                            return 1;
                        }

                        for (int i = 0; i < requestedpermission.length; i++)
                        {
                            KiesLog.d("KiesService", "requestedpermission is " + requestedpermission[i]);
                            String level = "";
                            try
                            {
                                PermissionInfo info;
                                info = pm.getPermissionInfo(requestedpermission[i], PackageManager.GET_META_DATA);
                                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS)
                                {
                                    level = "dangerous";
                                }
                                else
                                {
                                    level = "normal";
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();

                            }

                            if(level != null && !"".equals(level))
                            {
                                if (level.startsWith("dangerous"))
                                {
                                    int ret = pm.checkPermission(requestedpermission[i], packagename);
                                    if (ret != PackageManager.PERMISSION_GRANTED)
                                    {
                                        KiesLog.d("KiesService", "grantRuntimePermission packagename : "+packagename+ "requestedpermission :"+requestedpermission[i]);
                                        // Flags are read before the grant so the record holds the
                                        // state to restore later.
                                        int flags = pm.getPermissionFlags(requestedpermission[i], packagename, user);
                                        KiesLog.d("KiesService", "grant permission before flage " + flags );
                                        pm.grantRuntimePermission(packagename, requestedpermission[i], user);
                                        // Clears the user-set and user-fixed flags after the
                                        // grant, since flag values of 0 under that mask turn both
                                        // off.
                                        pm.updatePermissionFlags(requestedpermission[i], packagename, PackageManager.FLAG_PERMISSION_USER_SET | PackageManager.FLAG_PERMISSION_USER_FIXED, 0x0, user);

                                        // remember the previous flags so the grant can be undone later
                                        String pacakage_file_path = Dir_path + "/" + packagename +".bin";
                                        boolean resultFile = KiesFileAppend(pacakage_file_path, requestedpermission[i], String.valueOf(flags));
                                        if(resultFile)
                                        {
                                            KiesLog.d("KiesService", "Append Sucess");
                                        }
                                    } else
                                    {
                                        KiesLog.d("KiesService", "checkPermission is PERMISSION_GRANTED " + ret);
                                    }
                                }
                            }
                        }
                    }
                    else  // permission file exists in the other location: copy it
                    {
                        // A record held by the other source is copied into this source's folder
                        // instead of granting again, so each source can revoke independently.
                        KiesLog.d("KiesService", "Granted file is other location exists ");
                        copypermissionfile(packagename, request);
                    }
                    // Returns 1 even when some grants or record appends failed.
                    return 1;
                } else
                {
                    KiesLog.d("KiesService", "requestedpermission is null");
                    return 4;
                }
            }
            else
            {
                KiesLog.d("KiesService", "packageInfo is null");
                return 2;
            }
        }

        /**
         * Any exception from the lookup, including a null name, counts as not installed.
         */
        private boolean checkpackageinstalled(PackageManager pm, String packagename)
        {
            try{
                pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
            }catch(Exception e){
                return false;
            }

            return true;
        }

        /**
         * Copies the other source's record into this source's folder, overwriting any existing
         * file; false when no other record exists or the copy fails.
         */
        private boolean copypermissionfile(String packagename, int request)
        {
            FileInputStream inStream = null;
            FileOutputStream outStream = null;
            try {
                int ori = checkpermissionfile(packagename, request);
                if(ori == -1)
                    return false;

                String fis_file = "/data/data/com.sec.android.Kies/pacakgelist/" + String.valueOf(ori) + "/" + packagename + ".bin";
                String fos_file = "/data/data/com.sec.android.Kies/pacakgelist/" + String.valueOf(request) + "/" + packagename + ".bin";

                inStream = new FileInputStream(fis_file);
                outStream = new FileOutputStream(fos_file);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }

        private  boolean filecheck(String filename)
        {
            File file = new File(filename);
            return file.exists();
        }

        /**
         * Searches only the source folders 1 and 2 other than request and returns the first index
         * holding the package's record, or -1; e.g. request 1 with a record only under 2 returns
         * 2.
         */
        private int checkpermissionfile(String package_name, int request)
        {
            String defDir_path = "/data/data/com.sec.android.Kies/pacakgelist";
            for(int i = 1; i < 3; i++)
            {
                if(i != request)
                {
                    String file_path = defDir_path + "/" + String.valueOf(i) + "/" + package_name +".bin";
                    File file = new File(file_path);
                    if(file.exists())
                        return i;
                }
            }
            return -1;
        }

        /**
         * Null when the folder is missing; otherwise the bare file names, not full paths.
         */
        private String[] KiesFilelist(String path)
        {
            File file = new File(path);

            if(!file.exists())
            {
                return null;
            }

            return file.list();
        }

        /**
         * Appends one "permission,flags" line, creating the file first; the second close in
         * finally has no effect on an already closed writer.
         */
        private boolean KiesFileAppend(String fileName, String Data, String flag)
        {
            BufferedWriter bufWriter = null;
            try{
                File file = new File(fileName);
                if(!file.exists())
                    file.createNewFile();

                String appenddata = Data + "," + flag;

                bufWriter = new BufferedWriter(new FileWriter(file,true));
                bufWriter.write(appenddata);
                bufWriter.newLine();
                bufWriter.close();
            }catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }finally
            {
                if(bufWriter != null)
                {
                    try
                    {
                        bufWriter.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }

        /**
         * Returns true whether or not the file existed or was deleted; only a SecurityException
         * gives false.
         */
        private boolean KiesFileDelete(String fileName)
        {
            try
            {
                File file = new File(fileName);
                if (file.exists())
                {
                    file.delete();
                }

            }catch (SecurityException e)
            {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Reads lines until the first empty line or end of file, adding a colon after each; a
         * missing file or an IOException returns null, and an existing empty file returns an empty
         * string.
         */
        private String KiesFileRead(String fileName)
        {
            String data = "";
            FileInputStream inStream = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            String result = null;
            File file = new File(fileName);

            if(file.exists())
            {
                try
                {
                    inStream = new FileInputStream(fileName);
                    isr = new InputStreamReader(inStream);
                    br = new BufferedReader(isr);

                    String temp;

                    while( !TextUtils.isEmpty(temp = br.readLine()))
                    {
                        if(temp != null)
                        {
                            data = data + temp +":";
                            KiesLog.d("KiesService", "data : " + data);
                        }
                    }
                    result = data;
                }catch (IOException e1)
                {
                    e1.printStackTrace();
                }finally
                {
                    if(inStream != null)
                    {
                        try
                        {
                            inStream.close();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }

                    if(isr != null)
                    {
                        try
                        {
                            isr.close();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }

                    if(br != null)
                    {
                        try
                        {
                            br.close();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                }
            }

            return result;
        }

        /**
         * True only when the folder was created by this call; false when it already existed or
         * creation failed.
         */
        private boolean KiesDirCreate(String dirPath)
        {
            boolean ret = false;
            File dir = new File(dirPath);
            if(!dir.exists())
            {
                ret = dir.mkdirs();
            }
            return ret;
        }

        /**
         * Watches for PACKAGE_ADDED of one package during an install; restoreApk uses its flag as
         * the fallback success signal when no session status arrives in time.
         */
        public class PackageInstallReceiver extends BroadcastReceiver
        {
            public IntentFilter mIntentFilter;
            private boolean mIsReceivedFlag = false;
            private String mPkgName = null;

            PackageInstallReceiver(String pkgName)
            {
                super();
                this.mPkgName = pkgName;
                // PACKAGE_ADDED carries a package: URI, so the filter must name that scheme or
                // nothing matches.
                IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
                filter.addDataScheme("package");
                this.mIntentFilter = filter;
            }

            public void onReceive(Context context, Intent intent)
            {
                if (checkPackageName(intent)) {
                    synchronized (this)
                    {
                        KiesLog.i("KiesService", "[APK BnR] PackageInstallReceiver onReceive : ACTION_PACKAGE_ADDED");
                        this.mIsReceivedFlag = true;
                    }
                }
            }

            public boolean isReceive()
            {
                return this.mIsReceivedFlag;
            }

            private boolean checkPackageName(Intent intent)
            {
                String action = intent.getAction();
                if ("android.intent.action.PACKAGE_ADDED".equals(action))
                {
                    Uri data = intent.getData();
                    // For "package:com.x" the scheme-specific part is "com.x", compared with the
                    // expected name.
                    String installedPkg = data.getEncodedSchemeSpecificPart();
                    return mPkgName.equals(installedPkg);
                }
                return false;
            }
        }

        /**
         * Receives the install session's status, sent by the platform after commit.
         */
        public class PackageInstallObserver extends BroadcastReceiver
        {
            /**
             * Action of the session status broadcast; installPackage targets it at this app and
             * restoreApk registers this receiver for it.
             */
            static final String ACTION = "com.sec.android.Kies.INSTALL_STATUS";
            public int mReturnCode = 1206;
            public String mPackageName = null;
            private boolean mIsCallbackFlag = false;

            /**
             * Records the result and wakes the restoreApk wait under the observer's monitor;
             * installPackage also calls it directly on an IOException so the wait ends at once.
             */
            public void packageInstalled(String packageName, int returnCode)
            {
                synchronized (this)
                {
                    this.mReturnCode = returnCode;
                    this.mPackageName = packageName;
                    this.mIsCallbackFlag = true;
                    notifyAll();
                }
            }

            public boolean isCallback()
            {
                return this.mIsCallbackFlag;
            }

            // A status without a legacy code, such as a pending user action, is not the result.
            public void onReceive(Context context, Intent intent)
            {
                // The status intent's legacy code is what restoreApk compares against the
                // PackageManager install result constants.
                if (intent.hasExtra(PackageInstaller.EXTRA_LEGACY_STATUS))
                    packageInstalled(intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME),
                            intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS, mReturnCode));
            }
        }

        /**
         * Mutable holder so AppListXml_make can hand back its XML string alongside its int return
         * code.
         */
        private class StringPara {
            public String str;
        }

        /**
         * Backup helper created per request; its constructor builds the blacklist, including a
         * scan of a system folder, before any other method runs.
         */
        private class AppBackup {
            PackageManager pm = getPackageManager();
            ArrayList<String> mBackupBlackList = new ArrayList<String>();
            Map<String, Boolean> mDataBackupExceptionList = new HashMap<String, Boolean>();

            /**
             * Packages mapped to false lose their data fields in the list XML; packages mapped to
             * true, or absent from the map, keep them.
             */
            public AppBackup() {
                makeBackupBlackListPackage();
                mDataBackupExceptionList.clear();
                mDataBackupExceptionList.put("com.kakao.talk", true);
            }

            /**
             * Fixed package names excluded from backup; isSystemOrBlacklistPackage checks this
             * list.
             */
            private void makeBackupBlackListPackage() {
                mBackupBlackList.clear();

                mBackupBlackList.add("com.sec.android.app.kidsapps");
                mBackupBlackList.add("com.sec.android.app.kidshome");
                mBackupBlackList.add("com.sec.kidsplat");
                mBackupBlackList.add("com.skt.prod.phonebook");
                mBackupBlackList.add("com.sec.knox");
                mBackupBlackList.add("com.sec.android.automotive.drivelink");
                mBackupBlackList.add("com.sec.enterprise.knox.express");
                mBackupBlackList.add("com.sds.mobiledesk");
                mBackupBlackList.add("com.sds.BizAppLauncher");
                mBackupBlackList.add("com.sec.android.app.voicerecorder");
                mBackupBlackList.add("com.sec.android.app.voicenote");
                mBackupBlackList.add("com.android.calculator2");
                mBackupBlackList.add("com.sec.watchon.phone");
                mBackupBlackList.add("com.sec.yosemite.tab");
                mBackupBlackList.add("com.sec.yosemite.phone");
                mBackupBlackList.add("com.samsung.groupcast");
                mBackupBlackList.add("com.bluestar.matchingedge");
                mBackupBlackList.add("com.sec.android.app.ma.recorder");
                mBackupBlackList.add("com.sec.android.swingo");
                mBackupBlackList.add("com.sec.app.magazine");
                mBackupBlackList.add("com.sec.app.papergarden");
                mBackupBlackList.add("com.sec.magazine.korea");
                mBackupBlackList.add("com.sec.chaton");
                mBackupBlackList.add("com.samsung.music");
                mBackupBlackList.add("com.sec.android.app.shealth");

                // packages preloaded for factory reset only are not backed up
                findApkFile("/system/preloadFactoryResetOnly/");
            }

            /**
             * Saves the app icon as a PNG named after the package in the target folder. Returns
             * false for an unknown package or a write failure, which makes AppListXml_make leave
             * out AppIconPath.
             */
            private boolean copySelectAppIcon( String pkgName, File targetLocation) {
                KiesLog.i("KiesService","[APK BnR] copySelectAppIcon");

                Drawable d_icon;
                try {
                    d_icon = pm.getApplicationIcon( pkgName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }

                Bitmap icon_b;
                if (d_icon instanceof BitmapDrawable) {
                    icon_b = ((BitmapDrawable) d_icon).getBitmap();
                } else {
                    // an adaptive or vector icon is drawn into a bitmap of its own size
                    icon_b = Bitmap.createBitmap(Math.max(1, d_icon.getIntrinsicWidth()), Math.max(1, d_icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                    d_icon.setBounds(0, 0, icon_b.getWidth(), icon_b.getHeight());
                    d_icon.draw(new Canvas(icon_b));
                }

                String mtpTemp = targetLocation.getPath();
                if (!targetLocation.exists()) {
                    targetLocation.mkdir();
                    targetLocation.setWritable(true);
                    sendResponseIntent("com.android.MTP.OBJECT_ADDED", null, null, mtpTemp);
                }
                File f = new File( mtpTemp + "/" + pkgName + ".icon");

                try {
                    FileOutputStream outStream = new FileOutputStream(f);
                    icon_b.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.flush();
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                String mtpIconTemp = f.getPath();
                // The OBJECT_ADDED broadcast carries the icon file's path.
                sendResponseIntent("com.android.MTP.OBJECT_ADDED", null, null, mtpIconTemp);
                return true;
            }


            /**
             * Writes the package's data through BackupRestoreHelper to a ".data" file named after
             * the package; returns 0 on success and 2 on failure, including a NoSuchMethodError
             * from the helper call.
             */
            private int copySelectAppData( String apkName, File appLocation, File targetLocation) {
                KiesLog.i("KiesService","[APK BnR] copySelectAppData");
                int retErr = 2;

                // The id ends in an extension, e.g. "com.x.apk" gives the package "com.x"; an id
                // with no dot throws.
                String pkgName = apkName.substring(0, apkName.lastIndexOf("."));
                String mtpTemp = targetLocation.getPath();

                if (!targetLocation.exists()) {
                    targetLocation.mkdir();
                    targetLocation.setWritable(true);
                    sendResponseIntent("com.android.MTP.OBJECT_ADDED", null, null, mtpTemp);
                }
                BackupRestoreHelper mBackupHelper = BackupRestoreHelper.getInstance(mContext);

                try {
                    File backupFile = new File( targetLocation.getPath(), pkgName + ".data");
                    if(mBackupHelper.backupPackage(pkgName, backupFile, false, false, false, true, true, encryptionKey, false, null)){
                        KiesLog.i("KiesService","[APK BnR] copySelectAppData :: suuccess / size = " + backupFile.length());
                        retErr = 0;
                    } else {
                        KiesLog.i("KiesService","[APK BnR] copySelectAppData :: fail");
                    }
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }

                return retErr;
            }

            private int copySelectAppObb(String apkName, File appLocation, File targetLocation) {
                KiesLog.i("KiesService","[APK BnR] copySelectAppObb");

                return 0;
            }

            /**
             * Encrypts the installed apk into a temp subfolder and moves it up into the target
             * folder. Returns 2 when appLocation is not a directory, the package is unknown or the
             * file is missing; otherwise the encryption helper's code, where the caller treats 3
             * as storage full.
             */
            private int copySelectApk(String apkName, File appLocation, File targetLocation) throws IOException {
                KiesLog.i("KiesService","[APK BnR] copySelectApk");

                int retErr = 2;

                if(appLocation.isDirectory()) {
                    if (!targetLocation.exists()) {
                        targetLocation.mkdir();
                        String mtpTemp = targetLocation.getPath();
                        targetLocation.setWritable(true);
                        sendResponseIntent("com.android.MTP.OBJECT_ADDED", null, null, mtpTemp);
                    }
                    KiesLog.d("KiesService", "copy : " + apkName);

                    // Korean comment: creates the temp folder.
                    File tempCopy = new File(targetLocation.getPath() + "/temp/"); // temp 폴더 생성
                    if (!tempCopy.exists()) {
                        tempCopy.mkdir();
                        String mtpTemp = tempCopy.getPath();
                        sendResponseIntent("com.android.MTP.OBJECT_ADDED", null, null, mtpTemp);
                    }
                    String packageFilePath = null;
                    try {
                        String packageName = apkName.substring(0, apkName.lastIndexOf("."));
                        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                        packageFilePath = packageInfo.applicationInfo.publicSourceDir;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }catch (NullPointerException e2){
                        e2.printStackTrace();
                    }

                    File fileApk = (packageFilePath != null) ? new File(packageFilePath) : null;

                    if (fileApk != null && fileApk.exists()) {
                        String sourcePath = packageFilePath;
                        String targetPath = targetLocation.getPath()+"/"+"temp/"+apkName;
                        KiesEncryptionHelper encryptionHelper = new KiesEncryptionHelper(sourcePath, targetPath, encryptionKey, encryptionLevel);
                        retErr = encryptionHelper.encryption();
                        if (retErr == 0) {
                            try {
                                KiesLog.d("KiesService", "rename : " + apkName);
                                // Korean comment: the encrypted apk file inside temp. The rename
                                // result is not checked, so retErr stays 0 unless an exception is
                                // thrown.
                                File tempFile = new File(targetLocation.getPath() + "/"+"temp", apkName);//temp안에 있는 암호화된 apk 파일
                                File newfile = new File(targetLocation.getPath(), apkName);
                                tempFile.renameTo(newfile);
                            } catch (Exception e) {
                                e.printStackTrace();
                                retErr = 2;
                            }
                        }
                    } else {
                        KiesLog.d("KiesService", "file not found");
                        retErr = 2;
                    }
                }
                return retErr;
            }

            /**
             * Walks the folder tree and blacklists the package of each ".apk" file found; an
             * exception stops the scan of the current folder only, while parent folders carry on.
             */
            private void findApkFile(String str){
                File apkPath =  new File(str);

                if(apkPath.isDirectory()){
                    File[] apkPathList = apkPath.listFiles();

                    if(apkPathList != null) {
                        for (File file : apkPathList) {
                            try {
                                if (file.isFile()) {

                                    if (file.getPath().endsWith(".apk")) {
                                        String strPackageName = getPackageNameByAPK(pm, file.getPath());
                                        if(strPackageName != null){
                                            mBackupBlackList.add(strPackageName);
                                        }
                                    }
                                } else if (file.isDirectory()) {
                                    findApkFile(file.getPath());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
            }

            /**
             * Collects the packages that receive BOOT_COMPLETED.
             */
            public ArrayList<String> makeHasBootCompleteList(){
                KiesLog.i("KiesService","[APK BnR] makeHasBootCompleteList");

                Intent pkgIntent = new Intent(Intent.ACTION_BOOT_COMPLETED);
                List<ResolveInfo> resolveList = pm.queryBroadcastReceivers(pkgIntent, 0);
                ArrayList<String> PkgList =new ArrayList<String>();

                // A package with several boot receivers appears more than once, which does not
                // affect the contains check.
                for(ResolveInfo resolveInfo: resolveList){
                    String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                    PkgList.add(packageName);
                }

                return PkgList;
            }

            /**
             * Maps each package to its last used time within the last week.
             */
            public Map<String, Long> makePackageUsageStatsMap(){
                KiesLog.i("KiesService","[APK BnR] makePackageUsageStatsMap");

                UsageStatsManager usm = (UsageStatsManager)mContext.getSystemService("usagestats");

                // Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
                long USAGE_STATS_PERIOD = 7*24*60*60*1000L;
                long endtime = System.currentTimeMillis();
                long begintime = endtime - USAGE_STATS_PERIOD;
                Map<String, Long> usageStatsMap = new HashMap<String, Long>();

                if(usm != null){
                    // Yearly buckets that overlap the window are returned; when a package appears
                    // in several, the last one read overwrites earlier entries in the map.
                    List<UsageStats> queryUsageStats = usm.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, begintime, endtime);

                    KiesLog.d("KiesService", "begintime  : " + begintime + " endtime  : "+ endtime);

                    if(!queryUsageStats.isEmpty()) {

                        KiesLog.i("KiesService", "queryUsageStats.size() : " + queryUsageStats.size());

                        for (UsageStats usageStats : queryUsageStats) {
                            String packageName = usageStats.getPackageName();
                            long lastTimeUsed = usageStats.getLastTimeUsed();

                            KiesLog.d("KiesService", "packageName : " + packageName + " lastTimeUsed : " + lastTimeUsed);

                            if(packageName != null && lastTimeUsed != 0){
                                usageStatsMap.put(packageName, lastTimeUsed);
                            }
                        }
                    }
                }

                return usageStatsMap;
            }

            /**
             * Collects launcher apps, sorted by display label, that are not system, updated
             * system, blacklisted or forward-locked, into mBackupPkgList, and returns the sum of
             * their apk sizes. A NullPointerException or unknown package ends the loop and keeps
             * the entries added so far.
             */
            private long makeBackupPackageList() {
                KiesLog.i("KiesService","[APK BnR] makeBackupPackageList");
                long backupApkSize = 0;

                Intent pkgIntent = new Intent(Intent.ACTION_MAIN, null);
                pkgIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> pkgList = pm.queryIntentActivities(pkgIntent, 0);
                Collections.sort(pkgList, new ResolveInfo.DisplayNameComparator(pm));

                ArrayList<String> bootPkgList = makeHasBootCompleteList();
                Map<String, Long> usageStatsMap = makePackageUsageStatsMap();

                try {
                    for (ResolveInfo resolveInfo : pkgList) {

                        String apkFilePath, apkDataFilePath, apkObbFilePath, apkIconFilePath;
                        String appLabel = null;
                        String appVersion ;
                        String appName ;
                        String packageFileName ;
                        Long apkFileSize, apkDataFileSize = 0L, apkObbFileSize = 0L;
                        boolean receiveBootComplete = false;
                        Long lastTimeUsed = 0L;

                        if (!isSystemOrBlacklistPackage(resolveInfo, pm) && !isForwardLockPackage(resolveInfo, pm)) {
                            PackageInfo packageInfo = pm.getPackageInfo(resolveInfo.activityInfo.packageName, 0);
                            appLabel = (resolveInfo.loadLabel(pm) != null ) ? resolveInfo.loadLabel(pm).toString() : null;

                            appVersion = packageInfo.versionName;
                            appName = resolveInfo.activityInfo.packageName;
                            KiesLog.i("KiesService","[APK BnR] makeBackupPackageList :: AppName = "+appLabel+"/ AppVer = "+appVersion);
                            KiesLog.d("KiesService","[APK BnR] makeBackupPackageList :: PackageName = "+appName);

                            String packageFilePath = resolveInfo.activityInfo.applicationInfo.publicSourceDir;
                            KiesLog.d("KiesService", "[APK BnR] makeBackupPackageList :: PackageFilePath = " + packageFilePath);

                            packageFileName = appName + ".apk";
                            KiesLog.d("KiesService", "[APK BnR] makeBackupPackageList :: BackupFileName = " + packageFileName);

                            // Paths use the client's form: an "Internal:" prefix with every slash
                            // turned into a backslash, e.g. ending in "\com.x.apk".
                            apkFilePath = "Internal:/_SamsungBnR_/Abackup/" + packageFileName;
                            apkFilePath = apkFilePath.replace("/", "\\");
                            apkFileSize = new File(packageFilePath).length();

                            apkDataFilePath = "Internal:/_SamsungBnR_/Abackup/" + appName + ".data";
                            apkDataFilePath = apkDataFilePath.replace("/", "\\");

                            // The OBB path is set only when the OBB folder holds data; otherwise
                            // both path and size stay empty and the XML leaves them out.
                            apkObbFileSize = getApplicationObbSize(appName);
                            if(apkObbFileSize > 0L) {
                                apkObbFilePath = "Internal:/Android/obb/" + appName;
                                apkObbFilePath = apkObbFilePath.replace("/", "\\");
                            } else {
                                apkObbFilePath = null;
                                apkObbFileSize = 0L;
                            }

                            apkDataFileSize = getApplicationDataSize(appName);

                            apkIconFilePath = "Internal:/_SamsungBnR_/Abackup/" + appName + ".icon";
                            apkIconFilePath = apkIconFilePath.replace("/", "\\");

                            receiveBootComplete = (!bootPkgList.isEmpty()) ? bootPkgList.contains(appName) : false;

                            // Apps without usage in the last week get 0.
                            lastTimeUsed = (!usageStatsMap.isEmpty() && usageStatsMap.containsKey(appName)) ? usageStatsMap.get(appName): 0L;

                            boolean apkAllowDataBackup = isAllowBackupPackage(appName);

                            AppInfo info = new AppInfo(packageInfo, appName, appLabel, appVersion, packageFileName, apkFilePath, apkDataFilePath, apkObbFilePath, apkIconFilePath, apkFileSize, apkDataFileSize, apkObbFileSize, lastTimeUsed, receiveBootComplete, apkAllowDataBackup);
                            mBackupPkgList.add(info);
                            backupApkSize = backupApkSize + apkFileSize;
                        }
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                } catch (PackageManager.NameNotFoundException nnfe) {
                    nnfe.printStackTrace();
                }

                return backupApkSize;
            }

            /**
             * True only when the installed package has FLAG_ALLOW_BACKUP set; an unknown package
             * gives false.
             */
            private boolean isAllowBackupPackage(String pkgName){
                boolean ret = false;
                PackageInfo pkgInfo = null;

                try {
                    pkgInfo = pm.getPackageInfo(pkgName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (NullPointerException e2) {
                    e2.printStackTrace();
                }
                if(pkgInfo != null){
                    if((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) == ApplicationInfo.FLAG_ALLOW_BACKUP){
                        ret = true;
                    }
                }
                return ret;
            }

            /**
             * Reads the private flags bit named isForwardLocked, value 4; a set bit excludes the
             * app from the backup list.
             */
            @SuppressWarnings("null")
            private boolean isForwardLockPackage(ResolveInfo info, PackageManager pm) {
                boolean ret = false;

                ApplicationInfo appinfo = info.activityInfo.applicationInfo;
                int aprivateFlags = appinfo.privateFlags;
                final int isForwardLocked = 4;
                if ((aprivateFlags & isForwardLocked) == 0) {
                    ret = false;
                } else {
                    ret = true;
                    KiesLog.d("KiesService", "[APK BnR] " + info.activityInfo.packageName
                            + " is Forward Lock package");

                }
                return ret;
            }

            /**
             * True for system apps, updated system apps and blacklisted packages, which
             * makeBackupPackageList then skips; other packages give false.
             */
            private boolean isSystemOrBlacklistPackage(ResolveInfo info, PackageManager pm) {
                boolean ret = false;

                if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                        if (!mBackupBlackList.isEmpty() && mBackupBlackList.contains(info.activityInfo.packageName)) {
                            ret = true;
                            KiesLog.d("KiesService", "[APK BnR] " + info.activityInfo.packageName + " is blacklist app");
                        } else {
                            String installerPkgName = pm.getInstallerPackageName(info.activityInfo.packageName);
                            if(installerPkgName != null && installerPkgName.equals("com.samsung.android.app.watchmanager")) {
                                ret = false;
                                KiesLog.d("KiesService", "[APK BnR] " + info.activityInfo.packageName + " is Gear Manager's Apk. So, except an apk from the backup list");
                            } else {
                                ret = false;
                                KiesLog.d("KiesService", "[APK BnR] " + info.activityInfo.packageName + " is 3rd app");
                            }
                        }
                    } else {
                        ret = true;
                        KiesLog.d("KiesService", "[APK BnR] " + info.activityInfo.packageName + " is updated system app");
                    }
                } else {
                    ret = true;
                    KiesLog.d("KiesService", "[APK BnR] " + info.activityInfo.packageName + " is system app");
                }
                return ret;
            }

            /**
             * Writes list items [10·nTh, 10·nTh+10) as XML into tempStr. Returns 2 when an item
             * beyond the page exists, 0 when the list ends within the page, and 1 on any
             * exception. Example with 25 apps: nTh 1 writes 10 to 19 and returns 2 at index 20;
             * nTh 2 writes 20 to 24 and returns 0.
             */
            public int AppListXml_make(File targetLocation, int nTh, StringPara tempStr, String detailAPK) {
                KiesLog.i("KiesService","[APK BnR] AppListXml_make");

                int ret = 0;
                int i = XML_PACKING_SIZE;
                File xml_dir = new File("/storage/emulated/0/_SamsungBnR_/Abackup//AppList.xml");
                int nStartPack = (XML_PACKING_SIZE * nTh);
                int nEndPack = (XML_PACKING_SIZE * nTh) + XML_PACKING_SIZE;

                tempStr.str = new String();
                XmlSerializer serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();

                try {
                    serializer.setOutput(writer);
                    serializer.startDocument("UTF-8", true);
                    serializer.startTag(null, "Applications");
                    serializer.attribute(null, "xmlns",
                            "http://www.xmlns.example/applicationlist.xsd");

                    KiesLog.i("KiesService", "[APK BnR] app all count = " + mBackupPkgList.size());

                    for (int count = 0; count < mBackupPkgList.size(); count++)
                    {
                        AppInfo appInfo = mBackupPkgList.get(count);

                        KiesLog.i("KiesService", "[APK BnR] " + count + " : " + appInfo.getmApkFileName());

                        // For a detail request, non-matching items are skipped before the page
                        // test, so the page range still applies to the matching item's index.
                        if (detailAPK != null && !detailAPK.equals(appInfo.getmApkFileName()))
                        {
                            KiesLog.i("KiesService", "[APK BnR]" + detailAPK + "continue");
                            continue;
                        }
                        else
                        {
                            if (count < nStartPack) {
                                KiesLog.i("KiesService", "[APK BnR] scan continue : " + count);
                                continue;
                            } else if (count >= nEndPack) {
                                KiesLog.i("KiesService", "[APK BnR] data more ");
                                ret = 2;
                                break;
                            }
                        }
                        // make_backup_list finds page starts by searching for this exact element
                        // name with AppId, so the tag and its first attribute must stay as
                        // written.
                        serializer.startTag(null, "Applicaion");
                        serializer.attribute(null, "AppId", appInfo.getmApkFileName());

                        if (!TextUtils.isEmpty(appInfo.getmAppLabel()))
                        {
                            serializer.attribute(null, "Name", appInfo.getmAppLabel());
                        }

                        serializer.startTag(null, "Type");
                        serializer.text("download");
                        serializer.endTag(null, "Type");

                        serializer.startTag(null, "Version");

                        if (!TextUtils.isEmpty(appInfo.getmAppVersion()))
                        {
                            serializer.text(appInfo.getmAppVersion());
                        }

                        serializer.endTag(null, "Version");

                        serializer.startTag(null, "PackageName");
                        serializer.text(appInfo.getmName());
                        serializer.endTag(null, "PackageName");

                        serializer.startTag(null, "Path");
                        serializer.text(appInfo.getmApkFilePath());
                        serializer.endTag(null, "Path");

                        serializer.startTag(null, "DataPath");
                        serializer.text(appInfo.getmApkFilePath());
                        serializer.endTag(null, "DataPath");

                        serializer.startTag(null, "Size");
                        serializer.text(Long.toString(appInfo.getmApkFileSize()));
                        serializer.endTag(null, "Size");

                        BackupRestoreHelper mBackupHelper = BackupRestoreHelper.getInstance(mContext);

                        // Data fields are written when data is enabled, the helper is supported,
                        // and the package is not mapped to false in the exception map.
                        if (isApkDataEnable && mBackupHelper.isSupported() && (!mDataBackupExceptionList.containsKey(appInfo.getmName())
                                || (mDataBackupExceptionList.containsKey(appInfo.getmName()) && mDataBackupExceptionList.get(appInfo.getmName()))))
                        {
                            serializer.startTag(null, "AppDataPath");
                            serializer.text(appInfo.getmApkDataFilePath());
                            serializer.endTag(null, "AppDataPath");

                            serializer.startTag(null, "DataSize");
                            serializer.text(Long.toString(appInfo.getmApkDataFileSize()));
                            serializer.endTag(null, "DataSize");
                        }

                        if (appInfo.getmApkObbFileSize() > 0L)
                        {
                            serializer.startTag(null, "AppObbPath");
                            serializer.text(appInfo.getmApkObbFilePath());
                            serializer.endTag(null, "AppObbPath");

                            serializer.startTag(null, "ObbSize");
                            serializer.text(Long.toString(appInfo.getmApkObbFileSize()));
                            serializer.endTag(null, "ObbSize");
                        }


                        // Listing writes each listed app's icon file as a side effect; a failed
                        // icon only drops AppIconPath.
                        boolean isIcon =  copySelectAppIcon(appInfo.getmName(), targetLocation);
                        if(isIcon){
                        serializer.startTag(null, "AppIconPath");
                        serializer.text(appInfo.getmApkIconFilePath());
                        serializer.endTag(null, "AppIconPath");
                        }

                        serializer.startTag(null, "ReceiveBootComplete");
                        serializer.text(Boolean.toString(appInfo.isReceiveBootComplete()));
                        serializer.endTag(null, "ReceiveBootComplete");

                        serializer.startTag(null, "LastTimeUsed");
                        serializer.text(Long.toString(appInfo.getmLastTimeUsed()));
                        serializer.endTag(null, "LastTimeUsed");

                        serializer.startTag(null, "isAllowBackup");
                        serializer.text(Boolean.toString(appInfo.getmIsAllowBackup()));
                        serializer.endTag(null, "isAllowBackup");

                        serializer.endTag(null, "Applicaion");

                        // A detail request stops after writing its single matching element.
                        if (detailAPK != null)
                        {
                            break;
                        }
                    }

                    if (ret != 2) {
                        KiesLog.i("KiesService","[APK BnR] end for ");
                    }

                    // The closing root tag is always written; make_backup_list strips it from
                    // pages that return 2.
                    serializer.endTag(null, "Applications");
                    serializer.endDocument();
                    serializer.flush();
                    tempStr.str = writer.toString();

                    KiesLog.d("KiesService", "[APK BnR] str " + tempStr.str);
                } catch (Exception e) {
                    KiesLog.e("KiesService", "[APK BnR] error occurred while creating xml file");
                    e.printStackTrace();
                    // On an exception tempStr.str stays the empty string set above.
                    ret = 1;
                }

                return ret;
            }
        }

        /**
         * Restore helper created per request; its constructor fills the restore blacklist checked
         * in packageNameCheck.
         */
        private class AppRestore {
            PackageManager pm = getPackageManager();

            ArrayList<String> mRestoreBlackList = new ArrayList<String>();

            public AppRestore() {
                makeRestoreBlackListPackage();
            }

            /**
             * Fixed package names that are never restored; a match makes packageNameCheck return
             * 4.
             */
            private void makeRestoreBlackListPackage() {
                mRestoreBlackList.clear();
                mRestoreBlackList.add("com.sec.watchon.phone");
                mRestoreBlackList.add("com.sec.yosemite.tab");
                mRestoreBlackList.add("com.sec.yosemite.phone");
                mRestoreBlackList.add("com.samsung.groupcast");
                mRestoreBlackList.add("com.sec.android.swingo");
                mRestoreBlackList.add("com.sec.app.magazine");
                mRestoreBlackList.add("com.sec.app.papergarden");
                mRestoreBlackList.add("com.sec.magazine.korea");
                mRestoreBlackList.add("com.bluestar.matchingedge");
                mRestoreBlackList.add("com.sec.android.app.ma.recorder");
                mRestoreBlackList.add("com.sec.chaton");
                mRestoreBlackList.add("com.samsung.music");
                mRestoreBlackList.add("com.sec.android.wallet");
                mRestoreBlackList.add("com.samsung.android.app.episodes");
                mRestoreBlackList.add("com.sec.android.automotive.drivelink");
                mRestoreBlackList.add("com.sec.android.app.shealth");
            }

            /**
             *
             * @return 0: ok 4: blacklisted app 5: app already installed
             */
            public int packageNameCheck(File appLocation) {
                KiesLog.i("KiesService","[APK BnR] PackageNameCheck");
                int ret = 0;
                // Every file in the temporary folder is tried; files that do not parse as apks are
                // ignored.
                File[] BackupedLists = appLocation.listFiles();

                final Intent pkgIntent = new Intent(Intent.ACTION_MAIN, null);
                pkgIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                final List<ResolveInfo> pkgList = pm.queryIntentActivities(pkgIntent, 0);

                // The first blacklisted or already installed package ends the scan with 4 or 5,
                // even if earlier files were already added to the lists.
                for(File BackupedList : BackupedLists){
                    PackageInfo restorePackageInfo = pm.getPackageArchiveInfo(BackupedList.getPath(), 0);
                    if(restorePackageInfo != null) {
                        String BackupedPkgName = restorePackageInfo.packageName;

                        if (!mRestoreBlackList.isEmpty()) {
                            if (mRestoreBlackList.contains(BackupedPkgName)) {
                                KiesLog.i("KiesService", "[APK BnR] skip..! This Apk is on the blacklist.");
                                return 4;
                            }
                        }

                        // check whether the apk is already installed
                        for (ResolveInfo resolveInfo : pkgList) {
                            String ResolvepkgName = resolveInfo.activityInfo.packageName;
                            if (BackupedPkgName.equals(ResolvepkgName)) {
                                KiesLog.d("KiesService", "[APK BnR] found..! BackupedPkgName =" + BackupedPkgName + " / ResolvepkgName = " + ResolvepkgName);
                                KiesLog.i("KiesService", "[APK BnR] Apk already installed.");
                                return 5;
                            }
                        }
                        KiesLog.i("KiesService","[APK BnR] add install apk :"+ BackupedList.getName());
                        KiesLog.i("KiesService","[APK BnR] add install packageName :"+ BackupedPkgName);
                        PackageNameList.add(BackupedPkgName);
                        RestoreFileList.add(BackupedList.getName());
                    }
                }
                return ret;
            }


            /**
             * BNR_FAIL when the data file is missing or the helper fails, BNR_OK when the helper
             * restores it with encryptionKey.
             */
            public byte[] restoreApkData(String packagePath) {
                KiesLog.i("KiesService","[APK BnR] restoreApkData");

                BackupRestoreHelper mBackupHelper = BackupRestoreHelper.getInstance(mContext);

                File backupFile = new File(packagePath);
                byte[] ret;
                if(!backupFile.exists()){
                    ret = BNR_FAIL;
                } else if(mBackupHelper.restorePackage(backupFile, encryptionKey)){
                    KiesLog.i("KiesService","[APK BnR] restoreApkData : success");
                    ret = BNR_OK;
                } else {
                    KiesLog.i("KiesService","[APK BnR] restoreApkData : fail");
                    ret = BNR_FAIL;
                }
                return ret;
            }


            /**
             * Installs one apk through a session and waits for its status. Both receivers are
             * registered before the install and unregistered in finally. Returns BNR_OK, BNR_AE,
             * BNR_INVALID, BNR_MEMFULL or BNR_FAIL.
             */
            public byte[] restoreApk( String packagePath) {

                KiesLog.i("KiesService","[APK BnR] restoreApk");
                File apkFile = new File(packagePath);
                Uri uri = Uri.fromFile(apkFile);
                KiesLog.d("KiesService","[APK BnR] install : "+ packagePath + " Uri : " + uri.getPath() );
                final PackageInstallObserver observer = new PackageInstallObserver();
                final PackageInstallReceiver receiver = new PackageInstallReceiver(getPackageNameByAPK(pm, packagePath));

                mContext.registerReceiver(receiver, receiver.mIntentFilter);
                mContext.registerReceiver(observer, new IntentFilter(PackageInstallObserver.ACTION));
                pm.verifyPendingInstall(0, PackageManager.VERIFICATION_ALLOW);

                try
                {
                    // The install starts while holding the observer's monitor; packageInstalled
                    // needs the same monitor, which is free only during wait, so a status that
                    // arrives right after commit cannot be lost.
                    synchronized (observer)
                    {
                        // The replace flag is used only when the installed copy of the package is
                        // a system app.
                        if(isReplaceApk(apkFile))
                            installPackage(apkFile, observer, PackageManager.INSTALL_REPLACE_EXISTING);
                        else
                            installPackage(apkFile, observer, 0);

                        long waitTime = 0L;
                        // Waits up to 180,000 ms in 3,000 ms steps, at most 60 waits; an
                        // interrupted wait does not add to the time counted.
                        while (observer.isCallback() == false && waitTime < 180000L)
                        {
                            try
                            {
                                observer.wait(3000);
                                waitTime += 3000L;
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        if (observer.isCallback() == false)
                        {
                            // With no status in time, a PACKAGE_ADDED for the expected package
                            // still counts as success.
                            if (receiver.isReceive())
                                return BNR_OK;
                            KiesLog.i("KiesService","[APK BnR] Timed out waiting for packageInstalled callback");
                            return BNR_FAIL;
                        }

                        if(observer.mReturnCode == PackageManager.INSTALL_SUCCEEDED)
                        {
                            KiesLog.i("KiesService","[APK BnR] Package " + observer.mPackageName + " was installed successfully");

                            return BNR_OK;
                        }else if(observer.mReturnCode == PackageManager.INSTALL_FAILED_ALREADY_EXISTS)
                        {
                            KiesLog.i("KiesService","[APK BnR] Package " + observer.mPackageName + " was already installed");

                            return BNR_AE;
                        }

                        KiesLog.e("KiesService","[APK BnR] Package " + observer.mPackageName + " wasn't installed. Returned error code is " + observer.mReturnCode);

                        // Invalid apk maps to BNR_INVALID, insufficient storage or unavailable
                        // media to BNR_MEMFULL, and every other failure to BNR_FAIL.
                        if(observer.mReturnCode == PackageManager.INSTALL_FAILED_INVALID_APK)
                        {
                            return BNR_INVALID;
                        }else if(observer.mReturnCode == PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE || observer.mReturnCode == PackageManager.INSTALL_FAILED_MEDIA_UNAVAILABLE){
                            return BNR_MEMFULL;
                        }

                        return BNR_FAIL;
                    }
                }
                finally
                {
                    try
                    {
                        mContext.unregisterReceiver(observer);
                        mContext.unregisterReceiver(receiver);
                    }
                    catch (IllegalArgumentException ie)
                    {
                        KiesLog.e("KiesService", "[APK BnR] receiver not registered");
                        ie.printStackTrace();
                    }
                }
            }



            /**
             * Writes the apk into a full install session and commits it; the platform answers the observer.
             */
            private void installPackage(File apkFile, PackageInstallObserver observer, int installFlags)
            {
                try
                {
                    PackageInstaller installer = pm.getPackageInstaller();
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // The caller's flags are added on top of the flags the session parameters
                    // start with.
                    params.installFlags |= installFlags;
                    int sessionId = installer.createSession(params);
                    try (PackageInstaller.Session session = installer.openSession(sessionId))
                    {
                        // The apk is streamed into the session as "base.apk" with its full length
                        // declared, and fsync runs before the stream closes so the data is on disk
                        // before commit.
                        try (OutputStream out = session.openWrite("base.apk", 0, apkFile.length());
                             FileInputStream in = new FileInputStream(apkFile))
                        {
                            byte[] buffer = new byte[4096];
                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                            }
                            session.fsync(out);
                        }
                        // The status intent is limited to this app's package; using the session id
                        // as request code keeps each session's PendingIntent distinct, and
                        // FLAG_MUTABLE lets the installer add the status extras.
                        Intent status = new Intent(PackageInstallObserver.ACTION).setPackage(mContext.getPackageName());
                        session.commit(PendingIntent.getBroadcast(mContext, sessionId, status, PendingIntent.FLAG_MUTABLE).getIntentSender());
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    observer.packageInstalled(null, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
                }
            }

            /**
             * True only when the archive parses and an installed package of the same name has
             * FLAG_SYSTEM; a package that is not installed throws NameNotFoundException, which is
             * caught, giving false.
             */
            public boolean isReplaceApk(File apkFile)
            {
                KiesLog.i("KiesService","[APK BnR] isReplaceApk :");
                boolean isSystemApp = false;
                PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), 0);

                if (packageArchiveInfo == null) {
                    return false;
                } else {
                    String sourcePackageName = packageArchiveInfo.packageName;

                    if (sourcePackageName != null)
                    {
                        try
                        {
                            KiesLog.i("KiesService","[APK BnR] isReplaceApk : sourcePackageName is " + sourcePackageName);

                            PackageInfo installedPackageInfo = pm.getPackageInfo(sourcePackageName, PackageManager.GET_DISABLED_COMPONENTS);

                            if(installedPackageInfo != null)
                            {
                                KiesLog.i("KiesService", "[APK BnR] isReplaceApk : " + sourcePackageName + "is already installed");

                                if ((installedPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
                                {
                                    KiesLog.i("KiesService", "[APK BnR] isReplaceApk : " + sourcePackageName + "is system app");
                                    isSystemApp = true;
                                }
                            }
                            else
                            {
                                KiesLog.i("KiesService", "[APK BnR] isReplaceApk : there's no already existing app");
                            }

                        } catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e)
                        {
                            KiesLog.w("KiesService", "[APK BnR] Unknown package : " + sourcePackageName);
                            e.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } else
                    {
                        KiesLog.i("KiesService","[APK BnR] isReplaceApk : sourcePackageName is null");

                    }
                }

                return isSystemApp;
            }

            /**
             * Returns an empty temporary folder for decrypted apks: clears /data/kies/ if present,
             * otherwise creates it, falling back to /data/log/kies/ when creation fails. It ends
             * readable and executable by all users and writable by the owner only.
             */
            private File initTempRestorePath(){
                KiesLog.i("KiesService","[APK BnR] initTempRestorePath");
                File tempRestore = new File("/data/kies/");

                if (tempRestore.exists()) {
                    File[] BackupedApp = tempRestore.listFiles();
                    for(File deleteFile : BackupedApp){
                        deleteFile.delete();
                    }
                    KiesLog.i("KiesService","[APK BnR] remove file : "+tempRestore);
                } else if (!tempRestore.exists()) {
                    tempRestore.mkdir();
                    if (!tempRestore.exists()) {
                        tempRestore = new File("/data/log/kies/");
                        if (tempRestore.exists()) {
                            File[] BackupedApp = tempRestore.listFiles();
                            for(File deleteFile : BackupedApp){
                                deleteFile.delete();
                            }
                            KiesLog.i("KiesService","[APK BnR] remove file : "+tempRestore);
                        }else if (!tempRestore.exists()) {
                            tempRestore.mkdir();
                        }
                    }
                    KiesLog.i("KiesService","[APK BnR] make name : "+ tempRestore);
                    String mtpTemp = tempRestore.getPath();
                    // The OBJECT_ADDED broadcast is sent only on the branch where the folder did
                    // not exist before.
                    sendResponseIntent("com.android.MTP.OBJECT_ADDED", null, null, mtpTemp);
                }
                tempRestore.setExecutable(true, false);
                tempRestore.setReadable(true, false);
                tempRestore.setWritable(true, true);
                return tempRestore;
            }


            /**
             * Decrypts the first backed-up apk into the temporary restore folder.
             * @param tempRestore
             * @return 0 on success, otherwise an error code
             */
            private int decryptRestoreApk(final File tempRestore){
                int errcode = 0;

                File appLocation = new File("/storage/emulated/0/restore/");

                FilenameFilter fileFilter = new FilenameFilter()
                {
                    public boolean accept(File file, String fileName)
                    {
                        // Accepts names ending in "apk", with no dot required.
                        return fileName.endsWith("apk");
                    }
                };

                File[] apkList = appLocation.listFiles(fileFilter);

                if(apkList == null) {
                    KiesLog.i("KiesService", "[APK BnR] apkList is null");

                    return 2;
                }

                if(pm != null && apkList.length > 0){
                    // A file the package manager can parse is refused with 2, so only files that
                    // are not plain apks go on to decryption.
                    PackageInfo packageInfo = pm.getPackageArchiveInfo(appLocation + "/" + apkList[0].getName(), PackageManager.GET_ACTIVITIES);
                    if(packageInfo != null){
                        KiesLog.i("KiesService", "[APK BnR] This's unexpacted apk file.");
                        return 2;
                    }

                    String sourcePath = appLocation.getPath()+"/"+apkList[0].getName();
                    String targetPath = tempRestore.getPath()+"/"+apkList[0].getName();
                    KiesEncryptionHelper encryptionHelper = new KiesEncryptionHelper(sourcePath, targetPath, encryptionKey,encryptionLevel);
                    errcode = encryptionHelper.decryption();
                } else {
                    // A missing PackageManager or an empty folder gives 2.
                    errcode = 2;
                }

                if(errcode != 0){
                    KiesLog.i("KiesService", "[APK BnR] decryption error : " + errcode);
                } else {
                    // On success the decrypted file gets the same permissions as the folder.
                    File apkFile = new File(tempRestore.getPath() + "/" + apkList[0].getName());
                    apkFile.setExecutable(true, false);
                    apkFile.setReadable(true, false);
                    apkFile.setWritable(true, true);
                }

                return errcode;
            }
        }
    }


    public void onCreate(){
        KiesLog.i("KiesService","KiesService onCreate!!");
        super.onCreate();
        // Set before anything else, since all nested helpers read the static context.
        mContext = this;

        // Marks the process important for as long as the service lives; onDestroy clears it.
        manageProcessForeground(true);
    }

    public void onStart(Intent rIntent, int startId) {
        super.onStart(rIntent, startId);


        // Package ,File Copy Thread Start
        Handler m_handle = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                KiesLog.i("KiesService", "Receive MSG from END Thread");
                return;

            }
        };
        // Reads the static action code at this moment, so the worker runs whatever action was set
        // before this start.
        m_br = new Thread_BnR(rIntent, mKiesActionEvent, m_handle);

        Thread myThread = new Thread(this);
        myThread.start();

    }

    /**
     * Code 1 writes the USB limit status; codes 2 to 7, 9 and 10 run the Thread_BnR action; code 8
     * runs the teardown. Every code then calls stopSelf.
     */
    public int select_action() {

        switch (mKiesActionEvent) {
            case 1:
                process_action_event_get_limit_status();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
                m_br.run();
                break;
            case 8:
                // Runs the teardown on the worker thread, dropping the process importance set in
                // onCreate.
                onDestroy();
                break;
        }

        stopSelf();
        return 1;
    }

    /**
     * Writes "True" when USB data signaling is disabled, "False" when it is enabled, and "Invalid"
     * when no DevicePolicyManager is available.
     */
    public int process_action_event_get_limit_status()
    {
        DevicePolicyManager mDpm;
        mDpm = getDevicePolicyManager();
        if(mDpm != null){
            if (mDpm.isUsbDataSignalingEnabled() == false){
                write_limit_status("True");
            }else{
                write_limit_status("False");
            }
        }else{
            write_limit_status("Invalid");
        }
        return 1;
    }

    /**
     * Overwrites the status file on each call; closing the buffered stream closes the file stream
     * too, and the second close has no effect.
     */
    public void write_limit_status(String status){
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;

        try{
            fos = new FileOutputStream("/data/data/com.sec.android.Kies/kies_limit_status.dat");
            bos = new BufferedOutputStream(fos);
            bos.write(status.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            try {
                if(bos != null){
                    bos.close();
                }
                if(fos != null){
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        KiesLog.i("KiesService", "KiesService onDestroy()");

        manageProcessForeground(false);
    }
    /**
     * Hands out the binder, which has no methods; clients cannot call the service through it.
     */
    public IBinder onBind(Intent arg0)
    {
        return binder;
    }

    /**
     * Each extra is added only when non-null. SOURCE is added only to package-permission replies
     * with a non-empty source. The log shows the action from its last dot, e.g.
     * ".KIES_READY_BACKUP_APK".
     */
    private void sendResponseIntent(String action, byte[] head, byte[] body, String path) {
        Intent intent = new Intent(action);
        if (head != null) {
            intent.putExtra("head", head);
        }
        if (body != null) {
            intent.putExtra("body", body);
        }
        if(path != null) {
            intent.putExtra("Path", path);
        }
        if(action.equals("com.sec.android.intent.action.KIES_PACKAGE_RES_PUT") || action.equals("com.sec.android.intent.action.KIES_PACKAGE_RES_GET"))
        {
            if(source != null && source.length() != 0) {
                intent.putExtra("SOURCE", source);
            }
        }
        sendBroadcast(intent);
        KiesLog.i("KiesService","[APK BnR] sendResponseIntent : "+action.substring(action.lastIndexOf(".")));

    }

    /**
     * Manage the current process for foreground
     *
     * @param isForeground
     */
    private void manageProcessForeground(boolean isForeground) {
        // Uses the service binder as token and this process's pid; a remote failure is printed and
        // the process importance stays unchanged.
        IActivityManager am = ActivityManagerNative.getDefault();
        if (am != null) {
            try {
                if (binder != null) {
                    am.setProcessImportant(binder, android.os.Process.myPid(), isForeground, "kies_apk_bnr");
                }
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * True on API 21 and later, or on a preview build whose codename is "L".
     */
    private boolean isAtLeastL() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.CODENAME.equals("L")) {
            return true;
        }
        return false;
    }

}
