/*
 * Exposes a bound service through which a privileged caller grants an app's ungranted dangerous
 * runtime permissions and later revokes exactly those grants. Each binder call first checks the
 * calling UID, then handles a colon-separated list of package names one at a time, returning
 * per-package result codes joined as "code:". A grant records each permission it granted, with
 * that permission's earlier flags, in a per-source file pacakgelist/<1 or 2>/<package>.bin, where
 * source "Kies" maps to folder 1 and "SSM" to folder 2. A revoke reads that file, revokes only
 * what it lists, restores the flags and deletes the file. The two source folders share state:
 * while the other source holds a record, a revoke only drops its own record, so grants stay until
 * both records are cleared.
 */
package com.sec.android.Kies;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class KiesGetSetService extends Service{

	/**
	 * Static context set in onCreate and read by every package and permission lookup; binder calls
	 * rely on onCreate having run first.
	 */
	public static Context mContext = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new KiesGetSetServiceImpl();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Binder entry points; each checks the caller's UID before any work and returns the literal
	 * "ERROR" on refusal, which a result list of digits and colons can never equal.
	 */
	public class KiesGetSetServiceImpl extends IKiesGetSetService.Stub{
	
		@Override
		public String GETProcess(String packagename, String encryptionKey,String source) throws RemoteException {
			// Read here, on the binder thread during the call, so it identifies the remote caller
			// rather than this process.
			int calling_id = Binder.getCallingUid();
			String Err = "ERROR";
			boolean isPriv =  isPrivilegeApp(calling_id);
			if(isPriv){
				// For input "a:b" where a is granted and b is not installed, the result is "1:2:".
				Err = KiesGETProcess(packagename,encryptionKey,source);
			}
			
				
			return Err;	
		}

		@Override
		public String PUTProcess(String packagename, String encryptionKey,String source,String destroy) throws RemoteException {
			int calling_id = Binder.getCallingUid();
			String Err = "ERROR";
			boolean isPriv =  isPrivilegeApp(calling_id);
			if(isPriv){
				// Same caller check as GETProcess, so only a privileged caller may revoke.
				Err = KiesPUTProcess(packagename,encryptionKey,source,destroy);
			}
			return Err;		
		}
		
	}
	/**
	 * Accepts two kinds of caller: the system shared UID whose signature matches the system UID,
	 * and one named package signed like the "android" platform package. getNameForUid reports a
	 * shared-UID app as "<sharedUserId>:<uid>", which is why the first test compares against that
	 * combined form. Any other caller yields false.
	 */
	private boolean isPrivilegeApp(int uid)
	{
		PackageManager pm = mContext.getPackageManager();
		String pkgn = pm.getNameForUid(uid);
		boolean result = false;
		
		// below sharedUserId is android.uid.system meaning it is the system application of android
		if(pkgn.equals("android.uid.system:1000"))
		{
			// Compares the signing certificates of the system UID and the caller's UID, so the
			// name alone does not decide.
			result = (pm.checkSignatures(android.os.Process.SYSTEM_UID, uid) == PackageManager.SIGNATURE_MATCH);
		}
		
		// below package is EasyMover for SAMSUNG
		else if(pkgn.equals("com.sec.android.easyMover"))
		{
			// Checks the named package against the platform package's signature.
			result = (pm.checkSignatures("android", pkgn) == PackageManager.SIGNATURE_MATCH);
		}
		
		return result;
	}
	
	/**
	 * Returns "" for null or empty input; otherwise one code per colon-separated entry, each
	 * followed by ":". Empty entries between colons, as in "a::b", are still processed and get
	 * their own code.
	 */
	public String KiesGETProcess(String packagename,String encryptionKey,String from){
		
		String res="";
		if(packagename != null){
			if(!"".equals(packagename)){
			String [] packagename_temp = packagename.split(":");
			
				for(int i=0; i<packagename_temp.length; i++){
					int temp = process_action_event_get_2(packagename_temp[i],from);
					res = res+Integer.toString(temp);
					res = res+":";
				}
				
			}
		}
		
		return res;
	}
	
	/**
	 * Same list format as KiesGETProcess, plus the literal "ALL", which revokes every package that
	 * has a record in the given source's folder.
	 */
	public String KiesPUTProcess(String packagename,String encryptionKey,String from,String destroy){
		String res="";
		if(packagename != null){
			if(!"".equals(packagename)){
				if("ALL".equals(packagename)){
					String [] packagename_temp;
					int request = 0;
					// Maps the source string to its folder number, 1 or 2; any other value leaves
					// 0.
					if("Kies".equals(from)){
						request = 1;
					}
					else if("SSM".equals(from)){
						request = 2;
					}
					
					if(request!=0){
						String pacakage_folder_path = "/data/data/com.sec.android.Kies/pacakgelist/"+String.valueOf(request);
						//pacakge 리스트를 파일로 저장하게 되면 리스트를 읽어와서 순차적으로 돌아야 함.
						packagename_temp = KiesFilelist(pacakage_folder_path);
						if(packagename_temp != null){
							for(int i = 0; i<packagename_temp.length; i++){
								// Drops the last four characters, the ".bin" suffix, to recover
								// the package name; e.g. "com.example.app.bin" becomes
								// "com.example.app". Each file name must be at least four
								// characters long.
								String temp_packagename = packagename_temp[i].substring(0,packagename_temp[i].length()-4);
								process_action_event_put_2(temp_packagename,from);
							}
						}
						// The per-package codes are discarded; "ALL" reports "1:" whenever the
						// source is known and "2:" otherwise.
						res = res+Integer.toString(1);
						res = res+":";						
						
					}else{
						res = res+Integer.toString(2);
						res = res+":";	
					}
									
				}
				else{
					String [] packagename_temp = packagename.split(":");
					for(int i=0; i<packagename_temp.length; i++){
						int temp = process_action_event_put_2(packagename_temp[i],from);
						res = res+Integer.toString(temp);
						res = res+":";
					}
				}  
			}
		}
		return res;
	}
	/**
	 * Revokes what an earlier grant for this source recorded. Returns 1 when done or when there is
	 * nothing to do, and 2 when the package is missing or disabled, the source is unknown, or the
	 * package info is null.
	 */
	private int process_action_event_put_2(String packagename,String from) {
        PackageInfo packageInfo;
        // Permission changes below target the calling user, taken from the binder call.
        UserHandle user = Binder.getCallingUserHandle();
        PackageManager pm = mContext.getPackageManager();
        // A package that is not installed or is disabled gets 2 and its record file is left
        // untouched.
        if (checkpackageinstalled(pm,packagename) == false) {
            KiesLog.d("KiesGetSetService", "packageInfo is not installed");
            return 2;
        }
        try {
            int result = pm.getApplicationEnabledSetting(packagename);
            if (result == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || result == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                KiesLog.d("KiesGetSetService", "package is disabled");
                return 2;
            }
            packageInfo = pm.getPackageInfo(packagename, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 2;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return 2;
        }

        // Checked after the install and enable checks; both paths return 2 on failure, so the
        // order does not change the code.
        int request = 0;
		if("Kies".equals(from)){
			request = 1;
		}
		else if("SSM".equals(from)){
			request = 2;
		}
		if(request == 0){
			return 2;
		}

		//data/data/com.sec.android.Kies/pacakgelist/1 or 2 /패키지명.bin
		String pacakage_file_path = "/data/data/com.sec.android.Kies/pacakgelist/"+String.valueOf(request)+"/"+packagename+".bin";
		File file = new File(pacakage_file_path);
		// No record means this source granted nothing, which counts as success.
		if(!file.exists()){
			KiesLog.d("KiesGetSetService","pacakage_file_path file is not exists");
			return 1;
		}
		else{
		 //같은 pacakge 다른 타겟 기기로 들어왔는데 기존에 저장된 파일이 있으면 지워주고,
		 //어차피 다 그랜트 되는 상황
			int ori = checkpermissionfile(packagename,request);
			if(ori != -1){
				if(KiesFileDelete(pacakage_file_path) == true){
					KiesLog.d("KiesGetSetService","pacakage_file_path file is delete");
					return 1;
				}
				else{
					KiesLog.d("KiesGetSetService","pacakage_file_path file is not exists after checkpermission file");
					return 1;
				}
			}
			else {
		 //다른 타겟 기기로 저장된 파일이 없으면 저장된 퍼미션을 revoke
				if(packageInfo != null){
				// The package's current requested permissions; a stored permission it no longer
				// requests is skipped rather than revoked.
				String[] havepermission = packageInfo.requestedPermissions;
					// Record lines "permission,flags" come back joined as
					// "permission,flags:permission,flags:"; String.split drops the trailing empty
					// piece.
					String temp = KiesFileRead(pacakage_file_path);
					if(temp!=null){
						String[] requestedfullpermission = temp.split(":");
							//pacakgelist/1 or 2/패키지명.bin 안에
							//get시 그랜트 되었던 퍼미션들이 저장 되어 있음
						if(requestedfullpermission != null){
							String[] requestedpermission = new String[requestedfullpermission.length];
							String[] reqeustedflag = new String[requestedfullpermission.length];
							// A line without a flag part gets flag "0"; e.g.
							// "android.permission.CAMERA,3" gives permission
							// android.permission.CAMERA and flag "3".
							for(int k = 0; k < requestedfullpermission.length; k++){
								String[] tempstring = requestedfullpermission[k].split(",");
								requestedpermission[k] = tempstring[0];
								if(tempstring.length == 2){
									reqeustedflag[k] = tempstring[1]; 
								}
								else{
									reqeustedflag[k] = "0";
								}
							}
							for(int k = 0; k < requestedpermission.length; k++){
								KiesLog.d("KiesGetSetService","requestedpermission is " + requestedpermission[k]);
								//저장된 requestedpermission을 검색하여 권한 취소
								//(PERMISSION_GRANTED 일 때만)
								boolean find = false;
								if(havepermission!=null){
									for(int j=0;j<havepermission.length;j++){
										if(havepermission[j].equals(requestedpermission[k])){ 
											find = true;
										}
									}
								}
								if(find){
									String level = "";
									try {
										PermissionInfo info = pm.getPermissionInfo(requestedpermission[k], PackageManager.GET_META_DATA);
										// Only permissions whose base protection level is
										// dangerous can be revoked at runtime; if the lookup
										// throws, level stays "" and the permission is skipped.
										if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
											level = "dangerous";
										} else
											level = "normal";
									} catch (Exception e) {
										e.printStackTrace();
									}
		
									if(level != null && !"".equals(level)){
										if(level.startsWith("dangerous")){
											int ret = pm.checkPermission(requestedpermission[k], packagename);
											// Revokes only a permission that is still granted, so
											// one already taken back is left alone.
											if(ret == PackageManager.PERMISSION_GRANTED){
												// reset permission flag when revoking a dangerous permission
												KiesLog.d("KiesGetSetService", "grantRuntimePermission PERMISSION_Revoke packagename : " + packagename + " requestedpermission : " + requestedpermission[k]);
												pm.revokeRuntimePermission(packagename, requestedpermission[k], user);
												if(Integer.parseInt(reqeustedflag[k]) != 0){
													// Mask 255 covers the low eight flag bits and the
													// saved value replaces them, restoring the flags
													// seen before the grant; a stored 0 skips this and
													// leaves the flags as revocation left them. The
													// stored text must be a decimal integer, as
													// KiesFileAppend writes it.
													pm.updatePermissionFlags(requestedpermission[k], packagename, 255, Integer.parseInt(reqeustedflag[k]), user);
												}
											}
											else{
												KiesLog.d("KiesGetSetService","checkPermission is not PERMISSION_GRANTED " +ret);
											}
										}
										else{
											//Normal 권한은 revoke 불가능
											KiesLog.d("KiesGetSetService","revoke permission this not danger permission" +requestedpermission[k]);
										}
									}
								
								}
								else{
									// package no longer requests this permission
									KiesLog.d("KiesGetSetService","revoke package have not this permission" +requestedpermission[k]);
								}
							}
		
							// The record is removed once every stored entry has been handled, so a
							// second revoke finds no file and returns 1.
							KiesFileDelete(pacakage_file_path);
							return 1;
						}else{
							return 4;
						}
					}
					else{
						// KiesFileRead returns null only for a missing file or a read error; this
						// counts as success and the record stays.
						KiesLog.d("KiesGetSetService","requestedpermission file is null");
						return 1;
					}
				}
				else{
					KiesLog.d("KiesGetSetService","packageInfo is null");
					KiesFileDelete(pacakage_file_path);
					return 2;
				}
			}
		}
	}

	/**
	 * Grants every requested dangerous permission the package does not yet hold for the calling
	 * user and records each grant with its prior flags. Returns 1 on success, 2 for an unknown
	 * source or a missing or disabled package, and 4 when the package manager is null or the
	 * package requests no permissions.
	 */
	private int process_action_event_get_2(String packagename,String from) {

		UserHandle user = Binder.getCallingUserHandle();
		int request = 0;
		PackageManager pm = mContext.getPackageManager();
		String temp_Dir_path = "/data/data/com.sec.android.Kies/pacakgelist";
		if("Kies".equals(from)){
			request = 1;
		}
		else if("SSM".equals(from)){
			request = 2;
		}
		if(request == 0){
			return 2;
		}
		else if (pm == null){
			KiesLog.d("KiesGetSetService", "pm is null");
			return 4;
		}
		else{
			
			String Dir_path = temp_Dir_path+"/"+String.valueOf(request);
			// Makes sure this source's record folder exists before any record is written; the
			// return value is ignored because an existing folder also gives false.
			KiesDirCreate(Dir_path);
			if(checkpackageinstalled(pm,packagename) == false){
				KiesLog.d("KiesGetSetService", "packageInfo is not installed");
				return 2;
			}
			PackageInfo packageInfo;
			try {
				int result = pm.getApplicationEnabledSetting(packagename);
				if (result == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || result == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
					KiesLog.d("KiesGetSetService", "package is disabled");
					return 2;
				}
				packageInfo = pm.getPackageInfo(packagename, PackageManager.GET_PERMISSIONS);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return 2;
			}catch (NullPointerException e) {
				e.printStackTrace();
				return 2;
			}
			if(packageInfo != null){
					String[] requestedpermission = packageInfo.requestedPermissions;
					
					// If any dangerous permission still needs granting, records left by either
					// source are stale, so both are deleted and recording starts over; this must
					// come before checkpermissionfile, which would otherwise find the old record.
					if(checkNeedGrantRuntimePermission(pm, packageInfo))
					{
						resetAllPreviousFile(temp_Dir_path, packagename);
					}
				
					if(requestedpermission != null){
					// -1 means the other source holds no record for this package.
					int ori = checkpermissionfile(packagename,request);//-1: ori -> 현재 펌일 -> 그랜트,펌 삭제 안함
						if(ori == -1){
							String permissionstring = Dir_path+"/"+packagename+".bin";
							// An existing record for this source means an earlier grant is still
							// outstanding, so the call succeeds without granting again.
							if(filecheck(permissionstring)){
								KiesLog.d("KiesGetSetService","Granted file is exists ");
								//packagename에 해당되는 펌파일이 이미 존재하면 그냥 success 리턴
								return 1;
							}
							else 
							{
								for(int k = 0; k < requestedpermission.length; k++){
									KiesLog.d("KiesGetSetService","requestedpermission is " + requestedpermission[k]);
									String level = "";
		
									try {
										PermissionInfo info = pm.getPermissionInfo(requestedpermission[k], PackageManager.GET_META_DATA);
										if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
											level = "dangerous";
										} else
											level = "normal";
									} catch (Exception e) {
										e.printStackTrace();
									}
		
									if(level != null && !"".equals(level) && level.startsWith("dangerous") == true){
										int ret = pm.checkPermission(requestedpermission[k],packagename);
										// Only permissions not yet granted are granted and
										// recorded, so a later revoke takes back exactly what this
										// call added.
										if(ret != PackageManager.PERMISSION_GRANTED){
											KiesLog.d("KiesGetSetService", "grantRuntimePermission packagename : " + packagename + " requestedpermission : " + requestedpermission[k]);
											
											//get 시 기존에 permission flag 값을 읽어 파일에 저장하고, put 시에는 revoke 후 그 flag 값을 다시 부여함
											int flags = pm.getPermissionFlags(requestedpermission[k], packagename, user);
											KiesLog.d("KiesGetSetService", "grant permission before flags " + flags);
											
											pm.grantRuntimePermission(packagename, requestedpermission[k], user);
											// Clears the user-set and user-fixed flags by passing
											// them as the mask with value 0.
											pm.updatePermissionFlags(requestedpermission[k], packagename, ( PackageManager.FLAG_PERMISSION_USER_SET | PackageManager.FLAG_PERMISSION_USER_FIXED ), 0, user);
											String pacakage_file_path = Dir_path+"/"+packagename+".bin";
											// Each granted permission adds one line
											// "permission,flags", e.g.
											// "android.permission.CAMERA,0".
											if(KiesFileAppend(pacakage_file_path,requestedpermission[k],String.valueOf(flags))){
												KiesLog.d("KiesGetSetService", "Append Sucess");
											}
										}
									else{
											KiesLog.d("KiesGetSetService","checkPermission is PERMISSION_GRANTED " +ret);
										}
									}
		
								}
		
							}
						}
						else{
							KiesLog.d("KiesGetSetService","Granted file is other location exists ");
							// No reset took place, so every dangerous permission is already
							// granted; the other source's record is copied into this source's
							// folder so each source's later revoke keeps the grants until both
							// records are gone. The copy's result is ignored.
							copypermissionfile(packagename,request);
						}
					}else{
						//packageinfo.requestedpermission null
						return 4;
					}
					return 1;
				}
				else{
					KiesLog.d("KiesGetSetService","packageInfo is null");
					return 2;
				}
				
			 
		}
	}

	// return true if a requested dangerous permission is not granted yet
	private boolean checkNeedGrantRuntimePermission(PackageManager pm, PackageInfo packageInfo)
	{
		KiesLog.i("KiesGetSetService", "checkNeedGrantRuntimePermission - ");
		String[] permissionList = packageInfo.requestedPermissions;
		if(permissionList != null)
		{
			for(int index = 0; index < permissionList.length; index++)
			{
				KiesLog.d("KiesGetSetService", "checking permissions.. " + permissionList[index]);
				try 
				{
					PermissionInfo info = pm.getPermissionInfo(permissionList[index],PackageManager.GET_META_DATA);
					if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) 
					{
						if(pm.checkPermission(permissionList[index],packageInfo.packageName)!=PackageManager.PERMISSION_GRANTED)
						{
							KiesLog.i("KiesGetSetService", "stop!need permissions.");
							return true;
						}						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	// clear all previous saved file of same file from Kies, SSM.
	private boolean resetAllPreviousFile(String rootPath, String packageName) {
		boolean result = true;
		KiesLog.i("KiesGetSetService", "reset all previous file");
		String[] source = {"Kies", "SSM"};
		try {
			for(int index = 1; index < source.length + 1; index++) {
				String filePath = rootPath + "/"+ index + "/" + packageName + ".bin";
				KiesFileDelete(filePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

    /**
     * Returns bare file names, not full paths, or null when the folder is absent.
     */
    private String[] KiesFilelist(String path){
        File file = new File(path);
        if(!file.exists()){
            return null;
        }
        else {
            return file.list();
        }
    }
    /**
     * Any exception from the lookup, not only a missing package, counts as not installed.
     */
    private boolean checkpackageinstalled(PackageManager pm, String packagename){
		boolean result = false;
        try {
			pm.getApplicationInfo(packagename,PackageManager.GET_META_DATA);
			result = true;
        } catch (Exception e) {
        }
        
        return result;
    }
	// from Kies -> pacakgelist/1/packagename.bin
	// from SSM -> pacakgelist/2/packagename.bin
	//1 -> 2 , 2-> 1 copy from the one to the other
	private boolean copypermissionfile(String packagename,int request){

		FileInputStream fis = null;
		FileOutputStream fos = null;
		int ori = checkpermissionfile(packagename,request);
		
		String fis_file = "/data/data/com.sec.android.Kies/pacakgelist/"+String.valueOf(ori)+"/"+packagename+".bin";
		String fos_file = "/data/data/com.sec.android.Kies/pacakgelist/"+String.valueOf(request)+"/"+packagename+".bin";

		try{
	        fis = new FileInputStream(fis_file);           
	        fos = new FileOutputStream(fos_file);
	        
	        byte[] buf = new byte[1024];
	        int i = 0;
	        while ((i = fis.read(buf)) != -1)
	        {
	        	fos.write(buf, 0, i);
	        }
		}
		catch (IOException e){
		      e.printStackTrace();
		      return false;
	    }
		finally{
		    if (fis != null) {
		    	try {
		    		fis.close();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
		    }
		    if (fos != null) {
		    	try { 
		    		fos.close(); 
		    	} catch (IOException e) { 
		    		e.printStackTrace();
		    	}
		    }
		}
		return true;
	}
	
	/**
	 * Reads lines until the first empty line or the end of file, appending ":" after each; a
	 * missing file or a read error gives null, and a file with no lines gives "".
	 */
	private String KiesFileRead(String fileName){
		String data  = "";
		String temp = null;
		File file = new File(fileName); 
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		if (file.exists() == true) {
			try{
				fis = new FileInputStream(fileName);
				isr = new InputStreamReader(fis);
				br= new BufferedReader(isr); 
				while (true) {
					temp = br.readLine();
					// TextUtils.isEmpty is also true for null, so this one test ends the loop both
					// at end of file and at a blank line.
					if(TextUtils.isEmpty(temp)){
						break;
					}
					if (temp!=null){
						data = data + temp +":";
						KiesLog.d("KiesGetSetService", "data : " + data);
					}
				}
			}
			catch (IOException e){
				e.printStackTrace();
				return null;
			}
			finally{
				if (fis!=null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (isr!=null){
					try{
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (br!=null){
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return data;
		}
		return null;
	}
	
	/**
	 * Creates the file if needed and opens it in append mode, so earlier lines are kept, then
	 * writes one line "data,flag"; returns false on an I/O error.
	 */
	private boolean KiesFileAppend(String fileName, String data,String flag){
		BufferedWriter fileBufferedWriter = null;
		String appenddata = "";
		
		try{	
			File file = new File(fileName);
			if (!file.exists())
			{
				file.createNewFile();
			}
			appenddata = data+","+flag;
			fileBufferedWriter = new BufferedWriter(new FileWriter(file,true));
			fileBufferedWriter.write(appenddata);
			fileBufferedWriter.newLine();
			fileBufferedWriter.close();
		}
		catch (IOException e){
			e.printStackTrace();
			return false;
		}
		finally{
			if (fileBufferedWriter!=null)
			{
				try{
					fileBufferedWriter.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return true;

			
	}
	/**
	 * Returns true only when this call created the folder; an existing folder gives false.
	 */
	private boolean KiesDirCreate(String dirPath){

		File dir = new File(dirPath);
		boolean ret = false;
		if(!dir.exists()){
			ret = dir.mkdirs();
		}
		return ret;
	}
	
	/**
	 * Looks only in folders 1 and 2 other than request and returns the first whose record for the
	 * package exists, or -1; e.g. request 1 checks only folder 2. For any other request value both
	 * folders are checked.
	 */
	private int checkpermissionfile(String package_name,int request){
		String defDir_path = "/data/data/com.sec.android.Kies/pacakgelist";
		for(int i = 1; i <3; i++){
			if(i!=request){
				String file_path = defDir_path+"/"+String.valueOf(i)+"/"+package_name+".bin";
				File file = new File(file_path);
				if(file.exists()== true){
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns false only on a SecurityException; a missing file, or one whose delete returns
	 * false, still yields true.
	 */
	private boolean KiesFileDelete(String fileName){
		boolean ret = true;
		try{
			File file = new File(fileName); 
			if (file.exists() == true) {
				file.delete();
			}
		}
		catch (SecurityException e){
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	private boolean filecheck(String filename){
		File file = new File(filename);
		if(file.exists()){
			return true;
		}
		else{
			return false;
		}
	}
}
