package siir.es.wifiMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiMessagesTest {

	private ActivityController<wifiMessages> controller;

	/** Builds the real activity, the stand-in Wi-Fi on (reporting 127.0.0.1) or off, and starts it. */
	static ActivityController<wifiMessages> launch(boolean wifiOn) throws Exception {
		ActivityController<wifiMessages> controller = Robolectric.buildActivity(wifiMessages.class);
		WifiManager wifi = (WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(wifiOn);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		return controller.setup();
	}

	private wifiMessages start(boolean wifiOn) throws Exception {
		controller = launch(wifiOn);
		return controller.get();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
	}

	/** GETs a path of the app's server and lets the activity handle what it sent. */
	static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8085" + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
			return body;
		}
	}

	static String send(String text) throws Exception {
		return get("/send/" + URLEncoder.encode(text, "UTF-8"));
	}

	static String emptyText(wifiMessages a) {
		TextView empty = (TextView) a.findViewById(R.id.emptytext);
		return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
	}

	@Test
	public void startServesAndShowsTheAddressWhenEmpty() throws Exception {
		wifiMessages a = start(true);
		assertNotNull(a.findViewById(R.id.header));
		assertNotNull(wifiMessages.font);
		assertEquals(8085, a.getPort());
		assertEquals("wifiMessages", get("/"));
		assertTrue(emptyText(a), emptyText(a).contains("http://127.0.0.1:8085/send/"));
		assertEquals(0, a.getListAdapter().getCount());
	}

	@Test
	public void receivedMessagesAreListedNewestFirstWithTheirIcon() throws Exception {
		wifiMessages a = start(true);
		String[] texts = { "www.example.com", "hello there", "info@example.com", "555 123 456" };
		for (String text : texts)
			assertEquals("OK", send(text));

		assertEquals(null, emptyText(a));
		ListAdapter list = a.getListAdapter();
		assertEquals(4, list.getCount());
		for (int row = 0; row < 4; row++) {
			View v = list.getView(row, null, a.getListView());
			assertEquals(texts[3 - row], ((TextView) v.findViewById(R.id.text)).getText().toString());
			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			assertEquals(wifiMessages.util.getIcon(3 - row), ((BitmapDrawable) icon.getDrawable()).getBitmap());
		}
		try (Cursor c = new EventDataSQLHelper(a).getReadableDatabase()
				.rawQuery("SELECT title, type FROM events ORDER BY _id", null)) {
			for (int i = 0; i < 4; i++) {
				assertTrue(c.moveToNext());
				assertEquals(texts[i], c.getString(0));
				assertEquals(i, c.getInt(1));
			}
		}
	}
}
