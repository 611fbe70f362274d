/*
 * Wraps one shared BackupManager and uses it to run a full backup of a single package into a file,
 * or a full restore from a file, through fullBackupEx and fullRestoreEx, which it finds by
 * reflection. getInstance builds the instance on the first call. isSupported reports whether both
 * methods were found, and backupPackage and restorePackage return false at once when they were
 * not. Each operation opens a file stream, passes a duplicated descriptor of it to the reflective
 * call, and then closes both.
 */
package com.sec.android.Kies;

import android.app.backup.BackupManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public final class BackupRestoreHelper 
{
	private final String SIZE_APKDATA_KEY	= "size_apkData"; 
	private final String SIZE_APPDATA_KEY	= "size_appData";
	private Map<String, Object> mMapSize;

	/**
	 * Created by the first getInstance call with that call's Context; later calls reuse it and
	 * ignore their Context argument.
	 */
	private static BackupRestoreHelper sInstance = null;
	private BackupManager mBackup = null;
    /**
     * Both stay null if the lookup fails, so checkBackupManager returns false for as long as this
     * instance lives.
     */
    private Method mMethodBackupEx = null;
    private Method mMethodRestoreEx = null;
    
	private BackupRestoreHelper(Context context)	// reflection으로 fullBackupEx, fullRestoreEx에 접근한다.
	{
		if(mBackup == null)										// 백업매니저를 만들고
		{	
			mBackup = new BackupManager(context);
			Class<?> clazz = mBackup.getClass();				// 클래스를 얻은 후
			try {
                // The parameter type arrays must match the target signatures exactly, or getMethod
                // throws; the exception is only printed, and when the first lookup fails the
                // second is skipped.
                mMethodBackupEx = clazz.getMethod("fullBackupEx", new Class[] {ParcelFileDescriptor.class, String[].class, String.class, int.class});
                mMethodRestoreEx = clazz.getMethod("fullRestoreEx", new Class[] {ParcelFileDescriptor.class, String.class});
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static BackupRestoreHelper getInstance(Context context)
	{
		if(sInstance == null)
			sInstance = new BackupRestoreHelper(context);
		
		return sInstance;
	}
	
	private boolean checkBackupManager()
	{
		return (mBackup != null && mMethodBackupEx!=null && mMethodRestoreEx!=null);
	}
	
	public boolean isSupported()
	{
		return checkBackupManager();
	}

	public boolean backupPackage(String pkgName, File bakFile, boolean backupApk, boolean backupObb, 
								 boolean obbOnly, boolean ignoreAllowBackup, boolean ignoreForwardLock,
								 String encryptPw, boolean compress, IBackupCallback callback)
	{

		boolean ret = false;
		if(!checkBackupManager())
			return false;

		ArrayList<String> pkgList = new ArrayList<String>();
		pkgList.add(pkgName);

		FileOutputStream outStream = null;
                ParcelFileDescriptor fd = null;
		// Each option ORs in its own bit; for example, backupApk and compress alone give 1 | 0x40
		// = 0x41 (65).
		int backupFlags = 0;

		try
		{
			outStream  = new FileOutputStream(bakFile);
			// dup returns a separate descriptor for the same open file, so the finally block
			// closes both fd and outStream.
			fd = ParcelFileDescriptor.dup(outStream.getFD());
			if(backupApk)
				backupFlags |=1;
			if(backupObb)
				backupFlags |=2;
			if(obbOnly)
				backupFlags |= 0x80;
			if(ignoreAllowBackup)
				backupFlags |= 0x200;
			if(ignoreForwardLock)
				backupFlags |= 0x400;
			if(compress)
				backupFlags |= 0x40;
			KiesLog.i("BackupRestoreHelper", "backupPackage : " + pkgName + " / " + backupFlags);
                        // The value the invoked method returns is ignored; ret becomes true
                        // whenever the invocation returns without throwing.
                        mMethodBackupEx.invoke(mBackup, new Object[]{fd, pkgList.toArray(new String[pkgList.size()]), encryptPw, backupFlags});
			ret = true;
		}
		  catch (FileNotFoundException e) {
			// Every failure is only printed, and ret stays false.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } finally
		{
			// Closing runs whether or not the call succeeded; a failed close is printed and does
			// not change ret.
			try {
				if(outStream!=null)
				{
					outStream.close();
				}
				if(fd!=null)
				{
					fd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	public boolean restorePackage(File bakFile, String encryptPw) 
	{

		boolean ret = false;
		// A null or missing file, or a manager without both methods, returns false before any
		// stream is opened.
		if(bakFile==null || bakFile.exists()==false || checkBackupManager()==false)
			return ret;
		
        FileInputStream inStream = null;
        ParcelFileDescriptor fd = null;
        
		try
		{				
			inStream = new FileInputStream(bakFile);
			fd = ParcelFileDescriptor.dup(inStream.getFD());
			KiesLog.i("BackupRestoreHelper", "restorePackage");
                        // encryptPw is passed through unchanged; as in backupPackage, true means
                        // only that no exception was thrown.
                        mMethodRestoreEx.invoke(mBackup, new Object[] {fd, encryptPw});
			ret = true;
		}
		  catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } finally
		{
			try {
				if(inStream!=null)
				{
					inStream.close();
				}
				if(fd!=null)
				{
					fd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

}
