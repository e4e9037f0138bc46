/*
 * Draws a 96x65 full-screen view showing either a small circle with two hands or up to two soft
 * key labels, and turns left and right soft key presses into command callbacks. setCommands orders
 * the two commands, reads their labels and maps special label strings to a kind that drawLabel
 * uses to choose between a text box and a resource image. showingIcon is shared state: it starts
 * true, reset sets it back, and showNotify clears it. While it is true, no labels are drawn and no
 * keys are dispatched.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// Full-screen canvas that draws the soft key labels and forwards soft key presses to a command listener
class MenuCanvas extends FullCanvas {
	App app;
	public int rowHeight;
	public int buttonWidth;
	protected String[] labels = { null, null };
	/**
	 * Kind per slot: 0 text, 1 and 2 select image, 3 OK image, 5 draw nothing.
	 */
	protected int[] labelKinds = { 0, 0 };
	Command[] commands = { null, null };
	CommandListener listener;
	protected boolean showingIcon;
	protected boolean paused;
	protected boolean iconEnabled;
	public MenuCanvas(App app, boolean useIcon)
	{
		this.app = app;
		rowHeight = this.app.lineHeight + 2;
		// Every text button has this one fixed width: the width of "_select" plus 2 pixels.
		buttonWidth = App.font.stringWidth("_select") + 2;
		showingIcon = true;
		paused = false;
		iconEnabled = useIcon;
	}
	protected synchronized void paint(Graphics g)
	{
		drawContents(g);
	}
	protected void drawIcon(Graphics g)
	{
		int x0, y0, r;
		x0 = 48;
		y0 = 32;
		r = 5;
		g.setColor(0xFFFFFF);
		g.fillArc(x0 - r - 1, y0 - r - 1, 2 * r + 3, 2 * r + 3, 0, 360);
		g.setColor(0x0);
		g.drawArc(x0 - r, y0 - r, 2 * r, 2 * r, 0, 360);
		g.drawLine(x0, y0, x0, y0 - r + 2);
		g.drawLine(x0, y0, x0 + r - 3, y0);
	}
	protected void drawContents(Graphics g)
	{
		g.setClip(0, 0, 96, 65);
		if (showingIcon) {
			if (iconEnabled) {
				drawIcon(g);
			}
		} else {
			// Kind 5 comes from the "_empty" label and leaves the slot blank.
			if (labels[0] != null && labelKinds[0] != 5) {
				drawLabel(g, labels[0], 0, labelKinds[0]);
			}
			if (labels[1] != null && labelKinds[1] != 5) {
				drawLabel(g, labels[1], 1, labelKinds[1]);
			}
		}
	}
	/**
	 * Puts a SCREEN command with priority 1 on the left soft key (slot 0) and the other command on
	 * the right; if neither qualifies, a non-null first command goes on the right.
	 */
	protected void setCommands(Command c0, Command c1, CommandListener l)
	{
		// Example: c0 is an ITEM and c1 is a SCREEN with priority 1, so c0 fails the test and goes
		// right while c1 goes left.
		if (c0 != null) {
			if (c0.getCommandType() == Command.SCREEN
				&& c0.getPriority() == 1) {
				commands[0] = c0;
				commands[1] = c1;
			} else {
				commands[0] = c1;
				commands[1] = c0;
			}
		} else {
			if (c1 != null) {
				if (c1.getCommandType() == Command.SCREEN
					&& c1.getPriority() == 1) {
					commands[0] = c1;
					commands[1] = c0;
				} else {
					commands[0] = c0;
					commands[1] = c1;
				}
			} else {
				commands[0] = c0;
				commands[1] = c1;
			}
		}
		listener = l;
		if (commands[0] != null) {
			labels[0] = commands[0].getLabel();
		} else {
			labels[0] = null;
		}
		if (commands[1] != null) {
			labels[1] = commands[1].getLabel();
		} else {
			labels[1] = null;
		}
		// A null slot keeps its old kind, which is harmless because drawContents checks the label
		// for null first.
		for (int i = 0; i < 2; ++i) {
			if (commands[i] != null) {
				if (labels[i].equals("_selectB")) {
					labelKinds[i] = 1;
				} else if (labels[i].equals("_selectW")) {		
					labelKinds[i] = 2;
				} else if (labels[i].equals("OK")) {
					labelKinds[i] = 3;
				} else if (labels[i].equals("_empty")) {
					labelKinds[i] = 5;
				} else {
					labelKinds[i] = 0;
				} 
			}
		}
	}
	/**
	 * kind is the slot (0 left, 1 right), and symbol is that slot's entry from labelKinds.
	 */
	protected void drawLabel(Graphics g, String s, int kind, int symbol)
	{
		int x0, y0;
		if (s == null)
			return;
		int icon = -1;
		int step;
		if (kind == 0) {
			x0 = 0;
			step = Graphics.LEFT;
		} else {
			x0 = 95;
			step = Graphics.RIGHT;
		}
		switch (symbol) {
		case 0:    // text label
			y0 = 65 - rowHeight;
			// For the right slot, x0 starts at 95 and is shifted left by buttonWidth. With a width
			// of 30, the box starts at 65.
			if (x0 > 0) {
				x0 -= buttonWidth;
			}
			g.setColor(0X0);
			g.fillRect(x0, y0, buttonWidth + 2, rowHeight);
			g.setColor(0XFFFFFF);
			g.setFont(App.font);
			// The pre-increment drops the text 1 pixel below the top of the black box.
			g.drawString(s, x0+buttonWidth/2 + 1, ++y0, 
				Graphics.TOP | Graphics.HCENTER);
			return;
		case 1:    // selectB
			icon = 1;
			break;
		case 2:    // selectW
			icon = 1;
			break;
		case 3:    // OK
			icon = 2;
			break;
		case 5:    // empty (no labels or icons)
			return;
		}
		if (icon < 0)
			return;
		// Images anchor to the bottom row, left-aligned at x 0 or right-aligned at x 95.
		app.resources.drawEntry(g, icon, x0, 64, Graphics.BOTTOM | step);
	}
	protected void keyPressed(int keyCode){
		// Presses are ignored until showNotify has cleared showingIcon.
		if ((! showingIcon) && isShown()) {
			switch (keyCode) {
			case -6:    // left soft key
				if (commands[0] != null) {
					listener.commandAction(
						commands[0], this);
				}
				break;
			case -7:    // right soft key
				if (commands[1] != null) {
					listener.commandAction(
						commands[1], this);
				}
				break;
			}
		}
	}
	protected void reset()
	{
		showingIcon = true;
		paused = false;
		if (iconEnabled) {
			repaint();
			// Forces the icon to paint before returning, rather than waiting for a later paint.
			serviceRepaints();
			Thread.yield();
		}
	}
	public void hideNotify()
	{
		// The app is paused only if labels were already showing when the canvas was hidden.
		if (! showingIcon) {
			paused = true;
			app.pauseApp();
		} else {
			paused = false;
		}
	}
	public void showNotify()
	{
		app.startApp();
		showingIcon = false;
	}
}
