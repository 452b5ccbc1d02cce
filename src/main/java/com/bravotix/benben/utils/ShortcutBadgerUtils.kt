/*
 * Sets the unread badge on the launcher icon. On an Honor device whose mapped system version is 31
 * or above, the count goes straight to the Honor launcher's content provider uncapped; on every
 * other device ShortcutBadger receives it capped at 99.
 */
package com.bravotix.benben.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

import me.leolin.shortcutbadger.ShortcutBadger

object ShortcutBadgerUtils {

    fun applyCount(mContext: Context, badgeCount: Int) {
        Log.i(
            "ShortcutBadgerUtils",
            "----------isHonorDevice:" + isHonorDevice() + "---" + Build.MANUFACTURER + "------" + getMagicOsVersion()
        )
        // Example: an Honor phone on Android 11 maps to 31 and takes the provider path, while one
        // on Android 10 maps to 26 and falls back to ShortcutBadger.
        if (isHonorDevice() && getMagicOsVersion() >= 31) {
            setHonorCount(mContext, badgeCount);
        } else {
            ShortcutBadger.applyCount(
                mContext,
                if (badgeCount > 99) 99 else badgeCount ,
            );
        }

    }

    //设置应用角标
    private fun setHonorCount(context: Context, badgeCount: Int) {
        val bundle = Bundle();
        bundle.putString("package", "com.bravotix.benben");
        bundle.putString("class", "com.bravotix.benben.ui.main.MainActivity");
        bundle.putInt("badgenumber", badgeCount);
        // ContentResolver.call invokes the provider's change_badge method with a bundle naming the
        // package, the launcher activity class and the count.
        context.getContentResolver().call(
            Uri.parse("content://com.hihonor.android.launcher.settings/badge/"),
            "change_badge",
            null, bundle
        );
    }

    private fun isHonorDevice(): Boolean {
        return Build.MANUFACTURER.equals("HONOR", ignoreCase = true)
    }

    // SDK_INT --> Magic UI（magicOS）Version
    private fun getMagicOsVersion(): Int {
        if (!isHonorDevice()) {
            return -1;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Build.VERSION.SDK_INT;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            return 31;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            return 26;
        }
        return -1;
    }
}
