/*
 * Runs a hex-grid puzzle on a 128x128 canvas in which the player moves coloured tiles along empty
 * paths, and a tile ringed by six neighbours of its colour clears its whole connected same-colour
 * group for points. keyPressed moves the cursor and selects tiles. For a move it calls tryMove,
 * which floods distance marks through empty cells with markAdjacent and traces the route back with
 * buildPath. tick then steps a state machine: it animates the tile along pathCols/pathRows, calls
 * resolveMatches and spawnTiles, plays the clearing animation and ends with clearMarks. All these
 * methods share board, state, frame and tick. Negative board values are temporary and must be gone
 * before the next tryMove.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TileGameScreen extends BaseCanvas {
	private App app;
	protected Random rng;
	/**
	 * suspended makes tick and keyPressed ignore everything; transitioning makes paint draw only
	 * the spinner.
	 */
	protected boolean ready, suspended, running, transitioning;
	protected int screen;
	protected long score;
	private Options audio;
	private int messageTimer, messageCount;
	private String message;
	/**
	 * With these values a message stays up for six ticks: messageCount falls from 5 to -1, one
	 * step per tick.
	 */
	private static int shortDelay = 0, longDelay = 5;
	protected SpriteSet[] sprites = null;
	/**
	 * Game script state: 1 cursor, 2 tile selected, 3 tile walking its path, 4 resolving after a
	 * move, 5 clearing animation, 6 game over.
	 */
	protected byte state;
	/**
	 * Countdown counters that each state reuses for its own animation timing.
	 */
	protected short tick, frame;
	protected String floatText = null;
	protected short floatTimer, floatLife;
	/**
	 * Columns run 0-14 and rows 0-4; every key handler wraps them at those bounds.
	 */
	protected short cursorCol, cursorRow, selectedCol, selectedRow, targetCol, targetRow;
	/**
	 * board[col][row] is 0 for empty and 1-6 for a tile colour. It goes negative for tryMove's
	 * distance marks and for matched tiles between resolveMatches and clearMarks.
	 */
	protected byte[][] board;
	/**
	 * Tiles on the board plus tilePool stay at 75, the board size. Outside a clear, the pool
	 * therefore equals the number of empty cells, so spawnTiles always finds a free cell.
	 */
	protected short tilePool;
	/**
	 * Cells between the moving tile and its target; index 0 is next to the source.
	 */
	protected short[] pathCols, pathRows;
	/**
	 * -1 means no path, 0 means the target is adjacent, and otherwise this is the number of cells
	 * in between. In state 3 it becomes the index of the cell currently holding the tile.
	 */
	protected short pathLength;
	boolean keyRight, keyUp, keyDown, keyLeft;

	protected TileGameScreen(App app) {
		super(app, false);
		this.app = app;
		ready = false;
		sprites = new SpriteSet[1];
		sprites[0] = null;
		rng = new Random();
		suspended = false;
		audio = new Options(); audio.setActive(true); messageCount = 0; messageTimer = 0; message = null; running = true; transitioning = false;
		board = new byte[15][5];
	}

	protected void startGame() {																	// Start a new game
		// The sprite set is loaded on the first game only and kept for later games.
		if (sprites[0] == null) sprites[0] = new SpriteSet("game.res");
		score = 0;																					// Reset game
		app.save.gameState = -1; app.save.store();
		changeScreen(0);
		for (int ry = 4; ry >= 0; ry--) {															// Make empty board
			for (int rx = 14; rx >= 0; rx--) {
				board[rx][ry] = 0;
			}
		}
		// Filling the whole board takes 75 tiles; after the three starting tiles 72 remain.
		tilePool = 25 * 3;																			// Tiles in reserve; 3 are placed to start with
		spawnTiles(3);
		cursorCol = 7; cursorRow = 2; state = 1;
	}

	protected boolean changeScreen(int screenNumber) {												// Change screen
		suspended = true;
		// For the last screen suspended stays set, so tick and keyPressed ignore everything from then
		// on.
		if (screenNumber < GameText.helpTexts.length - 1) {
			transitioning = true; repaint(); serviceRepaints();
			suspended = false;
		}
		floatText = null; messageCount = 0; messageTimer = 0; message = null;						// Clean up effects
		screen = screenNumber; busy = false; ready = true;
		// Restarts the text index and calls advanceText until it returns false.
		app.textIndex = 0; while (app.advanceText());
		return true;
	}

	protected void drawMessage(Graphics g, String text) {											// Draw a confirmation message
		int textw = App.font.stringWidth(text) + 4, texth = App.font.getHeight() + 2;
		// Centres a box four pixels wider than the text; a 40-pixel text gives a 44-pixel box
		// starting at x 42.
		int textx = (128 - textw) / 2, texty = (128 - texth) / 2 + 2;
		g.setFont(App.font); g.setClip(0, 0, 128, 128); g.setColor(16711422);
		g.fillRect(textx, texty, textw - 1, texth - 1);
 		g.setColor(0); g.drawRect(textx - 1, texty - 1, textw, texth);
		g.drawString(text, 64, texty + 1, Graphics.HCENTER | Graphics.TOP);
	}

	protected synchronized void paint(Graphics g) {															// Draw the screen
		if (transitioning) { drawSpinner(g); return; }
		if (screen > GameText.helpTexts.length - 2) return;													// Do not draw
		g.setClip(0, 0, 128, 128);																			// Prepare
		g.setColor(0); g.fillRect(0, 0, 128, 128);
		g.setColor(16711422);
		g.drawString("" + score, 1, 128, Graphics.LEFT | Graphics.BOTTOM);
		// The gained-points text blinks because it is drawn only while floatLife is even.
		if ((floatText != null) && ((floatLife & 1) == 0)) g.drawString(floatText, 64, 128, Graphics.HCENTER | Graphics.BOTTOM);

		sprites[0].drawEntry(g, 1, 1, 1, Graphics.LEFT | Graphics.TOP, 0);
		drawBoard(g);																						// Draw the board onscreen
		if ((state == 1) || (state == 2)) {																	// Cursor
			// These match drawBoard's tile positions offset by 5 and 7 pixels. Even columns sit 9
			// pixels, half an 18-pixel row, higher.
			int sx = 7 + cursorCol * 8;
			int sy = 19 + cursorRow * 18;
			sy += ((cursorCol & 1) == 0) ? -9 : 0;
			sprites[0].drawEntry(g, 29 + (frame & 3), sx, sy, Graphics.LEFT | Graphics.TOP, 0);
		}
		if ((state == 6) && (frame == 0)) drawMessage(g, "\u041a\u041e\u041d\u0415\u0426 \u0418\u0413\u0420\u042b");	// Indicate game is over
		if (message != null) drawMessage(g, message);															// Confirm state changes
		app.resources.drawEntry(g, 1, 127, 126, Graphics.BOTTOM | Graphics.RIGHT, 0);
	}

	protected void tick() {
		if (suspended) return;
		// suspended blocks ticks and keys while the menu is open; keyReleased drops any held
		// direction.
		if (paused) { suspended = true; keyReleased(0); setBusy(); app.commandAction(App.cmdSelect, this); return; }				// Pause menu
		// Effects
		if (message != null) if (--messageTimer < 0) { if (--messageCount < 0) { messageCount = 0; messageTimer = 0; message = null; System.gc(); } else messageTimer = shortDelay; }
		// floatLife drops once every six ticks, so the text lasts about 54 ticks while blinking.
		if (floatText != null) { if (--floatTimer < 0) { floatTimer = 5; if (--floatLife < 0) floatText = null; } }
		// Game script
		switch (state) {
			case 1:																								// Cursor animation
			case 2:
				// frame cycles 3,2,1,0 once every two ticks. The cursor sprite and the selected
				// tile both animate from it.
				if (--tick < 0) {
					tick = 1;
					if (--frame < 0) frame = 3;
				}
				break;
			case 3:
				// tick and frame are reset to 0, so every tick advances the tile one cell.
				if (--tick < 0) {																		// Animation: move the piece one step along the path
					tick = 0;
					if (--frame < 0) {
						frame = 0;
						if (pathLength < (pathCols.length - 1)) {
							// The tile is copied one path cell forward, or from the last path cell
							// into the target, and the cell it left is emptied.
							board[pathCols[pathLength + 1]][pathRows[pathLength + 1]] = board[pathCols[pathLength]][pathRows[pathLength]];
						} else {
							board[targetCol][targetRow] = board[pathCols[pathLength]][pathRows[pathLength]]; state = 4;
						}
						board[pathCols[pathLength]][pathRows[pathLength]] = 0;
						pathLength++;
					}
				}
				break;
			case 4:
				// Matches from the move are checked first. Only when there are none do two new
				// tiles appear, and they can match too. An empty pool with no match means the
				// board is full, which ends the game.
				if (resolveMatches()) {
					state = 5; frame = 1; tick = 0; app.playSound(6);
				} else {
					spawnTiles(2);
					if (resolveMatches()) {
						app.playSound(6);
						state = 5; frame = 1; tick = 0;
					} else if (tilePool < 1) {
						tick = 0; frame = 7; state = 6; app.playSound(2);
					} else state = 1;
				}
				break;
			case 5:
				// The device vibrates on every tick of the clearing animation.
				if (app.save.isVibraOn()) try { DeviceControl.startVibra(30, 30L); } catch (Exception e) {}
				if (--tick < 0) {
					tick = 0;
					frame++;
					// Clearing frames 1 to 3 are drawn, and on reaching 4 the marked tiles are
					// emptied.
					if (frame >= 4) { clearMarks(); tick = 0; frame = 0; state = 1; }
				}
				break;
			case 6:
				// frame counts down from 7 to 0, and paint shows the game-over text only at 0.
				if (frame > 0) if (--tick < 0) { tick = 0; frame--; }
				break;
		}
		repaint(); serviceRepaints(); Thread.yield();
	}

	public void keyReleased(int key) {
		// Every direction flag is cleared whatever key was released.
		keyLeft = false; keyDown = false; keyUp = false; keyRight = false;	
	}

	public void keyPressed(int key) {
		if (suspended) return;															// Do not interrupt busy state
		if (busy) return;
		if (!isShown()) return;														// Do not respond if not active
		// Flags are cleared on each press, so one press moves the cursor one cell.
		boolean keyFire = false; keyLeft = false; keyDown = false; keyUp = false; keyRight = false;
		if (state == 6) {
			// A press during the countdown skips it; a press after it leaves the game screen.
			if (frame == 0) { screen = 1; app.advanceText(); }
			else frame = 0;
			return;
		}
		int action = getGameAction(key);											// Read buttons
		switch (key) {
			case -7:																// Right function button: exit
				app.playSound(0);
				suspended = true; setBusy(); app.commandAction(App.cmdSelect, this);
				return;
			case -6: return;														// Left function button: do nothing
			case Canvas.KEY_STAR: message = app.soundMenu.lines[1] = "\u0417\u0432\u0443\u043a" + (app.save.setSoundOn(!app.save.isSoundOn()) ? " \u0412\u041a\u041b" : " \u0412\u042b\u041a\u041b"); messageTimer = shortDelay; messageCount = longDelay; System.gc(); break;
			case Canvas.KEY_POUND: message = app.soundMenu.lines[2] = "\u0412\u0438\u0431\u0440\u0430\u0446\u0438\u044f" + (app.save.setVibraOn(!app.save.isVibraOn()) ? " \u0412\u041a\u041b" : " \u0412\u042b\u041a\u041b"); messageTimer = shortDelay; messageCount = longDelay; System.gc(); break;
			// Keys 1, 3, 7 and 9 step to diagonal hex neighbours. From even column 4 row 2, key 1
			// reaches column 3 row 1; from odd column 3 row 1 it reaches column 2 row 1.
			case Canvas.KEY_NUM1: if (((cursorCol & 1) == 0) && (--cursorRow < 0)) cursorRow = 4; if (--cursorCol < 0) cursorCol = 14; break;
			case Canvas.KEY_NUM3: if (((cursorCol & 1) == 0) && (--cursorRow < 0)) cursorRow = 4; if (++cursorCol >= 15) cursorCol = 0; break;
			case Canvas.KEY_NUM9: if (((cursorCol & 1) == 1) && (++cursorRow >= 5)) cursorRow = 0; if (++cursorCol >= 15) cursorCol = 0; break;
			case Canvas.KEY_NUM7: if (((cursorCol & 1) == 1) && (++cursorRow >= 5)) cursorRow = 0; if (--cursorCol < 0) cursorCol = 14; break;
			case Canvas.KEY_NUM2: action = Canvas.UP; break;
			case Canvas.KEY_NUM4: action = Canvas.LEFT; break;
			case Canvas.KEY_NUM5: action = Canvas.FIRE; break;
			case Canvas.KEY_NUM6: action = Canvas.RIGHT; break;
			case Canvas.KEY_NUM8: action = Canvas.DOWN; break;
		}
		switch (action) {																// Convert buttons
			case Canvas.UP: keyUp = true; break;
			case Canvas.DOWN: keyDown = true; break;
			case Canvas.LEFT: keyLeft = true; break;
			case Canvas.RIGHT: keyRight = true; break;
			case Canvas.FIRE: keyFire = true; break;
		}
		// While the tile walks, moves and fire are ignored, though the diagonal keys above have
		// already moved the cursor.
		if (state == 3) return;														// Skip move keys

		if (keyLeft) { if (--cursorCol < 0) cursorCol = 14; }						// Move cursor
		else if (keyRight) { if (++cursorCol >= 15) cursorCol = 0; }
		if (keyUp) { if (--cursorRow < 0) cursorRow = 4; }
		else if (keyDown) { if (++cursorRow >= 5) cursorRow = 0; }

		if (keyFire) {																// Select tiles
			switch (state) {
				case 1:
					// Only a cell holding a tile can be selected.
					if (board[cursorCol][cursorRow] != 0) {
						selectedCol = cursorCol; selectedRow = cursorRow; state = 2; app.playSound(0);
						// Vibration
						if (app.save.isVibraOn()) try { DeviceControl.startVibra(30, 30L); } catch (Exception e) {}
					}
					break;
				case 2:
					if (board[cursorCol][cursorRow] == 0) {							// Initiate move
						// tryMove leaves the result in pathLength and the path arrays and removes
						// its marks from the board.
						targetCol = cursorCol; targetRow = cursorRow; tryMove(selectedCol, selectedRow, targetCol, targetRow);
						if (pathLength >= 0) {
							// An adjacent target takes the tile at once and goes to state 4.
							// Otherwise the tile enters the first path cell, and pathLength
							// restarts as the walk index.
							if (pathLength == 0) { board[targetCol][targetRow] = board[selectedCol][selectedRow]; state = 4;}
							else { board[pathCols[0]][pathRows[0]] = board[selectedCol][selectedRow]; state = 3; frame = 0; tick = 0; pathLength = 0; }
							board[selectedCol][selectedRow] = 0;
							app.playSound(3);
							// Vibration
							if (app.save.isVibraOn()) try { DeviceControl.startVibra(30, 30L); } catch (Exception e) {}
						} else {
							app.playSound(4);
							// Vibration
							if (app.save.isVibraOn()) try { DeviceControl.startVibra(30, 30L); } catch (Exception e) {}
						}
					} else {
						// Fire on another tile moves the selection to it.
						selectedCol = cursorCol; selectedRow = cursorRow; app.playSound(0);
						// Vibration
						if (app.save.isVibraOn()) try { DeviceControl.startVibra(30, 30L); } catch (Exception e) {}
					}
					break;
			}
		}
		Thread.yield();
	}

	protected void spawnTiles(int amount) {															// Place random tiles
		// The request is capped at the pool, and since the pool never exceeds the empty cells, the
		// search loop below ends.
		int count = (amount > tilePool) ? tilePool : amount;
		tilePool -= count;
		while (count > 0) {
			int rx, ry; do {
				rx = Math.abs(rng.nextInt()) % 15; ry = Math.abs(rng.nextInt()) % 5;
			} while (board[rx][ry] != 0);
			// Colours 1 to 6.
			board[rx][ry] = (byte) ((Math.abs(rng.nextInt()) % 6) + 1);
			count--;
		}
	}

	protected synchronized void drawBoard(Graphics g) {												// Draw the level to the screen
		int sx = 2, sy;
		for (int rx = 0; rx < 15; rx++) {
			// Even columns are raised 9 pixels, which places their side neighbours at rows ry and
			// ry-1.
			sy = 12 + (((rx & 1) == 0) ? -9 : 0);
			for (int ry = 0; ry < 5; ry++) {
				if (board[rx][ry] > 0) {
					if ((state == 2) && (selectedCol == rx) && (selectedRow == ry)) {
						// Each colour owns four sprite entries starting at 2 + (colour-1)*4; the
						// selected tile cycles through them as frame counts down.
						sprites[0].drawEntry(g, 2 + (board[rx][ry] - 1) * 4 + 3 - (frame & 3), sx, sy, Graphics.TOP | Graphics.LEFT, 0);
					} else sprites[0].drawEntry(g, 2 + (board[rx][ry] - 1) * 4, sx, sy, Graphics.TOP | Graphics.LEFT, 0);
				} else if ((state == 5) && (board[rx][ry] < 0)) {
					// A marked value -c maps to that colour's base entry plus frame 1 to 3.
					sprites[0].drawEntry(g, 2 - ((board[rx][ry] + 1) * 4) + frame, sx, sy, Graphics.TOP | Graphics.LEFT, 0);
				}
				sy += 18;
			}
			sx += 8;
		}
	}

	protected boolean buildPath(int length) {														// Build a path from target to start
		// The mark gives the distance. Mark -3 reached the target, so two cells lie between,
		// marked -1 and -2.
		pathLength = (short) (Math.abs(length) - 1);
		if (pathLength > 0) {
			short rx = targetCol, ry = targetRow; int d;
			pathCols = new short[pathLength]; pathRows = new short[pathLength];
			// Walks back from the target through neighbours holding each mark in turn, in the
			// order right, left, down, up. Mark m lands at index -m-1, so mark -1 ends up at index
			// 0 beside the source.
			for (int scan = -pathLength; scan < 0; scan++) {
				// d is the row of the diagonal neighbours in adjacent columns: ry-1 for even
				// columns and ry+1 for odd ones.
				d = ry + (((rx & 1) == 0) ? -1 : 1);
				if (rx + 1 < 15) {
					if (board[rx + 1][ry] == scan) { rx++; pathCols[-scan - 1] = rx; pathRows[-scan - 1] = ry; continue; }
					if ((d >= 0) && (d < 5) && (board[rx + 1][d] == scan)) { rx++; ry = (short) d; pathCols[-scan - 1] = rx; pathRows[-scan - 1] = ry; continue; }
				}
				if (rx - 1 >= 0) {
					if (board[rx - 1][ry] == scan) { rx--; pathCols[-scan - 1] = rx; pathRows[-scan - 1] = ry; continue; }
					if ((d >= 0) && (d < 5) && (board[rx - 1][d] == scan)) { rx--; ry = (short) d; pathCols[-scan - 1] = rx; pathRows[-scan - 1] = ry; continue; }
				}
				if ((ry + 1 < 5) && (board[rx][ry + 1] == scan)) { ry++; pathCols[-scan - 1] = rx; pathRows[-scan - 1] = ry; continue; }
				if ((ry - 1 >= 0) && (board[rx][ry - 1] == scan)) { ry--; pathCols[-scan - 1] = rx; pathRows[-scan - 1] = ry; continue; }
			}
			return true;
		}
		return false;
	}

	protected boolean markAdjacent(int rx, int ry, byte mark) {										// Mark neighbouring locations
		// Marks empty neighbours with mark and returns whether any were marked. If the target is a
		// neighbour, buildPath gets this mark instead, and returning false ends the flood.
		boolean hit = false; int d = ry + (((rx & 1) == 0) ? -1 : 1);
		if (rx + 1 < 15) {
			if ((rx + 1 == targetCol) && (ry == targetRow)) { buildPath(mark); return false; }
			if ((rx + 1 == targetCol) && (d == targetRow)) { buildPath(mark); return false; }
			if (board[rx + 1][ry] == 0) { hit = true; board[rx + 1][ry] = mark; }
			if ((d >= 0) && (d < 5) && (board[rx + 1][d] == 0)) { hit = true; board[rx + 1][d] = mark; }
		}
		if (rx - 1 >= 0) {
			if ((rx - 1 == targetCol) && (ry == targetRow)) { buildPath(mark); return false; }
			if ((rx - 1 == targetCol) && (d == targetRow)) { buildPath(mark); return false; }
			if (board[rx - 1][ry] == 0) { hit = true; board[rx - 1][ry] = mark; }
			if ((d >= 0) && (d < 5) && (board[rx - 1][d] == 0)) { hit = true; board[rx - 1][d] = mark; }
		}
		if (ry + 1 < 5) {
			if ((rx == targetCol) && (ry + 1 == targetRow)) { buildPath(mark); return false; }
			if (board[rx][ry + 1] == 0) { hit = true; board[rx][ry + 1] = mark; }
		}
		if (ry - 1 >= 0) {
			if ((rx == targetCol) && (ry - 1 == targetRow)) { buildPath(mark); return false; }
			if (board[rx][ry - 1] == 0) { hit = true; board[rx][ry - 1] = mark; }
		}
		return hit;
	}

	protected void tryMove(int fromCol, int fromRow, int toCol, int toRow) {						// Test if there is a valid path between two points
		// Breadth-first flood: the source's empty neighbours get -1, their empty neighbours -2,
		// and so on. A marked cell is non-zero, so it is never marked twice.
		int scanMark = -1; pathCols = null; pathRows = null; pathLength = -1; System.gc();
		boolean scanning = markAdjacent(fromCol, fromRow, (byte) scanMark);
		while (scanning) {
			scanning = false;
			// Once buildPath has set pathLength, the sweep stops and the next while test ends the
			// flood.
			for (int rx = 0; (pathLength == -1) && (rx < 15); rx++) {
				for (int ry = 0; (pathLength == -1) && (ry < 5); ry++) {
					if (board[rx][ry] == scanMark) scanning |= markAdjacent(rx, ry, (byte) (scanMark - 1));
				}
			}
			scanMark--;
		}
		// Every mark is erased, so afterwards the board holds only tiles.
		for (int rx = 0; rx < 15; rx++) {
			for (int ry = 0; ry < 5; ry++) {
				if (board[rx][ry] < 0) board[rx][ry] = 0;
			}
		}
	}

	protected boolean matchHexagon(int rx, int ry) {													// Determine if a piece is surrounded by six of its kind
		// resolveMatches passes only columns 1-13 and rows 1-3, so every neighbour index is on the
		// board. Math.abs lets a neighbour already negated by an overlapping hexagon still count.
		if (board[rx][ry] <= 0) return false; int d = ry + (((rx & 1) == 0) ? -1 : 1);
		if (Math.abs(board[rx + 1][ry]) == board[rx][ry]) {
			if (Math.abs(board[rx + 1][d]) == board[rx][ry]) {
				if (Math.abs(board[rx - 1][ry]) == board[rx][ry]) {
					if (Math.abs(board[rx - 1][d]) == board[rx][ry]) {
						if (Math.abs(board[rx][ry - 1]) == board[rx][ry]) {
							if (Math.abs(board[rx][ry + 1]) == board[rx][ry]) {
								board[rx + 1][d] = board[rx - 1][d] = 
								board[rx + 1][ry] = board[rx - 1][ry] = 
								board[rx][ry + 1] = board[rx][ry - 1] = board[rx][ry] = (byte) -board[rx][ry];
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	protected boolean propagateMarks(int rx, int ry) {												// Spread marks to matching neighbours
		if (board[rx][ry] >= 0) return false; int d = ry + (((rx & 1) == 0) ? -1 : 1);
		// An odd column in row 4 has no row 5; an even column in row 0 already gives -1.
		if (d >= 5) d = -1;																				// Out of bounds
		boolean mark = false;
		if (rx + 1 < 15) {
			// A neighbour of the marked tile's colour takes the same negative value.
			if (board[rx + 1][ry] == -board[rx][ry]) { board[rx + 1][ry] = board[rx][ry]; mark = true; }
			if ((d >= 0) && (board[rx + 1][d] == -board[rx][ry])) { board[rx + 1][d] = board[rx][ry]; mark = true; }
		}
		if (rx - 1 >= 0) {
			if (board[rx - 1][ry] == -board[rx][ry]) { board[rx - 1][ry] = board[rx][ry]; mark = true; }
			if ((d >= 0) && (board[rx - 1][d] == -board[rx][ry])) { board[rx - 1][d] = board[rx][ry]; mark = true; }
		}
		if (ry + 1 < 5) {
			if (board[rx][ry + 1] == -board[rx][ry]) { board[rx][ry + 1] = board[rx][ry]; mark = true; }
		}
		if (ry - 1 >= 0) {
			if (board[rx][ry - 1] == -board[rx][ry]) { board[rx][ry - 1] = board[rx][ry]; mark = true; }
		}
		return mark;
	}

	protected boolean resolveMatches() {															// Destroy matching tiles
		boolean matched = false, spread; int count = 0, gained = 0;
		// Only interior cells can be a hexagon centre with all six neighbours on the board.
		for (int ry = 1; ry < 4; ry++) {																// Check for centerpieces
			for (int rx = 1; rx < 14; rx++) {
				if (matchHexagon(rx, ry)) matched = true;
			}
		}
		if (!matched) return false;																		// Nothing matched
		// Sweeps repeat until one adds nothing, so the whole connected same-colour group around
		// each hexagon ends up marked.
		do {																							// Grow explosion
			spread = false;
			for (int ry = 0; ry < 5; ry++) {
				for (int rx = 0; rx < 15; rx++) {
					if (propagateMarks(rx, ry)) spread = true;
				}
			}
		} while (spread);
		for (int ry = 0; ry < 5; ry++) {																// Count matching pieces
			for (int rx = 0; rx < 15; rx++) {
				if (board[rx][ry] < 0) count++;
			}
		}
		// Up to 7 tiles score 1 each. Beyond that it is 7 plus 2, 3, … up to count-6. For example
		// 9 tiles give 7 + 3 + 2 = 12.
		if (count > 7) {
			gained = 7; score += gained;
			// Eight tiles give 7 + 2 = 9, and the minimum match of seven gives 7.
			for (int points = count - 6; points > 1; points--) { score += points; gained += points; }
		} else { score += count; gained = count; }											// Add point(s)
		if (gained > 0) { floatText = "+" + gained; floatTimer = 5; floatLife = 8; }
		// Cleared tiles return to the pool now, though they stay on the board as negatives until
		// clearMarks.
		tilePool += count;
		return count > 0;
	}

	protected void clearMarks() {																	// Clean up the board
		for (int ry = 0; ry < 5; ry++) {
			for (int rx = 0; rx < 15; rx++) {
				if (board[rx][ry] < 0) board[rx][ry] = 0;
			}
		}
	}
}
