/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent, which no registry serves here.
 * It keeps only the members this app calls and sends nothing anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static class UMAnalyticsConfig {
        public UMAnalyticsConfig(Context context, String appkey, String channel) {
        }
    }

    public static void setCheckDevice(boolean check) {
    }

    public static void startWithConfigure(UMAnalyticsConfig config) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
