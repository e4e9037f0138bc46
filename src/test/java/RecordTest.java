/*
 * Ends games with Phone.gameOver, or sets a score during a game, and checks the new-record dialog
 * and the table GameSave keeps. A restart on the same stores shows what was written: names,
 * scores, unsent flags and the player name.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The new-record dialog, the records table, and leaving a game that holds a record. */
public class RecordTest {
	/**
	 * On the new-record dialog, two '8's and LEFT open the name form. The command is then fired on
	 * the form directly, as its Enter would be.
	 */
	static void enterName(App app, String name) throws Exception {
		Phone.press(app, '8', '8', Phone.LEFT);
		Phone.until(() -> app.display.getCurrent() == app.recordScreen.form);
		app.recordScreen.nameField.setString(name);
		app.commandAction(App.cmdNameEnter, app.recordScreen.form);
		Phone.until(() -> Phone.shown(app, app.recordScreen));
	}

	@Test
	public void gameOverOffersTheRecordToSaveUnderAChangedNameOrNotToSave() throws Exception {
		App app = Phone.toMenu(Phone.fresh());
		Phone.newGame(app);
		Phone.gameOver(app, 50);
		Phone.press(app, Phone.LEFT);
		Phone.until(() -> Phone.shown(app, app.recordScreen) && app.recordScreen.state == 1);
		// The first score above the empty table goes to row 0.
		assertEquals(0, app.recordScreen.selected);

		enterName(app, "  ");
		// A blank name leaves playerName at its default.
		assertEquals("Игрок", app.save.playerName);
		enterName(app, "Вася");
		assertEquals(0, app.recordScreen.cursor);
		Phone.press(app, Phone.LEFT);
		assertEquals(0, app.recordScreen.state);
		assertEquals(0, app.recordScreen.selected);
		Phone.press(app, Phone.LEFT);
		Phone.until(() -> Phone.shown(app, app.menuScreen));
		// After the intro, no tune is current, so the record's tune ends with it.
		assertEquals("the record's tune, dropped after the intro, left no sound current",
				-1, App.currentSound);
		app.destroyApp(true);

		App again = Phone.toMenu(Phone.start());
		assertEquals("Вася", again.save.playerName);
		assertEquals("Вася", again.save.names[0]);
		assertEquals(50, again.save.scores[0]);
		// A saved row is flagged unsent until a send succeeds.
		assertTrue(again.save.unsent[0]);
		// The default row 0 moved down to row 1.
		assertEquals(GameText.characterNames[0], again.save.names[1]);

		Phone.newGame(again);
		Phone.gameOver(again, 50);
		Phone.press(again, Phone.LEFT);
		Phone.until(() -> Phone.shown(again, again.recordScreen) && again.recordScreen.state == 1);
		// A second score of 50 goes below the existing 50, at row 1.
		assertEquals(1, again.recordScreen.selected);
		// '8' then LEFT declines to save; the table keeps its old row 1, and nothing stays
		// highlighted.
		Phone.press(again, '8', Phone.LEFT);
		assertEquals(0, again.recordScreen.state);
		assertEquals(-1, again.recordScreen.selected);
		assertEquals(0, again.save.scores[1]);
		assertEquals(GameText.characterNames[0], again.save.names[1]);
	}

	@Test
	public void recordsShowTheTableAndTheLeftSoftKeyReturnsToTheMenu() throws Exception {
		App app = Phone.toMenu(Phone.fresh());
		Phone.menu(app, 4);
		Phone.until(() -> Phone.shown(app, app.recordScreen));
		assertEquals(0, app.recordScreen.state);
		Phone.press(app, Phone.LEFT);
		Phone.until(() -> Phone.shown(app, app.menuScreen));
	}

	@Test
	public void newGameAndExitUnderWayOfferTheRecordFirst() throws Exception {
		App app = Phone.toMenu(Phone.fresh());
		Phone.newGame(app);
		app.gameCanvas.score = 30;
		Phone.press(app, Phone.RIGHT);
		// New game from the pause menu offers the running score before it starts. LEFT saves the
		// score and LEFT again goes on to the new game's tip.
		Phone.menu(app, 2);
		Phone.until(() -> Phone.shown(app, app.recordScreen) && app.recordScreen.state == 1);
		Phone.press(app, Phone.LEFT, Phone.LEFT);
		Phone.until(() -> Phone.shown(app, app.messageScreen) && app.screenState == 3);
		assertEquals(0, app.gameCanvas.score);
		assertEquals(30, app.save.scores[0]);
		Phone.press(app, Phone.LEFT);

		app.gameCanvas.score = 20;
		Phone.press(app, Phone.RIGHT);
		// Item 7 exits the MIDlet; the record is offered before the MIDlet ends.
		Phone.menu(app, 7);
		Phone.until(() -> Phone.shown(app, app.recordScreen) && app.recordScreen.state == 1);
		Phone.press(app, Phone.LEFT, Phone.LEFT);
		Phone.until(() -> Phone.ended(app));

		App again = Phone.toMenu(Phone.start());
		// The score of 20 was stored before the exit: it sits below 30, at row 1.
		assertEquals(20, again.save.scores[1]);
		Phone.menu(again, 7);
		Phone.until(() -> Phone.ended(again));
	}
}
