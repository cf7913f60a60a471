/*
 * Supplies the Context and receives the raw config response.
 */
package com.my.osplugin.network;

import android.content.Context;

public interface OnlineConfigTaskListener {
    public void onFetchOnlineConfig(String res);

    public Context getContext();
}
