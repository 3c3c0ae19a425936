/*
 * Drives the real wifiMessages activity under Robolectric from outside. launch sets the Wi-Fi
 * state and starts the activity, and each test then sends HTTP requests to port 8085. It idles the
 * main looper so that the activity handles them before assertions read its list, database,
 * notifications, dialogs, toasts and started intents. tearDown destroys the last started activity
 * and then requires port 8085 to be free, so a test that leaves the server listening fails there.
 * Start reuses launch, idle and emptyText.
 */
package siir.es.wifiMessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiMessagesTest {

	private static final String URL_TEXT = "www.example.com", MAIL = "info@example.com", PHONE = "555 123 456", TEXT = "hello there";

	/**
	 * Set by start, so tearDown destroys only the activity of the latest start; in
	 * exitAndQuitEndTheApp that is the second one.
	 */
	private ActivityController<wifiMessages> controller;

	/** Builds the real activity, the stand-in Wi-Fi on (reporting 127.0.0.1) or off, and starts it. */
	static ActivityController<wifiMessages> launch(boolean wifiOn) throws Exception {
		ActivityController<wifiMessages> controller = Robolectric.buildActivity(wifiMessages.class);
		// The Wi-Fi state and connection info are set on the built activity's service before
		// setup, so they are in place when the activity first runs.
		WifiManager wifi = (WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(wifiOn);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The loopback address set here is what the empty-list text and the About dialog show,
		// followed by port 8085.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		return controller.setup();
	}

	private wifiMessages start(boolean wifiOn) throws Exception {
		controller = launch(wifiOn);
		return controller.get();
	}

	@After
	public void tearDown() throws Exception {
		// Null when a test never called start.
		if (controller != null)
			controller.destroy();
		assertServerClosed();
	}

	/** Nothing listens on 8085 within a second: the JVM closes a server socket once its accept thread wakes. */
	private static void assertServerClosed() throws Exception {
		// Gives the server up to 20 tries 50 ms apart, about one second. A refused connection
		// passes. A reset connection, or one that is still accepted, waits and tries again.
		for (int tries = 0; tries < 20; tries++) {
			try (Socket s = new Socket("127.0.0.1", 8085)) {
			} catch (ConnectException e) {
				return;
			} catch (SocketException e) {
				// reset while it closes
			}
			Thread.sleep(50);
		}
		fail("the server socket is still open");
	}

	static void idle() {
		// Runs everything queued on the main looper, so work posted by a request, click or menu
		// action is done before the caller reads any result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** GETs a path of the app's server, checks the answer's Content-type and lets the activity handle the request. */
	static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8085" + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			// Reading the whole body blocks until the server has answered; only then is idling
			// meaningful.
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertEquals("text/html", c.getContentType());
			idle();
			Thread.sleep(5); // messages apart in time, so that newest first is well defined
			return body;
		}
	}

	static String send(String text) throws Exception {
		// URL-encodes the text so it fits in the path: "hello there" goes out as "hello+there" and
		// the '@' of a mail as %40. The tests expect the stored title to be the original text.
		return get("/send/" + URLEncoder.encode(text, "UTF-8"));
	}

	/** Sends the four kinds in the order of their type (0 to 3): the list then shows phone, mail, text, URL. */
	private static final String[] KINDS = { URL_TEXT, TEXT, MAIL, PHONE };

	/**
	 * Each send must answer OK, which only message requests do; other paths answer the app name.
	 */
	private static void sendAllKinds() throws Exception {
		for (String text : KINDS)
			assertEquals("OK", send(text));
	}

	static String emptyText(wifiMessages a) {
		TextView empty = (TextView) a.findViewById(R.id.emptytext);
		// The empty-list view is visible only while there are no rows. Null therefore means the
		// list shows messages, and callers test for it that way.
		return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
	}

	private static long stored(wifiMessages a) {
		// Counts the rows through a new helper on the same file, independently of the adapter's
		// cursor.
		return DatabaseUtils.queryNumEntries(new EventDataSQLHelper(a).getReadableDatabase(), "events");
	}

	/**
	 * Picks the item whose shown title equals the string resource and runs it. A title that
	 * matches nothing does nothing, so each test checks an effect afterwards.
	 */
	private static void menu(wifiMessages a, int title) {
		a.openOptionsMenu();
		idle();
		Menu menu = shadowOf(a).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(a.getString(title)))
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
		idle();
	}

	private static void contextMenu(wifiMessages a, int row, int title) {
		// Idles first so that the list has laid out its child views, because getChildAt counts
		// visible children only; with these few rows the child index equals the position.
		idle();
		assertTrue(a.getListView().getChildAt(row).performLongClick());
		// The long click shows the context menu as an alert dialog whose adapter holds the
		// MenuItems, so the item is matched by title there.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < shadowOf(dialog).getAdapter().getCount(); i++)
			if (((MenuItem) shadowOf(dialog).getAdapter().getItem(i)).getTitle().equals(a.getString(title)))
				shadowOf(dialog).clickOnItem(i);
		idle();
	}

	private static AlertDialog dialog(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// A prefix match, because some messages carry more after the resource text; the About
		// message, for instance, ends with the address and port.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(message));
		return dialog;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static Intent started(wifiMessages a) {
		// Each call hands out the next started intent once and returns null when there is none.
		// The preferences test relies on that null.
		return shadowOf(a).getNextStartedActivity();
	}

	private static Notification notification(wifiMessages a) {
		// Every message uses notification id 1, so this is always the latest one, or null once it
		// has been cancelled.
		return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/** What tapping the notification starts. */
	private static Intent tapped(wifiMessages a) {
		return shadowOf(notification(a).contentIntent).getSavedIntent();
	}

	private static String clipboard(wifiMessages a) {
		return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	@Test
	public void startServesAndShowsTheAddressWhenEmpty() throws Exception {
		// With Wi-Fi on, the server answers at once and the empty list shows the send address, so
		// a user sees where to post messages.
		wifiMessages a = start(true);
		assertNotNull(a.findViewById(R.id.header));
		assertNotNull(wifiMessages.font);
		assertEquals(8085, a.getPort());
		assertEquals("wifiMessages", get("/"));
		assertTrue(emptyText(a), emptyText(a).contains("http://127.0.0.1:8085/send/"));
		assertEquals(0, a.getListAdapter().getCount());
	}

	@Test
	public void withoutWifiContinueStartsWithoutAddress() throws Exception {
		// With Wi-Fi off, a dialog asks first. Its positive button goes on serving, and the empty
		// text shows the no-address message instead.
		wifiMessages a = start(false);
		click(dialog(a.getString(R.string.message_nowifi)), DialogInterface.BUTTON_POSITIVE);
		assertEquals("wifiMessages", get("/"));
		assertTrue(emptyText(a).contains(a.getString(R.string.message_noip)));
	}

	@Test
	public void receivedMessagesAreListedNewestFirstWithTheirIcon() throws Exception {
		wifiMessages a = start(true);
		// The four kinds are sent with types 0 to 3, so row r holds KINDS[3 - r]. Row 0 is PHONE
		// with the icon for type 3, and row 3 is URL_TEXT with the icon for type 0.
		sendAllKinds();

		assertNull(emptyText(a));
		ListAdapter list = a.getListAdapter();
		assertEquals(4, list.getCount());
		for (int row = 0; row < 4; row++) {
			View v = list.getView(row, null, a.getListView());
			assertEquals(KINDS[3 - row], ((TextView) v.findViewById(R.id.text)).getText().toString());
			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			assertEquals(wifiMessages.util.getIcon(3 - row), ((BitmapDrawable) icon.getDrawable()).getBitmap());
		}
		// The table itself keeps arrival order by _id: row i stores KINDS[i] with type i.
		try (Cursor c = new EventDataSQLHelper(a).getReadableDatabase()
				.rawQuery("SELECT title, type FROM events ORDER BY _id", null)) {
			for (int i = 0; i < 4; i++) {
				assertTrue(c.moveToNext());
				assertEquals(KINDS[i], c.getString(0));
				assertEquals(i, c.getInt(1));
			}
		}
	}

	@Test
	public void otherRequestsAnswerTheNameAndStoreNothing() throws Exception {
		wifiMessages a = start(true);
		// An empty /send/ counts as another request, so nothing is stored and the empty text
		// stays.
		for (String path : new String[] { "/", "/favicon.ico", "/send/" })
			assertEquals("wifiMessages", get(path));
		assertEquals(0, stored(a));
		assertNotNull(emptyText(a));
	}

	@Test
	public void notificationTapActsByKindWithoutAlertsByDefault() throws Exception {
		wifiMessages a = start(true);

		send(URL_TEXT);
		Intent tap = tapped(a);
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://" + URL_TEXT, tap.getDataString());
		assertEquals(0, notification(a).defaults);

		send(MAIL);
		tap = tapped(a);
		assertEquals(Intent.ACTION_SEND, tap.getAction());
		assertArrayEquals(new String[] { MAIL }, tap.getStringArrayExtra(Intent.EXTRA_EMAIL));
		send("other@example.com"); // the next mail's tap writes to its own address
		assertArrayEquals(new String[] { "other@example.com" }, tapped(a).getStringArrayExtra(Intent.EXTRA_EMAIL));

		send(PHONE);
		tap = tapped(a);
		assertEquals(Intent.ACTION_CALL, tap.getAction());
		assertEquals("tel:" + PHONE, tap.getDataString());

		send(TEXT);
		tap = tapped(a);
		assertEquals(wifiMessages.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void tapOpensMailsCallsOrCopiesByKind() throws Exception {
		// After sendAllKinds the positions are 0 phone, 1 mail, 2 text and 3 URL. A URL opens the
		// browser with a toast, and a mail goes through a chooser. A phone number calls straight
		// away because the confirm preference is off, and plain text is copied with a toast.
		wifiMessages a = start(true);
		sendAllKinds();
		ListView list = a.getListView();

		shadowOf(list).performItemClick(3);
		assertEquals("http://" + URL_TEXT, started(a).getDataString());
		assertEquals(a.getString(R.string.message_browser), ShadowToast.getTextOfLatestToast());

		shadowOf(list).performItemClick(1);
		Intent chooser = started(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { MAIL }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		shadowOf(list).performItemClick(0);
		Intent call = started(a);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + PHONE, call.getDataString());

		shadowOf(list).performItemClick(2);
		assertEquals(TEXT, clipboard(a));
		assertEquals(a.getString(R.string.message_copy), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuOpensCopiesTextsAndDeletes() throws Exception {
		// With two messages, row 0 is TEXT and row 1 is URL_TEXT. The first delete must update
		// both the list and the table while the list stays shown. The second empties both and
		// brings back the empty text.
		wifiMessages a = start(true);
		send(URL_TEXT);
		send(TEXT);

		contextMenu(a, 1, R.string.menu_browser);
		assertEquals("http://" + URL_TEXT, started(a).getDataString());
		contextMenu(a, 0, R.string.menu_copy);
		assertEquals(TEXT, clipboard(a));
		contextMenu(a, 0, R.string.menu_send);
		Intent sms = started(a);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(TEXT, sms.getStringExtra("sms_body"));

		contextMenu(a, 0, R.string.menu_delete);
		assertEquals(1, a.getListAdapter().getCount());
		assertEquals(1, stored(a));
		assertNull(emptyText(a));
		contextMenu(a, 0, R.string.menu_delete);
		assertEquals(0, stored(a));
		assertNotNull(emptyText(a));
	}

	@Test
	public void deleteAllAsksFirst() throws Exception {
		wifiMessages a = start(true);
		sendAllKinds();

		// The negative answer must keep all four messages; only the positive one clears the list
		// and the table.
		menu(a, R.string.menu_delete_all);
		click(dialog(a.getString(R.string.message_really_delete)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(4, a.getListAdapter().getCount());

		menu(a, R.string.menu_delete_all);
		click(dialog(a.getString(R.string.message_really_delete)), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, a.getListAdapter().getCount());
		assertEquals(0, stored(a));
		assertNotNull(emptyText(a));
	}

	@Test
	public void aboutShowsTheAddressAndOpensThePage() throws Exception {
		wifiMessages a = start(true);
		// The positive button only closes the dialog; the negative one opens the app's page.
		menu(a, R.string.menu_about);
		AlertDialog about = dialog(a.getString(R.string.message_about));
		assertTrue(shadowOf(about).getMessage().toString().endsWith("127.0.0.1:8085"));
		click(about, DialogInterface.BUTTON_POSITIVE);
		assertFalse(about.isShowing());

		menu(a, R.string.menu_about);
		click(dialog(a.getString(R.string.message_about)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("http://apps.example/wifimessages", started(a).getDataString());
	}

	@Test
	public void preferencesStoreWhatNotificationsAndCallsRead() throws Exception {
		wifiMessages a = start(true);
		menu(a, R.string.menu_prefs);
		Intent prefsIntent = started(a);
		assertEquals(ManagePreferences.class.getName(), prefsIntent.getComponent().getClassName());

		ManagePreferences prefs = Robolectric.buildActivity(ManagePreferences.class, prefsIntent).setup().get();
		idle();
		// Each checkbox starts off. Clicking it at its position in the preference list stores true
		// under its key, and the activity reads that when the next message arrives.
		for (int key : new int[] { R.string.pref_vibrate_key, R.string.pref_sound_key, R.string.pref_call_key }) {
			CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference(a.getString(key));
			assertFalse(box.isChecked());
			shadowOf(prefs.getListView()).performItemClick(box.getOrder());
			assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(a.getString(key), false));
		}

		// With vibrate and sound on, the next notification carries both defaults.
		send(PHONE);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification(a).defaults);

		// With the call preference on, tapping the phone row starts nothing until the confirmation
		// dialog's positive button.
		shadowOf(a.getListView()).performItemClick(0);
		assertNull(started(a));
		click(dialog(a.getString(R.string.message_call)), DialogInterface.BUTTON_POSITIVE);
		assertEquals("tel:" + PHONE, started(a).getDataString());
	}

	@Test
	public void restartServesAgainOrSaysItFailed() throws Exception {
		wifiMessages a;
		// The test holds port 8085 first, so the activity's server cannot bind and restart reports
		// failure. Once the socket closes, restart succeeds.
		try (ServerSocket taken = new ServerSocket(8085)) {
			a = start(true);
			menu(a, R.string.menu_restart);
			assertEquals(a.getString(R.string.message_restart_ko), ShadowToast.getTextOfLatestToast());
		}
		// Two rounds show that restarting an already running server also ends with a working
		// server that accepts messages.
		for (int i = 0; i < 2; i++) {
			menu(a, R.string.menu_restart);
			assertTrue(ShadowToast.showedToast(a.getString(R.string.message_restart)));
			assertEquals(a.getString(R.string.message_restart_ok), ShadowToast.getTextOfLatestToast());
			assertEquals("OK", send(TEXT));
		}
	}

	/** Turns System.exit into an exception, so that a test sees the status and goes on. */
	private static class NoExit extends SecurityManager {
		Integer status;

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("exit " + status);
		}
	}

	private static Integer exitStatus(Runnable run) {
		NoExit noExit = new NoExit();
		System.setSecurityManager(noExit);
		try {
			run.run();
		} catch (RuntimeException e) {
			// the exit, thrown through the app
		} finally {
			// Always restored, so later tests and the runner can exit normally.
			System.setSecurityManager(null);
		}
		return noExit.status;
	}

	@Test
	public void exitAndQuitEndTheApp() throws Exception {
		// Exit ends with status 0, cancels the notification, finishes the activity and closes the
		// server.
		wifiMessages a = start(true);
		send(TEXT);
		assertEquals(Integer.valueOf(0), exitStatus(() -> menu(a, R.string.menu_exit)));
		assertNull(notification(a));
		assertTrue(a.isFinishing());
		assertServerClosed();

		// The quit answer of the no-Wi-Fi dialog also exits with status 0.
		wifiMessages quitting = start(false);
		AlertDialog noWifi = dialog(quitting.getString(R.string.message_nowifi));
		assertEquals(Integer.valueOf(0), exitStatus(() -> click(noWifi, DialogInterface.BUTTON_NEGATIVE)));
		assertTrue(quitting.isFinishing());
	}

	@Test
	public void resumeClearsNotificationsAndMessagesStay() throws Exception {
		wifiMessages a = start(true);
		send(TEXT);
		assertNotNull(notification(a));
		// Pausing and resuming cancels the notification.
		controller.pause().resume();
		assertNull(notification(a));

		// A new activity still lists the message, because messages live in the database rather
		// than in the activity.
		controller.destroy();
		a = start(true);
		assertEquals(1, a.getListAdapter().getCount());
		assertNull(emptyText(a));
	}
}
