package com.my.osplugin;

import android.content.Context;
import android.os.Environment;

import com.my.osplugin.network.OnlineConfigTask;

import configserver.OnlineConfigServer;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Points the app's config setting urlcfg1 at the stubs/ config server (urlcfg2 empty), with external
 * storage mounted, and waits for the app's config threads.
 */
final class StubConfig {
	static final Path CONFIG = Paths.get("stubs/server/configserver/config.json");

	static OnlineConfigServer start(Path configFile) throws Exception {
		OnlineConfigServer server = new OnlineConfigServer(0, configFile);
		pointAt(server.ipconfigUrl());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	/** url empty: the app asks no server at all. */
	static void pointAt(String url) {
		Context app = RuntimeEnvironment.getApplication();
		Utils.putAndCommitKey(app, "urlcfg1", url);
		Utils.putAndCommitKey(app, "urlcfg2", "");
	}

	/** Waits until no OnlineConfigTask thread runs, then runs what they posted to the UI thread. */
	static void awaitConfigTask() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && configThreadAlive()) {
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	static boolean configThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getClass().getName().startsWith(OnlineConfigTask.class.getName())) {
				return true;
			}
		}
		return false;
	}
}
