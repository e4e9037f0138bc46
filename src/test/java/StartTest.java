/*
 * Covers the start: the licence dialog on a fresh store and the intro waiting for the right soft
 * key. It also checks that a YES answer is remembered at later starts and that too large a storage
 * request ends in an error dialog.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start and the licence agreement. */
public class StartTest {
	@Test
	public void loadsThenTheIntroWaitsForTheRightSoftKeyThenTheMenuOpens() throws Exception {
		App app = Phone.fresh();
		Phone.until(() -> Phone.shown(app, app.messageScreen));
		Phone.press(app, Phone.LEFT);
		Phone.until(() -> app.introScreen.frame == app.introScreen.frames);
		// The wait shows the finished intro stays up instead of moving on by itself.
		Thread.sleep(300);
		assertSame(app.introScreen, app.display.getCurrent());
		assertNull("the intro sprite is dropped once drawn", app.introScreen.introSprite);

		Phone.press(app, Phone.RIGHT);
		Phone.until(() -> Phone.shown(app, app.menuScreen) && app.menuScreen.state == PopupMenu.open);
		// The empty Continue line means there is no saved game.
		assertEquals("", app.menuScreen.lines[1]);
	}

	@Test
	public void noEndsTheMidletAndYesIsRememberedAtTheNextStart() throws Exception {
		App first = Phone.fresh();
		Phone.until(() -> Phone.shown(first, first.messageScreen));
		// RIGHT answers NO, and the MIDlet ends; nothing is saved, so the second start asks again.
		Phone.press(first, Phone.RIGHT);
		Phone.until(() -> Phone.ended(first));

		App second = Phone.start();
		Phone.until(() -> Phone.shown(second, second.messageScreen));
		Phone.press(second, Phone.LEFT);
		Phone.toMenu(second);
		second.destroyApp(true);

		App third = Phone.start();
		Phone.until(() -> third.introScreen.frame == third.introScreen.frames);
		assertEquals(1, third.save.licenseAccepted);
		// licenseAccepted is 1, so the third start shows no licence dialog.
		assertNotSame(third.messageScreen, third.display.getCurrent());
	}

	@Test
	public void tooLittleStorageShowsTheErrorDialogWhoseOkEndsTheMidlet() throws Exception {
		// The MIDlet-Data-Size attribute asks for more storage than is available.
		App app = Phone.fresh("MIDlet-Data-Size: 2000000000");
		Phone.until(() -> Phone.shown(app, app.messageScreen));
		assertTrue(app.messageScreen.text.startsWith("Ошибка!"));
		Phone.press(app, Phone.LEFT);
		Phone.until(() -> Phone.ended(app));
	}
}
