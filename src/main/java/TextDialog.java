/*
 * Shows a block of text either as an animated dialog box over the app background (modes 0-2) or as
 * a full-screen page (mode 3), paged with the up and down keys. show() fills all the display
 * fields through setText(), which splits the text into line offsets and sizes the box, and
 * startOpen() or startClose() put the box into a state. animate() is then called repeatedly to
 * step that state machine: 1 grows the box, 4 fades the text in, 2 stays open, 5 fades out, 3
 * shrinks, and 0 means closed. The paint methods read the same fields and are synchronized.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextDialog extends BaseCanvas {
	protected App app;
	protected String text;
	protected short topLine, linesVisible;

	protected static final Font font 
	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected short lineHeight;

	protected short textWidth = 112, boxX = 14, boxHeight;
	protected short openHeight, closedHeight, boxTop;
	protected short openTop, closedTop;
	private int backColor = 0xfffbea, borderColor;
	private boolean bordered;
	private int anchor = Graphics.TOP | Graphics.LEFT,
	align;
	protected short textX, textY;

	// states
	protected byte state = 1;

	/**
	 * Start offset of each line, plus one extra entry, so line y is text.substring(lineOffsets[y],
	 * lineOffsets[y + 1] - 1); lineCount + 1 entries.
	 */
	protected short[] lineOffsets;
	protected short lineCount;

	Image image;
	private int iconSet, iconIndex = -1;
	private boolean loading, rebuilding;

	/**
	 * Text colours from lightest to black; shadeIndex steps along this array to fade text in and
	 * out, and being static it is shared by every instance.
	 */
	protected static final int[] shades = {
		0xbfbfaf, 0x7f7f75, 0x3f3f3a, 0x000000
	};

	protected static int shadeIndex;

	// 0-2: animated dialog box, 3: full-screen text
	protected byte mode;

	public TextDialog(
		App app, String text, int anchor, 
		int textX, int textY, int reserved, int iconSet, 
		int iconIndex, int align, boolean spinner, 
		int borderColor, boolean bordered, Image image
	) {
        super(app, spinner);
        this.app = app;
		lineHeight = (short) font.getHeight();
		
		this.show(
			text, anchor, textX, textY, reserved, iconSet,
			iconIndex, align, spinner, borderColor, 
			bordered, image
		);
		
		boxTop = closedTop;
		boxHeight = closedHeight;
   	}

	// the fifth argument is not used
	public void show(
		String text, int anchorIn, 
		int textX, int textY, int reserved, int iconSet, 
		int iconIndex, int align, boolean spinner, 
		int borderColor, boolean bordered, Image image
	) {
		// loading makes paint() draw the spinner while the fields are replaced, and rebuilding
		// makes animate() return at once, so no frame works on half-set state.
		loading = true;
		this.repaint();
		serviceRepaints();
		Thread.yield();

		mode = app.screenState;
		if (mode == 3)
			startOpen();

		rebuilding = true;
		reset();
		topLine = 0;

		this.showSpinner = spinner;
		// setText() reads mode, so mode must be set before this call.
		setText(text);
		this.borderColor = borderColor;
		this.bordered = bordered;
		// A value of -1 keeps the previous anchor; any other value is always combined with TOP.
		if (anchorIn != -1)
			this.anchor = anchorIn | Graphics.TOP;
		this.iconSet = iconSet;
		this.iconIndex = iconIndex;
		this.align = align;
		this.image = image;
		this.textY = (short) (textY == -1 ? 0 : textY);
		this.textX = (short) textX;

		rebuilding = false;
		loading = false;
		this.repaint();
		serviceRepaints();
		Thread.yield();
	}

	/**
	 * Counts lines, builds the offsets, then in dialog modes computes the open box height and
	 * centred top, or in full-screen mode only the number of visible lines.
	 */
	protected void setText(String text) {
		this.text = text;

		lineCount = 0;
		// A line ends at each '\n' or at the last character; a final '\n' counts once, and empty
		// text gives lineCount 0 with offsets {0}.
		for (short i = 0; i < text.length(); i++) 
			if (text.charAt(i) == '\n' || i == text.length() - 1)
				lineCount++;
		lineOffsets = new short[lineCount + 1];
		lineOffsets[0] = 0;
		short count = 1;
		// After a final non-newline character the offset is i + 2, so the "- 1" in the paint
		// methods still includes that character. For "ab\ncd" the offsets are {0, 3, 6}, which
		// draws "ab" and "cd".
		for (short i = 0; i < text.length(); i++) 
			if (text.charAt(i) == '\n') 
				lineOffsets[count++] = (short) (i + 1);
			else if (i == text.length() - 1)
				lineOffsets[count++] = (short) (i + 2);

		switch (mode) {
			case 0: case 1: case 2:
				openHeight = 1;
				int maxHeight = 128 - app.resources.entryHeight(5);
				maxHeight -= app.resources.entryHeight(6);
				maxHeight -= 4;
				// Adds one line step per line until the space left between the top and bottom
				// pieces is used up, then backs off one step if it went over. With lineHeight 12
				// and maxHeight 104, eight lines reach 105, which drops to 92, giving openTop 18
				// and linesVisible 93 / 13 = 7.
				for (short i = 0; i < lineCount && openHeight
				< maxHeight; i++)
					if (lineOffsets[i + 1] - lineOffsets[i] != 0)
						openHeight += lineHeight + 1;
				if (openHeight >= maxHeight)
					openHeight -= lineHeight + 1;
				openTop = (short) ((128 - openHeight) / 2);
				// Closed means zero height at the middle of the 128-pixel screen, which the open
				// and close animations grow from and shrink to.
				closedTop = 64;
				closedHeight = 0;
				linesVisible = (short) ((openHeight + 1) 
					/ (lineHeight + 1));
			break;

			case 3:
				linesVisible = (short) ((124 - app.resources.entryHeight(2))
				/ (lineHeight + 1));
			break;
        }
	}


	/**
	 * Drops the text, offsets and image so System.gc() can reclaim them; after this the paint
	 * methods must not be asked to draw text.
	 */
	protected void reset() {
		image = null;
		text = null;
		lineOffsets = null;
		lineCount = 0;
		System.gc();
	}

	protected synchronized void paintIcon(
		Graphics g, int top, int bottom, int left, int right
	) {
		if (iconIndex >= 0 || image != null) {
			int w, h;
			if (image != null) {
				w = image.getWidth();
				h = image.getHeight();
			} else {
				w = app.gameCanvas.sprites[iconSet].entryWidth(iconIndex);
				 h = app.gameCanvas.sprites[iconSet].entryHeight(iconIndex);
			}

			// Places the icon inside the given bounds according to the align flags. Unless TOP is
			// set, it sits above the space reserved for resource entry 2 at the bottom.
			int iconY;
			if ((align & Graphics.TOP) == Graphics.TOP)
				iconY = top + 2;
			else {
				iconY = bottom - 2 - app.resources.entryHeight(2) - h;
				if ((align & Graphics.VCENTER) == Graphics.VCENTER)
					iconY /= 2;
			}

			int iconX;
			if ((align & Graphics.LEFT) == Graphics.LEFT)
				iconX = left + 2;
			else {
				iconX = right - 2 - w;
				if ((align & Graphics.HCENTER) == Graphics.HCENTER)
					iconX /= 2;
			}

			if (iconIndex >= 0)
				app.gameCanvas.sprites[iconSet].drawEntry(
					g, iconIndex, iconX, iconY, Graphics.TOP | Graphics.LEFT
				);
			if (image != null)
				g.drawImage(image, iconX, iconY, Graphics.TOP | Graphics.LEFT);
				
			// Puts back the box clip, which the caller's text drawing assumes.
			g.setClip(boxX - 2, boxTop, textWidth + 4, boxHeight);
		}
	}

	protected synchronized void paintFullScreen(Graphics g) {
		g.setClip(0, 0, 128, 128);
		g.setColor(backColor);
		g.fillRect(0, 0, 128, 128);

		if (bordered) {
			g.setColor(borderColor);
			g.drawRect(0, 0, 127, 127);
		}

		paintIcon(g, 2, 125, 2, 125);

		g.setColor(shades[shadeIndex]);
		g.setFont(font);

		// lines of text
		int lineSpace = lineHeight + 1;

		int lineY = textY;
		g.setClip(0, 0, 128, 128);

		// draw visible lines
		for (int y = topLine, screenLine = 0; y < lineCount
		&& screenLine < linesVisible; y++, screenLine++) {
			g.drawString(
				text.substring(lineOffsets[y], lineOffsets[y + 1] - 1),
				textX, lineY, anchor
			);
			lineY += lineSpace;
		}

		// more text up or down?
		boolean textUp = topLine > 0, textDown = topLine + linesVisible < lineCount;

		// draw down/up arrow (entries 3 and 4)
		if (textDown)
			app.resources.drawEntry(
				g, 3, 64, 125, 
				Graphics.BOTTOM | (textUp ? Graphics.LEFT : Graphics.HCENTER)
			);
		if (textUp)
			app.resources.drawEntry(
				g, 4, 64, 125, 
				Graphics.BOTTOM | (textDown ? Graphics.RIGHT : Graphics.HCENTER)
			);
	}

	protected synchronized void paintDialog(Graphics g) {
		short boxTop = this.boxTop;
		int boxBottom = boxTop + boxHeight;
		short boxLeft = boxX;
		int boxRight = boxX + textWidth;

		// 4 background areas
		g.setClip(0, 0, 128, boxTop);
		g.drawImage(
			this.app.background, 0, 0, 
			Graphics.TOP | Graphics.LEFT
		);

		g.setClip(0, boxBottom, 128, 128 - boxBottom);
		g.drawImage(
			this.app.background, 0, 0, 
			Graphics.TOP | Graphics.LEFT
		);

		g.setClip(0, boxTop, boxLeft, boxHeight);
		g.drawImage(
			this.app.background, 0, 0, 
			Graphics.TOP | Graphics.LEFT
		);

		g.setClip(boxRight, boxTop, 128 - boxRight, boxHeight);
		g.drawImage(
			this.app.background, 0, 0, 
			Graphics.TOP | Graphics.LEFT
		);

		// piece above the box
		app.resources.drawEntry(
			g, 5, boxX - 13, boxTop - 
			app.resources.entryHeight(5), 
			Graphics.TOP | Graphics.LEFT
		);

		// piece below the box
		app.resources.drawEntry(g, 6, 
		boxX - 13, boxTop + boxHeight , 
		Graphics.TOP | Graphics.LEFT);

		if (boxHeight > 0) {
			g.setClip(boxX - 2, boxTop, textWidth + 4, boxHeight);
			g.setColor(0xfffbea);
			g.fillRect(boxX, boxTop, textWidth, boxHeight);

			// frame
			g.setColor(0x997c69);
			g.drawRect(boxX - 2, boxTop - 1, textWidth + 2, boxHeight + 2);
			g.setColor(0xebddcb);
			g.drawRect(boxX - 1, boxTop - 1, textWidth, boxHeight + 2);

			// icon
			paintIcon(g, boxTop, boxBottom, boxLeft, boxRight);

			// Text is drawn only while fading in (4), fully open (2) or fading out (5), not while
			// the box grows or shrinks.
			switch (state) {
				case 2: case 4: case 5:
					g.setColor(shades[shadeIndex]);
					g.setClip(boxX, boxTop, textWidth, boxHeight);
					g.setFont(font);

					// lines of text
					int lineSpace = lineHeight + 1;

					int lineY = boxTop + textY;

					// draw visible lines
					for (int y = topLine, screenLine = 0; y < lineCount
					&& screenLine < linesVisible; y++, screenLine++) {
						g.drawString(
							text.substring(lineOffsets[y], lineOffsets[y + 1] - 1),
							textX, lineY, anchor
						);
						lineY += lineSpace;
					}
				break;
			}

			// more text up or down?
			boolean textUp = topLine > 0, 
			textDown = topLine + linesVisible < lineCount;

			// draw down/up arrow (entries 3 and 4)
			if (textDown)
				app.resources.drawEntry(
					g, 3, boxX + textWidth / 2, boxTop + boxHeight + 4, 
					Graphics.TOP | Graphics.RIGHT
				);
			if (textUp)
				app.resources.drawEntry(
					g, 4, boxX + textWidth / 2, boxTop - 5, 
					Graphics.BOTTOM | Graphics.RIGHT
				);
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	protected synchronized void paint(Graphics g) {
		switch (mode) {
			case 0:
			case 1:
			case 2:
				paintDialog(g);
			break;

			case 3:
				paintFullScreen(g);
			break;
        }

		app.resources.drawEntry(
			g, 3, 
			2, 126, Graphics.BOTTOM | Graphics.LEFT
		);

		if (loading)
			this.drawSpinner(g);
		else
			super.drawCommands(g);
	}


	// (non-Javadoc)
	// @see javax.microedition.lcdui.Canvas#keyPressed(int)
	public void keyPressed(int keyCode) {
		// While the canvas is busy, keys are ignored.
		if (busy)
			return;
	
		super.keyPressed(keyCode);
		if (!isShown())
			return;

		// turn cell keys to game keys
		boolean repaint = false;
		int gameAction = getGameAction(keyCode);

		// Number keys 2/4 and 6/8 act as up and down and 5 as fire, whatever getGameAction
		// returned; -6 and -7 are cleared so they cause no action here.
		switch (keyCode) {		// general keys
			case Canvas.KEY_NUM2: case Canvas.KEY_NUM4:
				gameAction = Canvas.UP;
			break;

			case Canvas.KEY_NUM6: case Canvas.KEY_NUM8:
				gameAction = Canvas.DOWN;
			break;

			case Canvas.KEY_NUM5:
				gameAction = Canvas.FIRE;
			break;

			case -6: case -7:		// soft keys: no game action
				gameAction = 0;
			break;
		}

		// handle game keys
		switch (gameAction) {
			case Canvas.UP: {
				// Scrolls by a whole page. From topLine 3 with 7 lines visible, up gives -4 and is
				// refused, so the view stays put.
				short topLine = (short) (this.topLine - linesVisible);
				if (topLine >= 0) {
					this.topLine = topLine;
					repaint = true;
				}
			} 
			break;

			case Canvas.DOWN: {
				short topLine = (short) (this.topLine + linesVisible);
				if (topLine < lineCount) {
					this.topLine = topLine;
					repaint = true;
				}
			}
			break;

			case Canvas.FIRE: {
				// Fire selects the first command only once the dialog is fully open.
				if (state == 2)
					app.commandAction(commands[0], this);
			}
			break;
		}

		if (repaint) {
			this.repaint();
			serviceRepaints();
		}
		Thread.yield();
	}

	protected void animate() {
		if (rebuilding) return;
		Thread.yield();

		switch (state) {
			case 0: case 2: 
				return;

			case 1: {
				// Grows the box 5 pixels upward and 10 taller per frame, which keeps it centred,
				// and clamps it to the open size on the frame that reaches or passes it.
				boxTop -= 5;
				boxHeight += 10;

				if (boxTop <= openTop || boxHeight >= openHeight) {
					boxTop = openTop;
					boxHeight = openHeight;
					shadeIndex = 0;
					state = 4;
				}
			}
			break;

			case 3: {
				boxTop += 5;
				boxHeight -= 10;

				// Once fully shrunk, the dialog passes the display to the menu screen and frees
				// its text. It returns before the repaint below because this canvas is no longer
				// current.
				if (boxTop >= closedTop || boxHeight <= closedHeight) {
					boxTop = closedTop;
					boxHeight = closedHeight;
					state = 0;
					setBusy();
					app.menuScreen.reset();
					app.display.setCurrent(app.menuScreen);
					app.menuScreen.repaint();
					app.menuScreen.serviceRepaints();
					reset();
					return;
				}
			}
			break;

			case 4: {
				if (shadeIndex + 1 < shades.length)
					shadeIndex++;
				else
					state = 2;
			} 
			break;

			case 5: {
				if (shadeIndex > 0)
					shadeIndex--;
				else
					state = 3;
			} 
			break;
		}

		repaint();
		serviceRepaints();
		Thread.yield();
	}

	/**
	 * Dialog modes start closed and run the full open animation. Full-screen mode skips it,
	 * starting at the darkest shade in state 2.
	 */
	protected void startOpen() {
		switch (mode) {
			case 0: case 1: case 2:
				shadeIndex = 0;
				state = 1;
				boxTop = closedTop;
				boxHeight = closedHeight;
			break;

			case 3:
				shadeIndex = shades.length - 1;
				state = 2;
				boxTop = openTop;
				boxHeight = openHeight;
			break;
		}
	}

	/**
	 * Dialog modes fade the text out (state 5) before shrinking. Full-screen mode jumps straight
	 * to the closed size in state 3, which hands over to the menu screen on the next animate()
	 * call.
	 */
	protected void startClose() {
		switch (mode) {
			case 0: case 1: case 2:
				shadeIndex = shades.length - 1;
				state = 5;
				boxTop = openTop;
				boxHeight = openHeight;
			break;

			case 3:
				boxTop = closedTop;
				boxHeight = closedHeight;
				state = 3;
			break;
		}	
	}
}
