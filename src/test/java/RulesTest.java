/*
 * Calls the game screen, records, dialog and sprite loaders of one running MIDlet directly, on
 * boards and data built in the test. The cases are path search, hexagon scoring, record placing,
 * name cutting, line splitting, sprite file reading and dialog pictures. The static app and game
 * are shared by every test, so each test sets the board, score and pool it relies on.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the screens of one running MIDlet that stays in its menu. */
public class RulesTest {
	static App app;
	static TileGameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		app = Phone.toMenu(Phone.fresh());
		game = app.gameCanvas;
	}

	/**
	 * Neighbours on the column grid: in the same column the rows differ by one. In a column next
	 * to it, the row is the same or shifted by one, up from an even column and down from an odd
	 * one. Example: (2,2) touches rows 2 and 1 of column 3, and (3,2) touches rows 2 and 3 of
	 * column 4.
	 */
	static boolean adjacent(int c1, int r1, int c2, int r2) {
		if (c1 == c2)
			return Math.abs(r1 - r2) == 1;
		return Math.abs(c1 - c2) == 1 && (r2 == r1 || r2 == r1 + ((c1 & 1) == 0 ? -1 : 1));
	}

	static void move(int fromCol, int fromRow, int toCol, int toRow) {
		game.targetCol = (short) toCol;
		game.targetRow = (short) toRow;
		// Every search must leave no negative cell behind, or later board logic would see marks as
		// stones.
		game.tryMove(fromCol, fromRow, toCol, toRow);
		for (byte[] column : game.board)
			for (byte cell : column)
				assertTrue("search marks are cleared", cell >= 0);
	}

	@Test
	public void pathSearch() {
		game.board = new byte[15][5];
		game.board[2][2] = 1;
		for (int r = 0; r < 4; r++)
			game.board[3][r] = 2;
		// Column 3 is open only at row 4. The shortest way is (2,3), (2,4), (3,4), (4,4), (4,3):
		// five cells, neither the start nor the target among them.
		move(2, 2, 4, 2);
		assertEquals("around the wall, below it", 5, game.pathLength);
		int c = 2, r = 2;
		for (int i = 0; i < game.pathLength; i++) {
			assertTrue(adjacent(c, r, game.pathCols[i], game.pathRows[i]));
			c = game.pathCols[i];
			r = game.pathRows[i];
			assertEquals(0, game.board[c][r]);
		}
		// The last path cell must touch the target, since the target itself is not in the path.
		assertTrue(adjacent(c, r, 4, 2));

		move(2, 2, 2, 3);
		assertEquals("a neighbour", 0, game.pathLength);

		game.board[1][0] = game.board[0][1] = 2;
		move(2, 2, 0, 0);
		// (0,0) touches only (0,1) and (1,0); both hold stones, so no path exists.
		assertEquals("walled in", -1, game.pathLength);
	}

	static void hexagon(int c, int r, int colour) {
		// d is the side row of the hexagon's lower or upper pair. For c = 5 and r = 2 it is 3,
		// giving (4,2), (4,3), (6,2) and (6,3) beside the centre's own column.
		int d = r + ((c & 1) == 0 ? -1 : 1);
		game.board[c][r] = game.board[c][r - 1] = game.board[c][r + 1] = (byte) colour;
		game.board[c - 1][r] = game.board[c + 1][r] = (byte) colour;
		game.board[c - 1][d] = game.board[c + 1][d] = (byte) colour;
	}

	@Test
	public void hexagonsAndTheStonesJoinedToThemGoAndScore() {
		game.board = new byte[15][5];
		hexagon(5, 2, 1);
		// (9,2) has the same colour but does not touch the hexagon; (5,4) touches it but has
		// another colour, so both must stay.
		game.board[9][2] = 1;
		game.board[5][4] = 2;
		game.score = 0;
		game.tilePool = 66;
		game.state = 4;
		game.tick();
		assertEquals("a match on the move brings no new stones", 5, game.state);
		assertEquals(7, game.score);
		// Seven stones go, and each returns to the pool: 66 + 7 = 73.
		assertEquals(73, game.tilePool);
		game.clearMarks();
		assertEquals(2, Phone.stones(game));
		assertEquals(1, game.board[9][2]);
		assertEquals(2, game.board[5][4]);

		hexagon(5, 2, 3);
		game.board[5][4] = 3;
		game.score = 0;
		assertTrue(game.resolveMatches());
		// (5,4) joins below (5,3), so eight stones go for 9 points. That is two more than seven
		// stones give.
		assertEquals("eight stones", 9, game.score);
		game.clearMarks();

		hexagon(5, 2, 3);
		game.board[5][4] = game.board[5][0] = 3;
		game.score = 0;
		assertTrue(game.resolveMatches());
		assertEquals("nine stones", 12, game.score);
		game.clearMarks();
		// Adding (5,0) above gives nine stones for 12, three more again. Only (9,2) from the first
		// case is left.
		assertEquals(1, Phone.stones(game));
	}

	@Test
	public void aRecordTakesTheFirstLowerRowAndTheLastRowDropsOut() throws Exception {
		long[] scores = {50, 40, 30, 20, 10};
		System.arraycopy(scores, 0, app.save.scores, 0, 5);
		// A score equal to the last row's is no record, so the menu comes back.
		app.onGameEnd(10, (byte) 0);
		Phone.until(() -> Phone.shown(app, app.menuScreen));

		app.onGameEnd(30, (byte) 0);
		Phone.until(() -> Phone.shown(app, app.recordScreen));
		// 30 takes row 3, below the existing 30. 20 moves to row 4, and 10 drops out of the table.
		assertEquals(3, app.recordScreen.selected);
		String fourth = app.save.names[3];
		Phone.press(app, Phone.LEFT);
		assertArrayEquals(new long[] {50, 40, 30, 30, 20}, app.save.scores);
		assertEquals(app.save.playerName, app.save.names[3]);
		assertEquals(fourth, app.save.names[4]);
		Phone.press(app, Phone.LEFT);
		Phone.until(() -> Phone.shown(app, app.menuScreen));
	}

	@Test
	public void tableNamesAreCutToFitWithDots() {
		Font font = app.font;
		String name = "Константинопольский";
		// The result is -1 when the whole name fits the width. Otherwise it is the longest prefix
		// that still fits with "..." added, and 0 when nothing fits.
		assertEquals(-1, app.recordScreen.truncateIndex(name, font, font.stringWidth(name)));
		int cut = app.recordScreen.truncateIndex(name, font, 60);
		assertTrue(font.stringWidth(name.substring(0, cut) + "...") <= 60);
		assertTrue(font.stringWidth(name.substring(0, cut + 1) + "...") > 60);
		assertEquals(0, app.recordScreen.truncateIndex(name, font, 2));
	}

	@Test
	public void dialogTextSplitsIntoLinesAtNewlines() {
		TextDialog dialog = app.messageScreen;
		dialog.setText("ab\ncd");
		assertEquals(2, dialog.lineCount);
		// Each line starts at its offset and ends one before the next offset. The last offset is
		// the length plus one: "ab\ncd" has 5 chars, giving 6.
		assertArrayEquals(new short[] {0, 3, 6}, dialog.lineOffsets);
		dialog.setText("ab\n\ncd\n");
		// A final newline adds no line: "ab\n\ncd\n" has offsets 0, 3, 4, 7, with an empty middle
		// line.
		assertEquals(3, dialog.lineCount);
		assertEquals("", dialog.text.substring(dialog.lineOffsets[1], dialog.lineOffsets[2] - 1));
		assertEquals("cd", dialog.text.substring(dialog.lineOffsets[2], dialog.lineOffsets[3] - 1));
	}

	/** A stream that hands over at most 5 bytes a read, as a resource stream may. */
	static InputStream chunked(byte[] bytes) {
		return new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Short reads like this make the loader loop until it has every byte it asked for.
				return super.read(b, off, Math.min(len, 5));
			}
		};
	}

	@Test
	public void spriteFilesLoadFromStreamsThatHandOverPiecesAndHoldMoreThan127Frames()
			throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 8, 1, 0, (byte) 130, 0, 0, 0, 0, 0});
		// The PNG's length follows in two bytes, low byte first.
		file.write(new byte[] {0, (byte) png.size(), (byte) (png.size() >> 8), 0, 0});
		png.writeTo(file);
		// 130 ten-byte frame records follow the PNG, more than a signed byte's 127.
		for (int i = 0; i < 130; i++)
			file.write(new byte[] {2, -1, 1, 0, 0, 0, 8, (byte) (1 + i % 8), 0, 0});

		SpriteSet set = new SpriteSet("/none.res");
		set.loadFrames(chunked(file.toByteArray()));
		assertNotNull(set.images[0]);
		assertEquals(130, set.frameBounds.length);
		assertEquals(2, set.frameBounds[129][6]);
		assertEquals(-1, set.frameBounds[129][0]);

		// SpriteSheet reads the same file into its own arrays.
		SpriteSheet sheet = new SpriteSheet("/none.res");
		sheet.load(chunked(file.toByteArray()));
		assertNotNull(sheet.images[0]);
		assertEquals(2, sheet.frameRects[129][6]);
	}

	@Test
	public void aFullScreenDialogDrawsItsPictureAtTheTopLeft() {
		Image picture = Image.createImage(6, 6);
		Graphics g = picture.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 6, 6);
		byte state = app.screenState;
		// screenState is set to 3 only for this call and then restored, so the shared app's state
		// is unchanged for other tests.
		app.screenState = 3;
		app.messageScreen.show("", 1, 64, 2, -1, 0, -1, Graphics.TOP | Graphics.LEFT, false,
				0x197d78, true, picture);
		app.screenState = state;

		Image screen = Image.createImage(128, 128);
		app.messageScreen.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		// (5,5) lies inside the 6x6 picture, so it must be red.
		assertEquals(0xff0000, pixel[0] & 0xffffff);
	}
}
