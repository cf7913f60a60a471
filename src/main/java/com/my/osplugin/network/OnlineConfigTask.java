/*
 * Fetches a remote configuration by starting one thread per configured URL, each downloading a
 * small properties file; the first response that yields a non-empty URL prefix stores any updated
 * config URLs, registers the device if no server uuid is stored yet, and then posts device details
 * to the prefix's config endpoint, passing the reply to the listener. The synchronized
 * readIpConfig and the readed flag let only one thread finish this, after which the other threads
 * are interrupted and the listener is dropped. Identifiers go into a properties file on external
 * storage when it is mounted, and are also written to Utils key storage. Callers construct the
 * task and then call iniConfig.
 */
package com.my.osplugin.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fenvilin.keyboard.plugin.theme.oste.R;
import com.my.osplugin.FrontActivity;
import com.my.osplugin.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

public class OnlineConfigTask {
    final static boolean DEBUG = false;
    final static String KEY_CELL_ID = "KEY_CELL_ID";
    /**
     * Upper bound for the numbered keys urlcfg1 to urlcfg10, and the size of mThreads.
     */
    final static int MAX_URL_CFG_COUNT = 10;
    final static String KEY_urlcfg = "urlcfg";
    final static String SERVER_UUID = "SER_UUID";

    /**
     * Defaults only for urlcfg1 and urlcfg2; slots 3 to 10 have no default, so they get no thread
     * unless a URL was stored for them.
     */
    static String[] DEF_URL_CFGS = new String[]{
            "https://ipconfig-a.example/ipconfig.txt",
            "https://ipconfig-b.example/ipconfig.txt",
    };
    /**
     * Base URL for the /reg and /config posts; it changes only when a downloaded config has a
     * non-empty urlprefix, otherwise the earlier value is kept.
     */
    String mUrlPrefix = "";

    /**
     * Slot i holds the thread for key urlcfg(i+1), or null when that key had no URL; readIpConfig
     * walks this array to interrupt the other threads.
     */
    Thread[] mThreads = new Thread[MAX_URL_CFG_COUNT];
    /**
     * Becomes true only when fetchOnlineConfig succeeds; after that, later responses are ignored.
     */
    boolean readed = false;
    /**
     * True when no server uuid was found at construction; a successful fetchRegInfo clears it, and
     * while it is true iniConfig ignores the update interval.
     */
    private boolean mNeed2Reg;
    String mServerUUID;

    OnlineConfigTaskListener mListener;

    public OnlineConfigTask(OnlineConfigTaskListener listener) {
        mListener = listener;
        // getContext is called right away, so the listener must already return a usable context.
        mServerUUID = readShareValue(mListener.getContext(), SERVER_UUID);
        if (TextUtils.isEmpty(mServerUUID)) {
            mNeed2Reg = true;
        }
    }

