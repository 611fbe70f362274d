/*
 * Turns Kies broadcast actions into starts of KiesService. Each recognised action stores a numeric
 * event code in the static KiesService.mKiesActionEvent and then sends an explicit start intent
 * carrying the incoming extras under lowercase keys. The event code travels in that static field
 * rather than in the start intent, so it is always written before the start call. A power
 * disconnect instead deletes the restore directory and stops the service, and unrecognised actions
 * do nothing.
 */
package com.sec.android.Kies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class KiesReceiver extends BroadcastReceiver {
    private final String TAG = "KiesReceiver";
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String actionEvent = intent.getAction();
		if (actionEvent.equals("com.sec.android.intent.action.KIES_GET_EAS_STATUS")) {
			KiesService.mKiesActionEvent = 1;
			KiesLog.i(TAG, "KIES_ACTION_EVENT_NUM_GET_EAS_STATUS");
			startKiesService(context);
		} else if (actionEvent
				.equals("com.sec.android.intent.action.KIES_MAKE_BACKUP_LIST")) {
			KiesLog.i(TAG, "[APK BnR] Receive KIES_MAKE_BACKUP_LIST Intent");
			KiesService.mKiesActionEvent = 2;
			byte[] temp;
			byte[] head = intent.getByteArrayExtra("head");
			byte[] body = null;
			// The fourth head byte selects the request: 1 means a detail request whose body is
			// forwarded as a copy, and any other value asks for the full list with a null body.
			if (head[3] == 1) {
				KiesLog.i(TAG, "[APK BnR] Request apk detail ");
				temp = intent.getByteArrayExtra("body");
				body = new byte[temp.length];
				System.arraycopy(temp, 0, body, 0, temp.length);
				startKiesService(context, head, body);
			} else {
				KiesLog.i(TAG, "[APK BnR] Request all apk list");
				startKiesService(context, head, body);
			}
		} else if (actionEvent
				.equals("com.sec.android.intent.action.KIES_REQUEST_BACKUP_SPACE")) {
			KiesLog.i(TAG, "[APK BnR] Receive KIES_REQUEST_BACKUP_SPACE Intent");
			KiesService.mKiesActionEvent = 3;
			byte[] temp;
			byte[] head = intent.getByteArrayExtra("head");
			byte[] body = intent.getByteArrayExtra("body");
			// The body is copied into a new array before forwarding, as is also done for code 6.
			temp = body;
			body = new byte[temp.length];
			System.arraycopy(temp, 0, body, 0, temp.length);
			startKiesService(context, head, body);
		} else if (actionEvent
				.equals("com.sec.android.intent.action.KIES_MAKE_BACKUP_APK")) {
			KiesLog.i(TAG, "[APK BnR] Receive KIES_MAKE_BACKUP_APK Intent");
			KiesService.mKiesActionEvent = 4;
			byte[] head = intent.getByteArrayExtra("head");
			byte[] body = intent.getByteArrayExtra("body");
			// Unlike codes 3 and 6, the body is forwarded without copying; a missing
			// SECURITY_LEVEL becomes 0.
			String encryptionKey = intent.getStringExtra("SESSION_KEY");
			int encryptionLevel = intent.getIntExtra("SECURITY_LEVEL", 0);
			startKiesService(context, head, body,encryptionLevel, encryptionKey);
		} else if (actionEvent
				.equals("com.sec.android.intent.action.KIES_SET_RESTORE_STATUS")) {
			KiesLog.i(TAG, "[APK BnR] Receive KIES_SET_RESTORE_STATUS Intent");
			KiesService.mKiesActionEvent = 5;
			startKiesService(context);
		} else if (actionEvent
				.equals("com.sec.android.intent.action.KIES_START_RESTORE_APK")) {
			KiesLog.i(TAG, "[APK BnR] Receive KIES_START_RESTORE_APK Intent");
			KiesService.mKiesActionEvent = 6;
			byte[] temp;
			byte[] head = intent.getByteArrayExtra("head");
			byte[] body = intent.getByteArrayExtra("body");
			temp = body;
			body = new byte[temp.length];
			System.arraycopy(temp, 0, body, 0, temp.length);
            int encryptionLevel = intent.getIntExtra("SECURITY_LEVEL", 0);
            String encryptionKey = intent.getStringExtra("SESSION_KEY");
			startKiesService(context, head, body, encryptionLevel, encryptionKey);
		} else if (actionEvent
				.equals("com.sec.android.intent.action.KIES_REQUEST_RESTORE_FINISH")) {
			KiesLog.i(TAG, "[APK BnR] Receive KIES_REQUEST_RESTORE_FINISH Intent");
            KiesService.mKiesActionEvent = 7;
			startKiesService(context);
		} else if (actionEvent.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
		    KiesLog.i(TAG, "[APK BnR] Receive KIES_USB_DISCONNECT");
		    Intent serviceKies = new Intent();
		    serviceKies.setClassName("com.sec.android.Kies", "com.sec.android.Kies.KiesService");
		    deleteBnRDirectory();
            context.stopService(serviceKies);
		} else if (actionEvent.equals("com.sec.android.intent.action.KIES_PACKAGE_GET")) {
		    String packagename = intent.getStringExtra("PACKAGE_NAME");
		    String encryptionKey = intent.getStringExtra("SESSION_KEY");
		    String source = intent.getStringExtra("SOURCE");
		    
		    // Only the sources Kies and SSM start the service; a missing, empty or other source
		    // drops the request without touching the event code.
		    if (source != null && !"".equals(source) && ("Kies".equals(source)||"SSM".equals(source))) {
                KiesService.mKiesActionEvent = 9;
                startKiesService(context, packagename, encryptionKey,source);

            }

        } else if (actionEvent.equals("com.sec.android.intent.action.KIES_PACKAGE_PUT")) {
            String packagename = intent.getStringExtra("PACKAGE_NAME");
            String encryptionKey = intent.getStringExtra("SESSION_KEY");
            String source = intent.getStringExtra("SOURCE");
            // DESTROY is passed on as the string received, possibly null.
            String destroy = intent.getStringExtra("DESTROY");

            if (source != null && !"".equals(source) && ("Kies".equals(source)||"SSM".equals(source))) {
                KiesService.mKiesActionEvent = 10;
                startKiesService(context, packagename, encryptionKey,source, destroy);
            }

        }

	}
	
	
	/**
	 * Deletes depth first: files are removed, subdirectories recurse, and the directory itself
	 * goes last once it has been emptied. For example, restore/a/b.apk removes b.apk, then a, then
	 * restore.
	 */
	private void deleteFileInDirectory(File targetLocation) {
	    File[] BackupedApp = targetLocation.listFiles();
	    KiesLog.i(TAG, "BnR directory delete " + targetLocation.getPath());
	    
        for (File deleteFile : BackupedApp) {
            if (deleteFile.isDirectory()) {
                deleteFileInDirectory(deleteFile.getAbsoluteFile());
            } else {
                deleteFile.delete();
            }
        }
        targetLocation.delete();
	}
	
	/**
	 * Exceptions from the walk are only logged, so the disconnect branch still goes on to stop the
	 * service.
	 */
	private void deleteBnRDirectory() {
	    try {
	        File deleteRestorePath = new File("/storage/emulated/0/restore/");
	        if (deleteRestorePath.exists()) {
	            deleteFileInDirectory(deleteRestorePath);
	        }
	    } catch (Exception e) {
            KiesLog.e(TAG, "BnR directory delete err");
	    }
	}

	/**
	 * Every overload addresses KiesService by explicit package and class name, so delivery does
	 * not depend on intent filters.
	 */
	private void startKiesService(Context context) {
		Intent serviceKies = new Intent();
		serviceKies.setClassName("com.sec.android.Kies",
				"com.sec.android.Kies.KiesService");
		context.startService(serviceKies);
	}

	private void startKiesService(Context context, byte[] head, byte[] body) {
		Intent serviceKies = new Intent();
		serviceKies.putExtra("head", head);
		serviceKies.putExtra("body", body);
		serviceKies.setClassName("com.sec.android.Kies",
				"com.sec.android.Kies.KiesService");
		context.startService(serviceKies);
	}
	
	/**
	 * Renames extras for the service: PACKAGE_NAME becomes packagename, SESSION_KEY becomes
	 * encryptionkey, and SOURCE becomes source.
	 */
	private void startKiesService(Context context, String packagename, String encryptionKey, String source) {
	    Intent serviceKies = new Intent();
        serviceKies.putExtra("packagename", packagename);
        serviceKies.putExtra("encryptionkey", encryptionKey);
        serviceKies.putExtra("source", source);
        serviceKies.setClassName("com.sec.android.Kies",
                "com.sec.android.Kies.KiesService");
        context.startService(serviceKies);
    }
	
	/**
	 * Same as the four-argument form, with destroy added.
	 */
	private void startKiesService(Context context, String packagename, String encryptionKey, String source, String destroy) {
        Intent serviceKies = new Intent();
        serviceKies.putExtra("packagename", packagename);
        serviceKies.putExtra("encryptionkey", encryptionKey);
        serviceKies.putExtra("source", source);
        serviceKies.putExtra("destroy", destroy);
        serviceKies.setClassName("com.sec.android.Kies",
                "com.sec.android.Kies.KiesService");
        context.startService(serviceKies);
    }
	
	/**
	 * Renames SECURITY_LEVEL to encryptionlevel and SESSION_KEY to encryptionkey, alongside head
	 * and body.
	 */
	private void startKiesService(Context context, byte[] head, byte[] body, int encryptionLevel, String encryptionKey) {
		Intent serviceKies = new Intent();
		serviceKies.putExtra("head", head);
		serviceKies.putExtra("body", body);
        serviceKies.putExtra("encryptionlevel", encryptionLevel);
        serviceKies.putExtra("encryptionkey", encryptionKey);
		serviceKies.setClassName("com.sec.android.Kies",
				"com.sec.android.Kies.KiesService");
		context.startService(serviceKies);
	}

}
