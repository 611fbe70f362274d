package com.sec.android.Kies;

import android.content.pm.PackageInfo;

/**
 * Holds details of one installed package. Fields are set only by the full constructor and read
 * through getters, so an instance built with the no-argument constructor returns null from every
 * object getter and false from both boolean getters.
 */
public class AppInfo {

    private PackageInfo mPackageInfo;
    private String mName;
    private String mAppLabel;
    private String mAppVersion;
    private String mApkFileName;
    private String mApkFilePath;
    /**
     * Sizes are boxed Long, so a getter returns null when null was passed in, and unboxing that
     * value throws NullPointerException.
     */
    private Long mApkFileSize;
    private String mApkIconFilePath;
    private String mApkDataFilePath;
    private Long mApkDataFileSize;
    private Long mLastTimeUsed;
    private boolean receiveBootComplete;
    private String mApkObbFilePath;
    private Long mApkObbFileSize;
    private boolean mIsAllowBackup;

    public AppInfo() {

    }

    /**
     * AppInfo constructor
     * This is basic application information.
     *
     * @param packageInfo The Package Information for the application.
     * @param appLabel The application name
     * @param appVersion The application version
     * @param apkFileName The filename of the application.
     * @param apkFilePath The file path of the application.
     * @param apkDataFilePath The file path of the application data.
     * @param apkIconFilePath The file path of the application icon.
     * @param apkFileSize The size of the application file.
     * @param apkDataFileSize The size of the application data file.
     * @param lastTimeUsed The last time the app was used.
     */
    public AppInfo(PackageInfo packageInfo, String name, String appLabel, String appVersion, String apkFileName, String apkFilePath,
            String apkDataFilePath, String apkObbFilePath, String apkIconFilePath, Long apkFileSize,
            Long apkDataFileSize, Long apkObbFileSize, Long lastTimeUsed, boolean receiveBootComplete, boolean isAllowBackup) {
        // Several arguments share a type (runs of String, then Long), so swapping two of them
        // still compiles. Check the order: data, obb and icon paths come before the apk, data and
        // obb sizes.
        this.mPackageInfo = packageInfo;
        this.mName = name;
        this.mAppLabel = appLabel;
        this.mAppVersion = appVersion;
        this.mApkFileName = apkFileName;
        this.mApkFilePath = apkFilePath;
        this.mApkDataFilePath = apkDataFilePath;
        this.mApkObbFilePath = apkObbFilePath;
        this.mApkIconFilePath = apkIconFilePath;
        this.mApkFileSize = apkFileSize;
        this.mApkDataFileSize = apkDataFileSize;
        this.mApkObbFileSize = apkObbFileSize;
        this.mLastTimeUsed = lastTimeUsed;
        this.receiveBootComplete = receiveBootComplete;
        this.mIsAllowBackup = isAllowBackup;
    }

    /**
     * @return the name
     */
    public String getmName() {
        return mName;
    }

    /**
     * @return the applicationLabel
     */
    public String getmAppLabel() {
        return mAppLabel;
    }

    /**
     * @return the applicationVersion
     */
    public String getmAppVersion() {
        return mAppVersion;
    }

    /**
     * The application file name.
     *
     * @return the file name
     */
    public String getmApkFileName() {
        return mApkFileName;
    }


    /**
     * The application file path.
     *
     * @return the file path
     */
    public String getmApkFilePath() {
        return mApkFilePath;
    }

    /**
     * The application data file path.
     *
     * @return the file path
     */
    public String getmApkDataFilePath() {
        return mApkDataFilePath;
    }

    /**
     * The application icon file path.
     *
     * @return the file path
     */
    public String getmApkIconFilePath() {
        return mApkIconFilePath;
    }

    /**
     * The application file size.
     *
     * @return the file size
     */
    public Long getmApkFileSize() {
        return mApkFileSize;
    }

    /**
     * The application data size.
     *
     * @return the data size
     */
    public Long getmApkDataFileSize() {
        return mApkDataFileSize;
    }

    /**
     * @return Last Time the application was used
     */
    public Long getmLastTimeUsed() {
        return mLastTimeUsed;
    }

    /**
     * Returns the value passed as the constructor's receiveBootComplete argument.
     */
    public boolean isReceiveBootComplete() {
        return receiveBootComplete;
    }

    /**
     * The application obb file path.
     *
     * @return the file path
     */
    public String getmApkObbFilePath() {
        return mApkObbFilePath;
    }

    /**
     * The application obb file size.
     *
     * @return the file size
     */
    public Long getmApkObbFileSize() {
        return mApkObbFileSize;
    }

    /**
     * Whether this application can be backed-up.
     *
     * @return Whether this application can be backed-up.
     */
    public boolean getmIsAllowBackup() {
        return mIsAllowBackup;
    }
}
