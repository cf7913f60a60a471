/*
 * Tests the front screen's online config flow against a local config server. The first open
 * registers the device and stores the served config, and later opens ask again only after the
 * stored interval. A config that is not JSON stores nothing, and the unique id is kept in a shared
 * file on external storage. getValue falls back to its default. Each test starts its own server,
 * and the After method stops it.
 */
package com.my.osplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.widget.TextView;

import com.fenvilin.keyboard.plugin.theme.oste.R;
import com.my.osplugin.network.OnlineConfigTask;

import configserver.OnlineConfigServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineConfigTest {
	Application app;
	OnlineConfigServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		// Tests that start no server leave the field null.
		if (server != null) {
			server.stop();
		}
	}

	FrontActivity openAndAwaitConfig() throws InterruptedException {
		FrontActivity a = Robolectric.buildActivity(FrontActivity.class).setup().get();
		// Config runs on background threads; waiting and idling the main looper settles prefs and
		// the tip before assertions.
		StubConfig.awaitConfigTask();
		return a;
	}

	static String tip(FrontActivity a) {
		return ((TextView) a.findViewById(R.id.download_textview)).getText().toString();
	}

	static Properties sharedIds() throws Exception {
		Properties ids = new Properties();
		// The ids file sits at ime_share/ids under external storage and is read as Properties
		// key=value lines.
		try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "ime_share/ids"))) {
			ids.load(in);
		}
		return ids;
	}

	@Test
	public void firstOpenRegistersAndAppliesServerConfig() throws Exception {
		server = StubConfig.start(StubConfig.CONFIG);
		FrontActivity a = openAndAwaitConfig();

		// A first open asks in this order: the ipconfig file for the url prefix, then
		// registration, then the config.
		assertEquals(Arrays.asList("/ipconfig.txt", "/reg", "/config"), server.requests);
		JSONObject config = new JSONObject(new String(Files.readAllBytes(StubConfig.CONFIG), "UTF-8"));
		// The uuid issued by /reg must be in both the shared ids file and prefs under SER_UUID.
		String uuid = sharedIds().getProperty("SER_UUID");
		assertTrue(uuid != null && !uuid.isEmpty());
		assertEquals(uuid, Utils.getByKey(app, "SER_UUID", ""));
		assertEquals(config.getInt("next_interval"), Utils.getByKey(app, FrontActivity.CFG_next_interval, 0));
		for (String key : new String[]{"main_name", "main_pack", "main_action"}) {
			assertEquals(config.getString(key), Utils.getByKey(app, key, ""));
		}
		// A positive last update time is what later opens compare against the interval.
		assertTrue(Utils.getByKey(app, FrontActivity.KEY_LAST_UPD_TIME, 0L) > 0);
		assertEquals(a.getString(R.string.downtips, config.getString("main_name")), tip(a));
	}

	@Test
	public void reopenAsksServerOnlyAfterNextInterval() throws Exception {
		server = StubConfig.start(StubConfig.CONFIG);
		openAndAwaitConfig();
		// Clearing the log lets the next opens be checked on their own.
		server.requests.clear();

		openAndAwaitConfig();
		// Reopening at once, within next_interval seconds, asks nothing.
		assertEquals(Arrays.asList(), server.requests);

		int interval = Utils.getByKey(app, FrontActivity.CFG_next_interval, 0);
		// Backdates the last update by the interval plus one second, e.g. an interval of 3600
		// gives now minus 3,601,000 ms, so the next open is due.
		Utils.putAndCommitKey(app, FrontActivity.KEY_LAST_UPD_TIME, System.currentTimeMillis() - interval * 1000L - 1000);
		openAndAwaitConfig();
		// A due reopen fetches the prefix and config but skips /reg, since a uuid is already
		// stored.
		assertEquals(Arrays.asList("/ipconfig.txt", "/config"), server.requests);
	}

	@Test
	public void configThatIsNotJsonStoresNothing() throws Exception {
		Path bad = Files.createTempFile("config", ".txt");
		Files.write(bad, "not json".getBytes("UTF-8"));
		server = StubConfig.start(bad);
		FrontActivity a = openAndAwaitConfig();

		// The config was fetched yet nothing was stored and no update time was set, so the tip
		// keeps the built-in name.
		assertTrue(server.requests.contains("/config"));
		assertNull(Utils.getByKey(app, "main_name", null));
		assertEquals(0L, Utils.getByKey(app, FrontActivity.KEY_LAST_UPD_TIME, 0L));
		assertEquals(a.getString(R.string.downtips, a.getString(R.string.kb_app_name)), tip(a));
	}

	@Test
	public void uniqueIdIsKeptInSharedIdsFile() throws Exception {
		// Mounted storage is set so getUniqueID can write the shared ids file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String id = OnlineConfigTask.getUniqueID(app);
		assertTrue(id != null && !id.isEmpty());
		assertEquals(id, sharedIds().getProperty("KEY_CELL_ID"));
		assertEquals(id, Utils.getByKey(app, "KEY_CELL_ID", ""));

		// With the prefs copy blanked, the same id must still come back, since the shared file
		// still holds it.
		Utils.putAndCommitKey(app, "KEY_CELL_ID", "");
		assertEquals(id, OnlineConfigTask.getUniqueID(app));
	}

	@Test
	public void getValueFallsBackToDefaultForMissingNullOrBadField() throws Exception {
		// One field for each case: a present int, an explicit null, a non-numeric string and a
		// plain string.
		JSONObject json = new JSONObject("{\"n\": 5, \"nul\": null, \"bad\": \"abc\", \"s\": \"x\"}");
		assertEquals(5, FrontActivity.getValue(json, "n", 7));
		assertEquals(7, FrontActivity.getValue(json, "missing", 7));
		assertEquals(7, FrontActivity.getValue(json, "nul", 7));
		// A value that can't be read as the requested type gives the default instead of throwing.
		assertEquals(7, FrontActivity.getValue(json, "bad", 7));
		assertEquals("x", FrontActivity.getValue(json, "s", "d"));
		assertEquals("d", FrontActivity.getValue(json, "missing", "d"));
		assertEquals("d", FrontActivity.getValue(json, "nul", "d"));
	}
}
