/*
 * Runs ScoreSite, an HTTP server in this JVM on a port the system picks, and seeds it with two
 * scores. A record is then sent from the records screen through GameSave.run, and the test checks
 * sendStatus, places and the unsent flags.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Records, sent to the score site's stand-in. */
public class SendTest {
	@Test
	public void sendShowsTheSitesPlacesThenNothingNewThenConnectionLost() throws Exception {
		HttpServer site = ScoreSite.start(0);
		String url = "http://localhost:" + site.getAddress().getPort() + "/hi-gemslord.php";
		HttpURLConnection others = (HttpURLConnection) new URL(url).openConnection();
		others.setDoOutput(true);
		try (OutputStream out = others.getOutputStream()) {
			// The same one line per row, name TAB score, that GameSave.run posts.
			out.write("a\t500\nb\t300\n".getBytes("UTF-8"));
		}
		assertEquals(200, others.getResponseCode());

		// The Scores-URL attribute replaces the manifest's, so the app posts to this server.
		App app = Phone.toMenu(Phone.fresh("Scores-URL: " + url));
		app.save.scores[0] = 400;
		app.save.unsent[0] = true;
		Phone.press(app, '8', '8', '5');
		Phone.until(() -> Phone.shown(app, app.recordScreen));
		Phone.press(app, Phone.RIGHT, Phone.LEFT);
		Phone.until(() -> app.recordScreen.state == 4);
		assertEquals(1, app.save.sendStatus);
		// 400 ranks between 500 and 300, so the site answers place 2.
		assertArrayEquals(new int[] {2}, app.save.places);
		assertFalse(app.save.unsent[0]);

		Phone.press(app, Phone.LEFT, Phone.RIGHT, Phone.LEFT);
		assertEquals(4, app.recordScreen.state);
		// Nothing is flagged now, so status 3, and the screen reaches state 4 at once.
		assertEquals(3, app.save.sendStatus);

		site.stop(0);
		app.save.unsent[1] = true;
		Phone.press(app, Phone.LEFT, Phone.RIGHT, Phone.LEFT);
		Phone.until(() -> app.recordScreen.state == 4);
		assertEquals(2, app.save.sendStatus);
		// With the server stopped the send fails, status 2, and the flag stays for a later try.
		assertTrue(app.save.unsent[1]);
	}
}
