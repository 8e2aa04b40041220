/*
 * Reads the host app's version name once, in the constructor, and pairs it with the fixed platform
 * name.
 */
package com.bratero.shop.model;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The host application, as sent with each post (app[platform], app[version]).
 */
public class FZApplicationInfo {

    private static final String PLATFORM = "android";

    private String version = "";

    public FZApplicationInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName may be null; the version then stays the empty string.
            if (info.versionName != null) {
                version = info.versionName;
            }
        } catch (Exception e) {
            // Unknown version: sent empty.
        }
    }

    public String getPlatform() {
        return PLATFORM;
    }

    public String getVersion() {
        return version;
    }
}
