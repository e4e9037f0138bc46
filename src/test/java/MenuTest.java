/*
 * Drives the main menu, the settings menu and the Rules and About dialogs from a fresh start. '2'
 * and '8' move up and down, '5' fires and LEFT is the left soft key. The settings are checked
 * again after a restart on the same stores.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu, the settings menu and the Rules and About dialogs. */
public class MenuTest {
	@Test
	public void upAndDownSkipTheEmptyContinueAndFireOrTheLeftSoftKeyActs() throws Exception {
		App app = Phone.toMenu(Phone.fresh());
		// With no saved game, Continue at index 1 is empty, so the highlight starts at 2. '2'
		// wraps past it to the last item, 7, and '8' wraps back to 2.
		assertEquals(2, app.menuScreen.selected);
		Phone.press(app, '2');
		assertEquals(7, app.menuScreen.selected);
		Phone.press(app, '8');
		assertEquals(2, app.menuScreen.selected);

		// Two downs reach item 4, the records, and LEFT fires it; on the records screen LEFT
		// returns to the menu.
		Phone.press(app, '8', '8', Phone.LEFT);
		Phone.until(() -> Phone.shown(app, app.recordScreen));
		Phone.press(app, Phone.LEFT);
		Phone.until(() -> Phone.shown(app, app.menuScreen) && app.menuScreen.state == PopupMenu.open);
		Phone.press(app, '8', '5');
		Phone.until(() -> Phone.shown(app, app.soundMenu));
	}

	@Test
	public void settingsSwitchSoundAndVibrationKeptAcrossARestartAndTheLastLineReturns() throws Exception {
		App app = Phone.toMenu(Phone.fresh());
		Phone.menu(app, 5);
		Phone.until(() -> Phone.shown(app, app.soundMenu) && app.soundMenu.state == PopupMenu.open);
		Phone.press(app, '5', '8', '5');
		assertEquals("Звук ВЫКЛ", app.soundMenu.lines[1]);
		assertEquals("Вибрация ВЫКЛ", app.soundMenu.lines[2]);
		assertFalse(app.save.isSoundOn());
		assertFalse(app.save.isVibraOn());
		// The next line returns to the main menu.
		Phone.press(app, '8', '5');
		Phone.until(() -> Phone.shown(app, app.menuScreen));
		app.destroyApp(true);

		// A start on the same stores reads both settings back, and the menu's lines already show
		// them.
		App again = Phone.toMenu(Phone.start());
		assertFalse(again.save.isSoundOn());
		assertFalse(again.save.isVibraOn());
		assertEquals("Звук ВЫКЛ", again.soundMenu.lines[1]);
		Phone.menu(again, 5);
		Phone.until(() -> Phone.shown(again, again.soundMenu) && again.soundMenu.state == PopupMenu.open);
		Phone.press(again, '5');
		assertTrue(again.save.isSoundOn());
		assertEquals("Звук ВКЛ", again.soundMenu.lines[1]);
	}

	@Test
	public void rulesAndAboutOpenAsDialogsThatPageWith8And2AndOkCloses() throws Exception {
		App app = Phone.toMenu(Phone.fresh());
		// Items 3 and 6 are Rules and About; both texts run past two screens.
		for (int item : new int[] {3, 6}) {
			Phone.menu(app, item);
			TextDialog dialog = app.messageScreen;
			Phone.until(() -> Phone.shown(app, dialog) && dialog.state == 2);
			assertTrue(dialog.mode < 3);
			assertTrue(dialog.lineCount > 2 * dialog.linesVisible);
			Phone.press(app, '8', '8');
			// Each '8' moves down one screen, so two presses give 2 * linesVisible. Three '2's
			// then stop at 0 rather than going below it.
			assertEquals(2 * dialog.linesVisible, dialog.topLine);
			Phone.press(app, '2', '2', '2');
			assertEquals(0, dialog.topLine);
			// The loop stops at the first top line that shows the last line; one more '8' must
			// leave it there.
			while (dialog.topLine + dialog.linesVisible < dialog.lineCount)
				Phone.press(app, '8');
			short last = dialog.topLine;
			Phone.press(app, '8');
			assertEquals(last, dialog.topLine);
			Phone.press(app, Phone.LEFT);
			Phone.until(() -> Phone.shown(app, app.menuScreen) && app.menuScreen.state == PopupMenu.open);
		}
	}
}
