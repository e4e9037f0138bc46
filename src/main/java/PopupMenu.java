/*
 * Shows a centred popup list over the app's background image and runs it through a fixed cycle.
 * The box grows from a zero-height bar at the middle of the screen, fades its text in through the
 * shades, and waits while the player moves the highlight and presses fire. It then fades the text
 * out, shrinks back and calls the app's onMenuAction. The state byte picks the step, and each
 * animate call advances one step and repaints. paint reads the geometry fields that animate
 * changes, while keyPressed changes only the selection and passes fire to the app's command
 * handler once the menu is open.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PopupMenu extends BaseCanvas {

	protected App app;
	protected String lines[];
	/**
	 * Index into lines of the highlighted item; index 0 is the title, so navigation keeps it
	 * within 1..lines.length-1.
	 */
	protected int selected = 1;

	protected final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected short lineHeight;

	private short boxWidth = 108;
	private short boxX = 15;

	private short currentHeight;
	private short contentHeight;
	private short closedHeight;

	private short currentY;
	private short openY;
	private short closedY;

	/**
	 * Starts in expanded, the growing step, so a new menu animates open from its closed geometry.
	 */
	protected byte state = expanded;
	protected final static byte inactive = 0;
	public final static byte expanded = 1;
	public final static byte open = 2;
	public final static byte selecting = 3;
	protected final static byte opening = 4;
	protected final static byte closing = 5;
	protected final static byte background = 6;

	protected final static int shades[] = {0xBFBFAF, 0x7F7F75, 0x3F3F3A, 0x000000};
	/**
	 * Static, so the current text shade is shared by every PopupMenu instance; it indexes shades,
	 * which run from light to black.
	 */
	protected static int shadeIndex = 0;

	/**
	 * Geometry is computed first so the box can start at its closed position, a zero-height bar at
	 * y 64.
	 */
	public PopupMenu(App app, String strings[]) {
		super(app, true);
		this.app = app;
		lineHeight = (short) font.getHeight();
		layoutLines(strings);
		currentY = closedY;
		currentHeight = closedHeight;
	}

	/**
	 * Empty strings take no height. Example: with lineHeight 11 and four non-empty lines,
	 * contentHeight is 5 + 4 × 12 = 53 and openY is (128 − 53) / 2 = 37, which centres the open
	 * box on a 128-pixel-tall area.
	 */
	protected void layoutLines(String strings[]) {

		lines = strings;

		contentHeight = 5;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() == 0) {
				continue;
			}
			contentHeight += lineHeight + 1;
		}

		openY = (short) ((128 - contentHeight) / 2);
		closedY = 64;
		closedHeight = 0;
	}

	protected synchronized void paint(Graphics g) {

		final short top = currentY;
		final int bottom = currentY + currentHeight;
		final short left = boxX;
		final int right = boxX + boxWidth;

		// The background state paints only the background image, with no box, entries or commands.
		if (state == background) {

			g.setClip(0, 0, 128, 128);
			g.drawImage(app.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}

		// The background is redrawn only in the four strips around the box, leaving the box area
		// for the fill below.
		g.setClip(0, 0, 128, top);
		g.drawImage(app.background, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, bottom, 128, 128 - bottom);
		g.drawImage(app.background, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, top, left, currentHeight);
		g.drawImage(app.background, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setClip(right, top, 128 - right, currentHeight);
		g.drawImage(app.background, 0, 0, Graphics.TOP | Graphics.LEFT);

		app.resources.drawEntry(g, 9, boxX - 13, currentY - app.resources.entryHeight(5), Graphics.TOP | Graphics.LEFT);
		app.resources.drawEntry(g, 10, boxX - 13, currentY + currentHeight, Graphics.TOP | Graphics.LEFT);

		if (currentHeight > 0) {

			g.setClip(boxX - 2, currentY, boxWidth + 4, currentHeight);
			g.setColor(0x00FFFBEA);
			g.fillRect(boxX, currentY, boxWidth, currentHeight);

			g.setColor(0x00997C69);
			g.drawRect(boxX - 2, currentY - 1, boxWidth + 3, currentHeight + 2);

			g.setColor(0x00EBDDCB);
			g.drawRect(boxX - 1, currentY - 1, boxWidth + 1, currentHeight + 2);

			switch (state) {

				case open:
				case opening:
				case closing:

					// Text colour comes from the fade step; lines[0] is drawn as a title above a
					// rule, and the items start 3 pixels below that rule.
					g.setColor(shades[shadeIndex]);
					g.setFont(font);

					final short lineH = (short) (lineHeight + 1);

					int y = currentY + 1;
					final int x = boxX + boxWidth / 2;
					g.setClip(boxX, currentY, boxWidth, currentHeight);
					g.drawString(lines[0], x, y, Graphics.TOP | Graphics.HCENTER);
					y += lineH;
					g.drawLine(boxX + 4, y, boxX + boxWidth - 5, y);

					y += 3;

					for (int i = 1; i < lines.length; i++) {

						// An empty line cancels the advance that follows it, so it takes no
						// vertical space, matching layoutLines.
						if (lines[i].length() == 0) {
							y -= lineH;
						} else if (i == selected && state == open) {

							g.fillRect(boxX + 2, y - 1, boxWidth - 4, lineH + 1);
							g.setColor(0x00FEFEFE);
							g.drawString(lines[i], x, y, Graphics.TOP | Graphics.HCENTER);
							// Setting black restores the text colour, because this instance's
							// animate sets open only once shadeIndex is at the last shade, which
							// is black.
							g.setColor(0);
						} else {
							g.drawString(lines[i], x, y, Graphics.TOP | Graphics.HCENTER);
						}

						y += lineH;
					}
			}
		}
		app.resources.drawEntry(g, 3, 2, 126, Graphics.BOTTOM | Graphics.LEFT);

		super.drawCommands(g);
	}

	public void keyPressed(int keyCode) {

		if (busy) {
			return;
		}

		// The base class sees the key first; if that hides this canvas, the menu does nothing
		// more.
		super.keyPressed(keyCode);
		if (!this.isShown()) {
			return;
		}

		int action = getGameAction(keyCode);

		// Key codes -6 and -7 get no action here; number keys 2 and 4 move up, 6 and 8 move down,
		// and 5 fires.
		switch (keyCode) {

			case -7:
			case -6:
				action = 0;
				break;
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM4:
				action = Canvas.UP;
				break;

			case Canvas.KEY_NUM5:
				action = Canvas.FIRE;
				break;

			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM8:
				action = Canvas.DOWN;
				break;
		}

		boolean repaint = false;

		switch (action) {

			case Canvas.UP:
				// Moves up, wrapping from 1 to the last line and skipping empty lines, so it needs
				// at least one non-empty line after the title.
				do {

					selected--;
					if (selected < 1) {
						selected = lines.length - 1;
					}
				} while (lines[selected].length() == 0);
				repaint = true;
				break;

			case Canvas.DOWN:
				do {

					selected++;
					if (selected >= lines.length) {
						selected = 1;
					}
				} while (lines[selected].length() == 0);
				repaint = true;
				break;

			case Canvas.FIRE:
				// Fire is ignored while the box is still moving or fading.
				if (state == open) {
					app.commandAction(commands[0], this);
				}
				break;
		}

		if (repaint) {
			this.repaint();
			this.serviceRepaints();
		}

		Thread.yield();
	}

	protected void animate() {

		Thread.yield();

		switch (state) {

			case expanded:
				// Moving up 5 while growing by 10 keeps the box centred on y 64. Example: with
				// openY 37 and contentHeight 53, the sixth step reaches y 34, which snaps to 37
				// and 53.
				currentY -= 5;
				currentHeight += 10;
				if (currentY <= openY || currentHeight >= contentHeight) {
					currentY = openY;
					currentHeight = contentHeight;
					shadeIndex = 0;
					state = opening;
					break;
				} else {
					break;
				}

			case opening:
				// Takes one shade per call, three steps from light to black, and then the menu
				// becomes open.
				if (shadeIndex + 1 < shades.length) {
					shadeIndex += 1;
					break;
				}
				state = open;
				break;

			case open:
			case inactive:
				return;

			case selecting:
				currentY += 5;
				currentHeight -= 10;

				if (currentY >= closedY || currentHeight <= closedHeight) {

					currentY = closedY;
					currentHeight = closedHeight;
					state = inactive;

					// The closed frame is painted before onMenuAction, so the app acts only after
					// the menu has visibly gone.
					repaint();
					serviceRepaints();
					Thread.yield();
					app.onMenuAction(this);
					return;
				} else {
					break;
				}

			case closing:
				if (shadeIndex > 0) {
					shadeIndex -= 1;
					break;
				}
				state = selecting;
				break;
		}

		repaint();
		serviceRepaints();
		Thread.yield();
	}

	/**
	 * Puts the menu back at its closed geometry in the growing state so it can be shown again.
	 */
	protected void reset() {
		shadeIndex = 0;
		state = expanded;
		currentY = closedY;
		currentHeight = closedHeight;
	}

	/**
	 * Jumps to the fully open box with black text in the closing state, so the following animate
	 * calls fade the text out, shrink the box and then call onMenuAction.
	 */
	protected void showExpanded() {
		shadeIndex = shades.length - 1;
		state = closing;
		currentY = openY;
		currentHeight = contentHeight;
	}
}
