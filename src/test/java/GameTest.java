/*
 * Starts the MIDlet through Phone and plays it into a game, by keys alone or by setting the board
 * and pool directly. The tests check what the game screen shows and what it keeps. Each test
 * starts on empty record stores, so its first new game is also the first ever. The last test
 * restarts on the same stores to check that the tip counts in GameSave outlive destroyApp.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** New game, playing, the in-game keys, pausing and the tips. */
public class GameTest {
	@Test
	public void newGameShowsTheTipThenTheHelpPagesAtTheFirstGameOnlyThenTheBoard() throws Exception {
		App app = Phone.toMenu(Phone.fresh());
		Phone.menu(app, 2);
		// The tip dialog is up once screenState is 3; Phone.newGame waits on the same pair.
		Phone.until(() -> Phone.shown(app, app.messageScreen) && app.screenState == 3);
		assertEquals(GameText.creditsText[0], app.messageScreen.text);
		Phone.press(app, Phone.LEFT);
		// Each LEFT, the OK soft key, turns to the next help page; these pages come only at the
		// first game ever.
		assertEquals(GameText.helpTexts[0][1], app.messageScreen.text);
		Phone.press(app, Phone.LEFT);
		assertEquals(GameText.helpTexts[0][2], app.messageScreen.text);
		Phone.press(app, Phone.LEFT);
		Phone.until(() -> Phone.shown(app, app.gameCanvas));
		// The board is 15 columns by 5 rows, so column 7 row 2 is its centre: 15/2 = 7 and 5/2 =
		// 2.
		assertEquals(3, Phone.stones(app.gameCanvas));
		assertEquals(7, app.gameCanvas.cursorCol);
		assertEquals(2, app.gameCanvas.cursorRow);

		// RIGHT pauses to the main menu, whose item 2 starts a new game; this time one OK on the
		// tip leads straight to the board.
		Phone.press(app, Phone.RIGHT);
		Phone.menu(app, 2);
		Phone.until(() -> Phone.shown(app, app.messageScreen) && app.screenState == 3);
		Phone.press(app, Phone.LEFT);
		Phone.until(() -> Phone.shown(app, app.gameCanvas));
		assertEquals(3, Phone.stones(app.gameCanvas));
		short frame = app.gameCanvas.frame;
		// A frame counter that moves shows the game's loop running again; until gives up after ten
		// seconds.
		Phone.until(() -> app.gameCanvas.frame != frame);
	}

	@Test
	public void aStoneMovesAlongAFreePathAndTwoComeButNotIntoAWalledCell() throws Exception {
		App app = Phone.toMenu(Phone.fresh());
		Phone.newGame(app);
		TileGameScreen game = app.gameCanvas;
		// The board is indexed [column][row].
		game.board = new byte[15][5];
		game.board[7][2] = 1;
		game.tilePool = 74;
		// With the cursor on the centre stone: '5' picks it, two '8's move down to row 4 and '5'
		// sends it there; two new stones follow, so three stones in all.
		Phone.press(app, '5', '8', '8', '5');
		Phone.until(() -> game.state == 1);
		assertEquals(1, game.board[7][4]);
		assertEquals(0, game.board[7][2]);
		assertEquals(3, Phone.stones(game));

		game.board = new byte[15][5];
		game.board[7][4] = 1;
		game.board[1][0] = game.board[0][1] = 2;
		// The cell (0,0) has only (1,0) and (0,1) as neighbours, and both are walled. From (7,4),
		// seven '4's reach column 0 and four '2's reach row 0, so the last '5' aims at a cell with
		// no path.
		Phone.press(app, '5', '4', '4', '4', '4', '4', '4', '4', '2', '2', '2', '2', '5');
		assertEquals(0, game.cursorCol);
		assertEquals(0, game.cursorRow);
		assertEquals(2, game.state);
		assertEquals(3, Phone.stones(game));
		assertEquals(1, game.board[7][4]);
	}

	@Test
	public void starAndHashSwitchSoundAndVibrationAsTheSettingsMenuShows() throws Exception {
		App app = Phone.toMenu(Phone.fresh());
		Phone.newGame(app);
		// The message field is private, so it is read by reflection.
		Field message = TileGameScreen.class.getDeclaredField("message");
		message.setAccessible(true);

		Phone.press(app, '*');
		assertFalse(app.save.isSoundOn());
		// assertSame: the canvas shows the very string the settings menu holds for that line.
		assertSame(app.soundMenu.lines[1], message.get(app.gameCanvas));
		Phone.press(app, '#');
		assertFalse(app.save.isVibraOn());
		assertSame(app.soundMenu.lines[2], message.get(app.gameCanvas));

		Phone.press(app, Phone.RIGHT);
		Phone.menu(app, 5);
		Phone.until(() -> Phone.shown(app, app.soundMenu));
		assertEquals("Звук ВЫКЛ", app.soundMenu.lines[1]);
		assertEquals("Вибрация ВЫКЛ", app.soundMenu.lines[2]);
	}

	@Test
	public void theRightSoftKeyOrThePhoneHidingTheGamePausesToTheMenuAndContinueResumes() throws Exception {
		App app = Phone.toMenu(Phone.fresh());
		Phone.newGame(app);
		byte[][] board = app.gameCanvas.board;
		String board0 = java.util.Arrays.deepToString(board);

		Phone.press(app, Phone.RIGHT);
		Phone.until(() -> Phone.shown(app, app.menuScreen));
		assertEquals(1, app.menuScreen.selected);
		Phone.menu(app, 1);
		Phone.until(() -> Phone.shown(app, app.gameCanvas));

		// hideNotify then showNotify stand for the phone hiding and showing the game; the game
		// comes back paused in the menu.
		app.gameCanvas.hideNotify();
		app.gameCanvas.showNotify();
		Phone.until(() -> Phone.shown(app, app.menuScreen));
		Phone.menu(app, 1);
		Phone.until(() -> Phone.shown(app, app.gameCanvas) && !app.gameCanvas.suspended);
		assertEquals(board0, java.util.Arrays.deepToString(app.gameCanvas.board));
		Phone.press(app, '6');
		// Keys still reach the resumed game: '6' moves the cursor one column right, from 7 to 8.
		assertEquals(8, app.gameCanvas.cursorCol);
	}

	@Test
	public void eachGamesTipCountsAShowingKeptAcrossARestart() throws Exception {
		App first = Phone.toMenu(Phone.fresh());
		assertEquals(0, first.save.tipShown[0]);
		Phone.newGame(first);
		assertEquals(1, first.save.tipShown[0]);
		first.destroyApp(true);

		// start, unlike fresh, keeps the record stores, so the count read back is 1.
		App second = Phone.toMenu(Phone.start());
		assertEquals(1, second.save.tipShown[0]);
		Phone.newGame(second);
		assertEquals(2, second.save.tipShown[0]);
	}
}
