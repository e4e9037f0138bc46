import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts App in MicroEmulator, headless in this JVM, with its record stores in files under
 * user.home, and plays it with keys handed to the canvas on the display, as the phone does.
 */
class Phone {
	static final int LEFT = -6, RIGHT = -7;

	/** Starts the MIDlet on empty record stores. */
	static App fresh(String... attributes) throws Exception {
		Path stores = Paths.get(System.getProperty("user.home"), ".microemulator");
		if (Files.exists(stores))
			try (Stream<Path> paths = Files.walk(stores)) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		return start(attributes);
	}

	/**
	 * Starts the MIDlet on the record stores as they are, with the manifest's attributes; each
	 * "Name: value" given replaces the manifest's line of that name.
	 */
	static App start(String... attributes) throws Exception {
		StringBuilder jad = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("src/main/midlet/MANIFEST.MF"))) {
			for (String a : attributes)
				if (a.startsWith(line.substring(0, line.indexOf(':') + 1)))
					line = a;
			jad.append(line).append('\n');
		}
		File file = File.createTempFile("midlet", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad.toString().getBytes("UTF-8"));

		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "App",
				"--propertiesjad", file.getPath()});
		until(() -> MIDletBridge.getCurrentMIDlet() instanceof App
				&& MIDletBridge.getCurrentMIDlet() != before);
		return (App) MIDletBridge.getCurrentMIDlet();
	}

	/** Takes the started MIDlet to the open main menu, saying YES to the licence if asked. */
	static App toMenu(App app) throws Exception {
		until(() -> app.introScreen == null || app.introScreen.frame == app.introScreen.frames
				|| shown(app, app.messageScreen));
		if (shown(app, app.messageScreen))
			press(app, LEFT);
		until(() -> app.introScreen == null || app.introScreen.frame == app.introScreen.frames);
		press(app, RIGHT);
		until(() -> shown(app, app.menuScreen) && app.menuScreen.state == PopupMenu.open);
		return app;
	}

	/** Moves the open main menu's highlight down to the item and fires it. */
	static void menu(App app, int item) throws Exception {
		until(() -> shown(app, app.menuScreen) && app.menuScreen.state == PopupMenu.open);
		while (app.menuScreen.selected != item)
			press(app, '8');
		press(app, '5');
	}

	/** New game from the main menu: OK on the tip, and on the help pages if they come. */
	static void newGame(App app) throws Exception {
		menu(app, 2);
		until(() -> shown(app, app.messageScreen) && app.screenState == 3);
		while (!shown(app, app.gameCanvas))
			press(app, LEFT);
		until(() -> app.gameCanvas.state == 1 && !app.gameCanvas.suspended);
	}

	/**
	 * Ends the game under way with this score: the board full but for the cell below the cursor's
	 * stone and one more, two stones left in the pool and each column of one colour, so that no
	 * hexagon can form; the stone steps down, the last two come and the game is over. Ends on the
	 * tip that follows.
	 */
	static void gameOver(App app, long score) throws Exception {
		TileGameScreen game = app.gameCanvas;
		for (int c = 0; c < 15; c++)
			for (int r = 0; r < 5; r++)
				game.board[c][r] = (byte) (1 + c % 6);
		game.board[0][0] = game.board[game.cursorCol][game.cursorRow + 1] = 0;
		game.tilePool = 2;
		game.score = score;
		press(app, '5', '8', '5');
		until(() -> game.state == 6 && game.frame == 0);
		press(app, '5');
		until(() -> shown(app, app.messageScreen) && app.screenState == 3);
	}

	static int stones(TileGameScreen game) {
		int n = 0;
		for (int c = 0; c < 15; c++)
			for (int r = 0; r < 5; r++)
				if (game.board[c][r] != 0)
					++n;
		return n;
	}

	static boolean shown(App app, Object screen) {
		return screen != null && app.display.getCurrent() == screen && !((BaseCanvas) screen).busy;
	}

	/**
	 * Presses each key once the canvas on the display takes keys: the phone's keypad queues it
	 * for the display's event thread, and this waits until that thread has handled it (or the
	 * MIDlet has ended).
	 */
	static void press(App app, int... keys) throws Exception {
		for (int key : keys) {
			until(() -> app.display.getCurrent() instanceof BaseCanvas
					&& !((BaseCanvas) app.display.getCurrent()).busy);
			MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(key);
			CountDownLatch handled = new CountDownLatch(1);
			app.display.callSerially(handled::countDown);
			until(() -> handled.getCount() == 0 || ended(app));
		}
	}

	static boolean ended(App app) {
		return MIDletBridge.getCurrentMIDlet() != app;
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}
}
