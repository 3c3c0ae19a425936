/*
 * Keeps the real activity running under Robolectric and polls it every 200 ms. Each poll idles the
 * main looper so that requests are handled. It prints either the empty-list text or one line per
 * message, but only when that differs from the last print.
 */
package siir.es.wifiMessages;

import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the real wifiMessages activity under Robolectric, its host here, with the
 * stand-in Wi-Fi reporting 127.0.0.1, serves http://127.0.0.1:8085/send/<text> and prints what the screen
 * shows each time it changes, until stopped (Ctrl-C). Left out of the test run; `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		wifiMessages app = WifiMessagesTest.launch(true).get();
		String shown = null;
		while (true) {
			WifiMessagesTest.idle();
			String screen = WifiMessagesTest.emptyText(app);
			if (screen == null) {
				ListAdapter list = app.getListAdapter();
				screen = "";
				for (int row = 0; row < list.getCount(); row++)
					screen += "* " + ((TextView) list.getView(row, null, app.getListView()).findViewById(R.id.text)).getText() + "\n";
			}
			if (!screen.equals(shown))
				System.out.println("--- wifiMessages ---\n" + (shown = screen));
			Thread.sleep(200);
		}
	}
}
