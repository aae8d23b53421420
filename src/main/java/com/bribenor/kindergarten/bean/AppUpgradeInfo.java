/*
 * Holds the download url and version code of a newer app build, plus how far its upgrade has gone.
 * step starts at UPGRADE_STEP_UNKNOWN and moves only through setStep, and apkPath stays null until
 * setApkPath is called.
 */
package com.bribenor.kindergarten.bean;

/**
 * APP升级新版本相关信息
 *
 */

public class AppUpgradeInfo {
    public static int UPGRADE_STEP_UNKNOWN = 0;
    public static int UPGRADE_STEP_DOWNLOADED = 1;
    public static int UPGRADE_STEP_INSTALLED = 2;

    private int versionCode;

    private String url;

    private String apkPath;

    /**
     * Expected to hold one of the UPGRADE_STEP values; setStep stores any int without checking.
     */
    private int step;

    public AppUpgradeInfo(String url, int versionCode) {
        this.url = url;
        this.versionCode = versionCode;
        step = UPGRADE_STEP_UNKNOWN;
    }

    public String getUrl() {
        return this.url;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