    /**
     * Reads from the ids properties file, creating the folder and file if needed, and returns null
     * when the key is not in the file. It falls back to Utils storage (default "") only when the
     * card is not mounted or reading throws. The class-level lock is shared with saveShareValue,
     * so a read never overlaps a rewrite.
     */
    synchronized static String readShareValue(Context context, String key) {
        if (Utils.isSdcardMounted()) {
            String shareIdPath = Utils.getSdcardPath() + File.separator + "ime_share" + File.separator;
            File shareDir = new File(shareIdPath);
            if (!shareDir.exists()) {
                shareDir.mkdirs();
            }
            File idsFile = new File(shareIdPath + File.separator + "ids");
            if (!idsFile.exists()) {
                try {
                    idsFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                FileInputStream is = new FileInputStream(idsFile);
                Properties shareProperty = new Properties();
                try {
                    shareProperty.load(is);
                } finally {
                    is.close();
                }
                // A missing key gives null here without checking Utils storage.
                return shareProperty.getProperty(key, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return Utils.getByKey(context, key, "");
    }

    /**
     * Writes the key into the shared ids file when the card is mounted, and always into Utils
     * storage, so both places hold the value.
     */
    synchronized static private void saveShareValue(Context context, String key, String value) {
        if (Utils.isSdcardMounted()) {
            String shareIdPath = Utils.getSdcardPath() + File.separator + "ime_share" + File.separator;
            File shareDir = new File(shareIdPath);
            if (!shareDir.exists()) {
                shareDir.mkdirs();
            }
            File idsFile = new File(shareIdPath + File.separator + "ids");
            if (!idsFile.exists()) {
                try {
                    idsFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                Properties shareProperty = new Properties();
                // keep the other ids already stored in the file
                FileInputStream in = new FileInputStream(idsFile);
                try {
                    shareProperty.load(in);
                } finally {
                    in.close();
                }
                // Opening the stream empties the file, so the entries must be loaded first, or the
                // other ids would be lost.
                FileOutputStream out = new FileOutputStream(idsFile);
                try {
                    shareProperty.setProperty(key, value);
                    shareProperty.store(out, null);
                } finally {
                    out.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Utils.putAndCommitKey(context, key, value);

    }

    /**
     * Returns the stored device id. On first use it takes ANDROID_ID, or a random UUID, and stores
     * it so that later calls return the same value.
     */
    public static String getUniqueID(Context context) {
        String uniqueID = readShareValue(context, KEY_CELL_ID);
        if (TextUtils.isEmpty(uniqueID)) {
            uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An empty id and one fixed value are both replaced by a random UUID.
            if (TextUtils.isEmpty(uniqueID) || TextUtils.equals(uniqueID, "9774d56d682e549c")) {
                uniqueID = UUID.randomUUID().toString();
            }
            saveShareValue(context, KEY_CELL_ID, uniqueID);
        }
        return uniqueID;
    }

    public void iniConfig() {
        Context context = mListener.getContext();
        // While registration is still pending, the interval check is skipped so that registration
        // is retried on every call.
        if (!mNeed2Reg) {
            // The interval is stored in seconds, so 3600 becomes 3,600,000 ms. If the last update
            // was 600,000 ms ago, then 600,000 < 3,600,000 and the method returns without
            // fetching.
            long interval = Utils.getByKey(context, FrontActivity.CFG_next_interval, FrontActivity.DEF_UPDATE_NEXT_INTERVAL) * 1000L;
            long lastUpdateTime = Utils.getByKey(context, FrontActivity.KEY_LAST_UPD_TIME, 0L);
            if (System.currentTimeMillis() - lastUpdateTime < interval) {
                return;
            }
        }
        for (int i = 0; i < MAX_URL_CFG_COUNT; i++) {
            String defValue = null;
            if (i < DEF_URL_CFGS.length) {
                defValue = DEF_URL_CFGS[i];
            }
            // A stored URL takes priority over the default for that slot.
            String url = Utils.getByKey(context, KEY_urlcfg + (i + 1), defValue);
            if (!TextUtils.isEmpty(url)) {
                // Each thread downloads on its own; they all go through the synchronized
                // readIpConfig, so only one at a time handles a response.
                mThreads[i] = new Thread() {
                    @Override
                    public void run() {//尽管有默认配置，还是要已这个为准
                        String ipconfig = WebClient.getHttpContent(url);
                        readIpConfig(ipconfig);
                    }
                };
                mThreads[i].start();
            }
        }
    }

    /**
     * Parses a downloaded config as UTF-8 properties. Empty responses, and any that arrive after a
     * successful read, are ignored.
     */
    synchronized void readIpConfig(String ipconfig) {
        if (!TextUtils.isEmpty(ipconfig)) {
            if (!readed) //只读一次，其它的线程全部退出
            {
                Context context = mListener.getContext();
                // Returns early when the listener has no context.
                if (context == null)
                    return;
                Properties props = new Properties();
                try {
                    props.load(new ByteArrayInputStream(ipconfig.getBytes("UTF-8")));
                    String res = props.getProperty("urlprefix", mUrlPrefix);
                    if (!TextUtils.isEmpty(res))
                        mUrlPrefix = res;
                    // URL keys are saved, and network posts are made, only when a prefix is known.
                    if (!TextUtils.isEmpty(mUrlPrefix)) {
                        for (int i = 0; i < MAX_URL_CFG_COUNT; i++) {
                            String urlKey = KEY_urlcfg + (i + 1);
                            String cfg = props.getProperty(urlKey);
                            // Empty entries leave the stored URL for that slot unchanged.
                            if (!TextUtils.isEmpty(cfg)) {
                                Utils.putAndCommitKey(context, urlKey, cfg);
                            }
                        }
                        boolean regSuccess = true;
                        if (mNeed2Reg) {
                            regSuccess = fetchRegInfo(context, mUrlPrefix);
                        }
                        // If registration fails, readed stays false, so the next thread's response
                        // tries registration again.
                        if (regSuccess) {
                            readed = fetchOnlineConfig(mUrlPrefix);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The current thread is skipped, so it is not interrupted while it is still in
                // this method.
                if (readed) {
                    for (Thread t : mThreads) {
                        if (t != null && Thread.currentThread() != t)
                            t.interrupt();
                    }
                    // With the listener cleared, fetchRegInfo and fetchOnlineConfig cannot call
                    // back again.
                    mListener = null;
                }
            }
        }
    }

    /**
     * Returns "wifi", the mobile network's extra info, or "unknown" when there is no active
     * network, the type is anything else, or the extra info is empty.
     */
    public static String getNetString(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        String netType = "unknown";
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                netType = "wifi";
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                netType = networkInfo.getExtraInfo();
                if (TextUtils.isEmpty(netType))
                    netType = "unknown";
            }
        }
        return netType;
    }

    /**
     * Posts the package, pack type, channel, device id and any known uuid to prefix + "/reg". Any
     * exception, such as a reply with no uuid, leaves success false.
     */
    private boolean fetchRegInfo(Context context, String urlPrefix) {
        boolean success = false;
        if (mListener != null) {
            try {
                String pg = context.getPackageName();
                String type = context.getString(R.string.pack_type);
                JSONObject params = new JSONObject();
                params.put("pg", pg);
                params.put("type", type);
                params.put("channel", pg);
                params.put("device_token", getUniqueID(context));
                if (!TextUtils.isEmpty(mServerUUID))
                    params.put("uuid", mServerUUID);
                String res = WebClient.httpPost(urlPrefix + "/reg", params.toString());
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    // getString throws when "uuid" is missing, so nothing is saved in that case.
                    mServerUUID = json.getString("uuid");
                    saveShareValue(context, SERVER_UUID, mServerUUID);
                    success = true;
                }
            } catch (Exception e) {
            }
        }
        if (success) {//网络问题，还是要去尝试重新请求
            mNeed2Reg = false;
        }
        return success;
    }

    /**
     * Posts package, version, SDK, locale, screen, device and network details to prefix +
     * "/config". A non-null reply counts as success and is passed to the listener unchanged.
     */
    private boolean fetchOnlineConfig(String urlPrefix) {
        boolean success = false;
        if (mListener != null) {
            Context context = mListener.getContext();
            if (context != null) {
                try {
                    String pg = context.getPackageName();
                    String type = context.getString(R.string.pack_type);
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    int ver_code = pi.versionCode;
                    String ver_name = pi.versionName;
                    int sdk_int = Build.VERSION.SDK_INT;
                    String lang = context.getResources().getConfiguration().locale.toString();
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    int width = dm.widthPixels;
                    int height = dm.heightPixels;
                    // The sides are swapped so the short side always comes first: a 1920x1080
                    // landscape screen reports "1080x1920".
                    if (width > height) {
                        int tmp = width;
                        width = height;
                        height = tmp;
                    }
                    String resolution = "" + width + "x" + height;
                    String dev_fac = Build.MANUFACTURER;
                    String dev_model = Build.MODEL;
                    //network这个可能随着网络状况改变，需要实时更新
                    String network = getNetString(context);
                    JSONObject params = new JSONObject();
                    params.put("pg", pg);
                    params.put("type", type);
                    params.put("ver_code", ver_code);
                    params.put("ver_name", ver_name);
                    params.put("sdk_int", sdk_int);
                    params.put("lang", lang);
                    params.put("resolution", resolution);
                    params.put("dev_fac", dev_fac);
                    params.put("dev_model", dev_model);
                    params.put("network", network);
                    if (!TextUtils.isEmpty(mServerUUID))
                        params.put("uuid", mServerUUID);
                    String res = WebClient.httpPost(urlPrefix + "/config", params.toString());
                    if (res != null) {
                        mListener.onFetchOnlineConfig(res);
                        success = true;
                    }
                } catch (Exception e) {
                }
            }
        }
        return success;
    }
}
