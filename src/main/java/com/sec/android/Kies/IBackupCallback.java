/*
 * Empty marker type, accepted as backupPackage's callback argument.
 */
package com.sec.android.Kies;

public interface IBackupCallback {
}
