package com.obnevo.scanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.angle.AngleSurfaceView;
import com.obnevo.R;
import com.obnevo.scanwords.billing.BillingHelper;
import com.obnevo.scanwords.server.GameServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The online jobs, through Game against the game-server stand-in (stubs/server). */
public class OnlineJobsTest extends GameTestBase {
	/**
	 * Makes startGame store USE_INTERNET as true.
	 */
	@Override
	protected boolean online() {
		return true;
	}

	/**
	 * Called by startGame before Game is built, so these resets come before the new catalog starts
	 * its threads.
	 */
	@Override
	protected String serverURL() {
		try {
			// statics live on between tests in one JVM: end the last game's catalog threads; a fresh start
			// syncs at once and lists the grids anew
			if (Game.mScanUI != null)
				Game.mScanUI.mBrowser.onDie();
			syncAgain();
			JustScanwords.mAvailableScans = null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return startServer();
	}

	/** The catalog's next sync thread asks the server at once. */
	static void syncAgain() throws ReflectiveOperationException {
		// Reflection into the catalog's private static lastUpdate; 0 makes the next sync run at
		// once.
		Field f = Catalog.class.getDeclaredField("lastUpdate");
		f.setAccessible(true);
		f.setLong(null, 0);
	}

	@After
	public void endCatalogThreads() {
		Game.mScanUI.mBrowser.onDie(); // ends the catalog's sync and download threads
	}

	@Test
	public void catalogSyncMakesFoldersAndGhostGrids() {
		Catalog c = openCatalog();
		// The sync names folder 20 and stores grid 301 as a ghost grid that is open to download,
		// and grid 312 as blocked.
		assertEquals("Выпуск 20 (Новинки)", Game.mDB.getFolder(20).name);
		assertTrue(Game.mDB.getScanWord(301).isFake());
		assertFalse(Game.mDB.getScanWord(301).isBlocked());
		assertTrue(Game.mDB.getScanWord(312).isBlocked());
		assertNotNull(folder(c, 20));
	}

	@Test
	public void downloadGhostGridAndOpenIt() throws Exception {
		Catalog c = openCatalog();
		showFolder(c, 20);
		// Taps the folder card at the screen's centre, 270 scaled units below the catalog's
		// offset.
		tap(AngleSurfaceView.roWidth / 2, c.getDY() + 270 * AngleSurfaceView.rScale); // open the card
		until("detail view", () -> c.DETAIL_VIEW);
		tapGrid(c, 0);
		until("grid 301 open", () -> Game.mScanUI.mField.getParent() != null && Game.mScanUI.mField.getScanId() == 301);
		assertFalse(Game.mScanUI.mField.getScan().isFake());
		// The downloaded grid holds two records and was asked for with the dm request.
		assertEquals(2, Game.mScanUI.mField.getScan().mScanData.length);
		assertTrue(server.requests.contains("b=dm&id=301&fid=20"));
		// The folder's points are 0 before solving and become 100 only after the publish, a
		// restart and a fresh sync.
		assertEquals(0, Game.mDB.getFolder(20).points);
		solve();
		answer(true); // publish: the server counts this grid's points in folder 20
		restart();
		syncAgain();
		openCatalog();
		until("folder points", () -> Game.mDB.getFolder(20).points == 100);
	}

	@Test
	public void getAllDownloadsTheFolder() {
		openCatalog();
		key(KeyEvent.KEYCODE_BACK); // left and opened again at once: the catalog's threads go on
		Catalog c = openCatalog();
		showFolder(c, 20);
		// Button 4 downloads every grid of the folder; the test waits for grid 302 to stop being a
		// ghost.
		tap(button(c, 4));
		until("folder downloaded", () -> c.DETAIL_VIEW && !Game.mDB.getScanWord(302).isFake());
		assertFalse(Game.mDB.getScanWord(301).isFake());
		for (Catalog.DGrid g : c.mGrids)
			assertFalse(g.g.isFake());
	}

	@Test
	public void buyAsksServerAndStoreAndDownloadsOnlyWhenPaid() {
		Catalog c = openCatalog();
		showFolder(c, 21);
		// Button 5 asks the server (cb) and the store, but while unpaid no dmb download is
		// requested and grid 312 stays blocked.
		tap(button(c, 5));
		frames(20);
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("b=cb&")));
		assertFalse(BillingHelper.latestPurchase.isPurchased());
		assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("b=dmb&")));
		assertTrue(Game.mDB.getScanWord(312).isBlocked());

		BillingHelper.storeAnswer("pack_21", true); // a test's own call marks it paid
		// Once paid, the folder's icon reads "pack_21|ok", the grids are fetched with dmba and the
		// "pp" parameter decrypts to "yes".
		until("bought folder stored", () -> "pack_21|ok".equals(Game.mDB.getFolder(21).icon));
		assertFalse(Game.mDB.getScanWord(312).isFake());
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("b=dmba&")));
		assertEquals("yes", DBUtil.decrypt(Game.mDB.getParameter("pp"), DBUtil.androidKey()));
	}

	@Test
	public void smsKeyIsRefused() {
		Catalog c = openCatalog();
		showFolder(c, 21);
		// Opens the SMS dialog directly through item 6; tapping its centre opens the key input.
		c.itemPressed(6, null);
		frames(5);
		SMSDialog d = find(SMSDialog.class);
		assertNotNull(d);
		tap(d.x + d.getWidth() / 2, d.y + d.getHeight() / 2);
		enter("123456");
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("b=sms&")));
		// A wrong key is sent with an sms request, answered with the error, and the folder stays
		// locked.
		assertTrue(shown(R.string.err_sms_wrong_key));
		assertTrue(Game.mDB.getScanWord(312).isBlocked());
	}

	@Test
	public void playerNameIsCheckedRegisteredAndStatisticsShown() {
		SplashScreen s = find(SplashScreen.class);
		// The rating button appears only after a background step, so the test waits for it.
		until("rating button", () -> button(s, 6) != null);
		tap(button(s, 6));
		// A two-letter name is refused first, then a name the server already knows, before
		// "Тестер" is accepted and stored.
		enter("Ал");
		assertTrue(shown(R.string.name_too_short));
		answer(true);
		tap(button(s, 6));
		enter("алиса");
		assertTrue(shown(R.string.name_used));
		answer(true);
		tap(button(s, 6));
		enter("Тестер");
		assertEquals("Тестер", Game.mDB.getParameter("username"));
		StatDialog d = find(StatDialog.class);
		String names = "";
		for (com.angle.AngleString n : d.aResName)
			names += n.mString + ";";
		// The statistics list starts with the server's first two players and includes the new
		// name.
		assertTrue(names, names.startsWith("Алиса;Вера;") && names.contains(";Тестер;"));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("b=stt&")));
		tap(button(d, 1)); // OK
		assertNull(find(StatDialog.class));
		assertNotNull(button(s, 6));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void messagesAreStoredShownAndRead() throws Exception {
		SplashScreen s = find(SplashScreen.class);
		until("message button", () -> button(s, 5) != null);
		// Two unread messages; each one read lowers the count, and the message button goes once
		// none is left.
		assertEquals(2, Game.mDB.getUnreadMessages().size());
		tap(button(s, 5));
		assertTrue(screen().contains("Добро пожаловать в сканворды!"));
		answer(true);
		assertEquals(1, Game.mDB.getUnreadMessages().size());
		tap(button(s, 5));
		assertTrue(screen().contains("В каталоге новые выпуски."));
		answer(true);
		assertEquals(0, Game.mDB.getUnreadMessages().size());
		assertNull(button(s, 5));

		// a message without its type part: the poller still waits before it asks again
		Field f = GameServer.class.getDeclaredField("messages");
		f.setAccessible(true);
		long asked;
		// Counting under the server's lock means the poller cannot record a new request before the
		// count is taken.
		synchronized (server) {
			((List<String[]>) f.get(server)).add(new String[] { "3", "", "Без типа" });
			asked = polls();
		}
		// Interrupting wakes the poller so it asks at once instead of after its wait.
		s.mMessageThread.interrupt();
		until("asked again", () -> polls() > asked);
		Thread.sleep(500);
		// Exactly one more poll in the next 500 ms: the untyped message does not make the poller
		// ask again straight away.
		assertEquals(asked + 1, polls());
	}

	@Test
	public void finishOnlinePublishesAndShowsRankThenNextGrid() {
		int id = gridOfType(0);
		open(id);
		solve();
		String done = dialog();
		assertTrue(done.contains(Game.r.getString(R.string.finish_publish)));
		answer(true);
		String sent = server.requests.stream().filter(q -> q.startsWith("r=f&")).findFirst().get();
		// Decrypts the k value of the first r=f request, laid out as device;time;grid;, and takes
		// field 1: "d;5230;301;" gives 5230.
		long time = Long.parseLong(DBUtil.decrypt(sent.replaceAll("^r=f&k=([^&]*).*", "$1")).split(";")[1]);
		assertTrue(time > 0 && done.contains(DBUtil.getTimeString(time)));
		RankDialog r = find(RankDialog.class);
		// the first result on a grid nobody else solved: rate 1, 100 points, 1st place; 3rd of all players
		assertEquals(100, r.points);
		assertEquals(1, r.rating);
		assertEquals(3, r.total_rank);
		assertEquals(1f, Game.mDB.getScanWord(id).rate, 0);
		// Button 0 of the rank dialog opens the next grid in list order.
		tap(button(r, 0));
		until("next grid", () -> Game.mScanUI.mField.getScanId() == nextId(id));
	}

	@Test
	public void finishOfflinePostponesAndTheNextStartSendsIt() {
		// Offline, so the finish is put off; after a restart online it is sent and the grid's rate
		// is stored.
		settings().edit().putBoolean("USE_INTERNET", false).commit();
		controller.pause().resume();
		int id = gridOfType(0);
		open(id);
		solve();
		assertTrue(dialog().contains(Game.r.getString(R.string.finish_for)));
		answer(true);
		settings().edit().putBoolean("USE_INTERNET", true).commit();
		restart();
		until("rate stored", () -> Game.mDB.getScanWord(id).rate == 1f);
		// A second restart shows the stored place on the splash as 3.
		restart();
		SplashScreen s = find(SplashScreen.class);
		until("place shown", () -> s.aRankPlace != null);
		assertEquals(String.format(Game.r.getString(R.string.at_place), "3"), s.aRankPlace.mString.toString());
	}

	@Test
	public void finishWhileTheServerIsDownPostponesTheResult() {
		int id = gridOfType(0);
		open(id);
		// The server stops before the last letter, so the publish gets no answer and the result
		// lands in the postpone table.
		server.stop();
		solve();
		answer(true); // publish: no answer
		assertNull(find(RankDialog.class));
		android.database.Cursor c = Game.mDB.myDB.rawQuery("select blobresult from postpone", null);
		assertTrue(c.moveToFirst());
		assertTrue(DBUtil.decrypt(c.getString(0)).matches(Game.DeviceID() + ";\\d+;" + id + ";")); // device;time;grid;
		c.close();
	}

	@Test
	public void finishWithTooShortAReplyShowsNoRank() throws Exception {
		open(gridOfType(0));
		solve();
		// A second server that answers with just the eight bytes "1.00,100"; mDownloadURL is
		// pointed at it before publishing.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 8);
			ex.getResponseBody().write("1.00,100".getBytes());
			ex.close();
		});
		other.start();
		DBUtil.mDownloadURL = "http://127.0.0.1:" + other.getAddress().getPort() + "/scanwords.aspx?";
		answer(true); // publish: the reply lacks place and ranks
		other.stop(0);
		// Without place and ranks no rank dialog is shown and the grid stays open.
		assertNull(find(RankDialog.class));
		assertNotNull(find(ScanWordObject.class));
	}

	@Test
	public void finishRatedGridCongratulatesAndGoesNext() {
		int id = gridOfType(0);
		open(id);
		solve();
		answer(true); // publish
		tap(button(find(RankDialog.class), 1)); // close
		Game.mScanUI.itemPressed(-1, null); // erase, leave and open it again
		frames(5);
		// Yes to erasing the grid; solving it again then offers the finish_for_next text.
		answer(true);
		key(KeyEvent.KEYCODE_BACK);
		open(id);
		solve();
		assertTrue(dialog().contains(Game.r.getString(R.string.finish_for_next)));
		answer(true);
		until("next grid", () -> Game.mScanUI.mField.getScanId() == nextId(id));
	}

	@Test
	public void internetIconShowsWhileARequestRunsAndTellsTraffic() throws Exception {
		SplashScreen s = find(SplashScreen.class);
		until("first poll done", () -> button(s, 5) != null);
		Field f = JustScanwords.class.getDeclaredField("sWeb");
		f.setAccessible(true);
		SButton web = (SButton) f.get(Game.mScanUI);
		synchronized (server) { // holds the server's answer while the poller waits for it
			s.mMessageThread.interrupt();
			until("icon shown", () -> web.getParent() != null);
			tap(web);
		}
		// Once the lock is released the poller gets its answer and the icon goes; the earlier tap
		// showed the connection note with the traffic.
		until("icon hidden", () -> web.getParent() == null);
		assertTrue(shown(R.string.info_inet_connect));
		assertTrue(screen().contains(DBUtil.traffic()));
	}

	// --- helpers

	/** Closes the game and starts it again on the same data. */
	void restart() {
		// Takes the whole lifecycle down and builds a new Game; the database in the app's files
		// directory carries over.
		controller.pause().stop().destroy();
		controller = org.robolectric.Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		frames(10);
	}

	void until(String what, BooleanSupplier done) {
		// Up to 300 rounds of a frame and a 20 ms sleep, then the condition is asserted with its
		// name as the message.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			frames(1);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** How often the splash screen's poller asked for messages. */
	long polls() {
		synchronized (server) {
			return server.requests.stream().filter(r -> r.startsWith("b=mms&")).count();
		}
	}

	boolean shown(int string) {
		return screen().contains(Game.r.getString(string));
	}

	/** Types a line into the open input dialog and presses its OK. */
	void enter(String text) {
		frames(2);
		// The latest native dialog is the one from showInputDialog, whose view is the EditText.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(10);
	}

	Catalog openCatalog() {
		tap(button(find(SplashScreen.class), 3));
		frames(5);
		Catalog c = find(Catalog.class);
		// Counts as synced once folder 21 is listed and grid 312 is stored.
		until("catalog synced", () -> folder(c, 21) != null && Game.mDB.getScanWord(312) != null);
		return c;
	}

	Catalog.DFolder folder(Catalog c, int id) {
		// Holds m_sync because the catalog's threads change mFolders.
		synchronized (c.m_sync) {
			for (Catalog.DFolder f : c.mFolders)
				if (f.f.id == id)
					return f;
		}
		return null;
	}

	/** Steps the catalog to the folder with the arrow buttons. */
	void showFolder(Catalog c, int id) {
		for (int i = 0; i < 5 && c.mCurrentFolder.f.id != id; i++) {
			// Button 0 steps left when the target lies before the current folder, button 1 steps
			// right; at most five steps are taken.
			int b = c.mFolders.indexOf(folder(c, id)) < c.mFolders.indexOf(c.mCurrentFolder) ? 0 : 1;
			until("arrow", () -> button(c, b) != null);
			tap(button(c, b));
			frames(30);
		}
		assertEquals(id, c.mCurrentFolder.f.id);
		frames(20);
	}

	/** Taps the i-th grid of the open folder's detail view (first page). */
	void tapGrid(Catalog c, int i) {
		float s = AngleSurfaceView.rScale;
		// Landscape lays out 5 columns by 3 rows, portrait 3 by 5; in portrait grid 4 is column 1
		// of row 1.
		int cells = AngleSurfaceView.roWidth > AngleSurfaceView.roHeight ? 5 : 3, rows = cells == 5 ? 3 : 5;
		float w = (AngleSurfaceView.roWidth - 100 * s) / cells, h = (AngleSurfaceView.roHeight - 150 * s) / rows;
		tap(100 * s + (i % cells) * w + 45 * s, 50 * s + (i / cells) * h + 57 * s);
	}

	int nextId(int id) {
		int[] ids = Game.mDB.listScanWordIDs();
		for (int i = 0; i < ids.length - 1; i++)
			if (ids[i] == id)
				return ids[i + 1];
		// Wraps round to the first id when the grid is last in the list or not in it.
		return ids[0];
	}
}
