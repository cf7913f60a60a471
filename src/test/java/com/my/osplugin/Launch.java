/*
 * Runs the front screen under Robolectric against the local config server, waits for the config
 * threads, prints the paths the server was asked for with the tip and button text, and draws the
 * window into target/front.png. Native graphics mode lets drawing produce real pixels.
 */
package com.my.osplugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.fenvilin.keyboard.plugin.theme.oste.R;

import configserver.OnlineConfigServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: FrontActivity in its host, Robolectric, with its online config served by the stubs/
 * server. Prints the screen's texts and writes the screen to target/front.png.
 * Run: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		OnlineConfigServer server = StubConfig.start(StubConfig.CONFIG);
		try {
			FrontActivity activity = Robolectric.buildActivity(FrontActivity.class).setup().get();
			// Config is fetched on background threads; waiting here and running what they posted
			// makes the printed texts show the server's config.
			StubConfig.awaitConfigTask();

			TextView tip = activity.findViewById(R.id.download_textview);
			TextView button = activity.findViewById(R.id.app_btn);
			System.out.println("Config server asked: " + server.requests);
			System.out.println("Tip: " + (tip.getVisibility() == View.VISIBLE ? tip.getText() : "(hidden)"));
			System.out.println("Button: " + button.getText());

			View decor = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, and drawing the decor covers every
			// view of the window.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/front.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen written to target/front.png");
		} finally {
			// Stops the server even when drawing or writing fails, so its port is released.
			server.stop();
		}
	}
}
