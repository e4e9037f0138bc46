/*
 * Provides a full-screen 128×128 base canvas that draws two soft-key labels in the bottom corners
 * and sends the left and right soft keys (-6 and -7) to a command listener. setCommands puts the
 * two commands into left and right slots, records their labels and maps special labels to types,
 * which drawCommand draws either as a boxed text button or as an image from app.resources. A busy
 * flag is set by the constructor and by setBusy and cleared by showNotify. While it is set, keys
 * are ignored and the labels are replaced by an optional spinner. hideNotify and showNotify link
 * the canvas's visibility to pausing and starting the app.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

class BaseCanvas extends FullCanvas {
    /**
     * Shared app object; this class reads its font, lineHeight, resources and display.
     */
    App app;

    /**
     * The text button box is sized from the app font: one line plus 2 px high, and as wide as
     * "_select" plus 2 px.
     */
    public int buttonHeight, buttonWidth;
    // index 0 is the left soft key, index 1 the right one
    protected String[] labels = {null, null};
    // label types: 0 text, 1 and 2 select icons, 3 OK icon, 5 empty
    protected int[] labelTypes = {0, 0};
    /**
     * Slots parallel to labels: index 0 is fired by the left soft key, index 1 by the right one.
     */
    Command[] commands = {null, null};
    CommandListener listener;

    /**
     * busy starts true and stays so until the first showNotify; showSpinner is fixed by the
     * constructor.
     */
    protected boolean busy, paused, showSpinner;

    public BaseCanvas(App app, boolean spinner) {
        this.app = app;
        buttonHeight = app.lineHeight + 2;
        buttonWidth = app.font.stringWidth("_select") + 2;

        busy = true;
        paused = false;
        showSpinner = spinner;
    }

    protected synchronized void paint(Graphics g) {
        drawCommands(g);
    }

    protected void drawSpinner(Graphics g) {
        // Centered at (64, 64), the middle of the 128-pixel screen, with radius 7.
        int x = 64, y = 64, r = 7;

        g.setColor(0xFEFEFE);
        // A white disc one pixel wider than the outline clears the area under the circle before
        // the outline and its two hands are drawn.
        g.fillArc(x - r - 1, y - r - 1, r * 2 + 3, r * 2 + 3, 0, 360);
        g.setColor(0);
        g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
        g.drawLine(x, y, x, y - r + 2);
        g.drawLine(x, y, x + r - 3, y);
    }

    protected void drawCommands(Graphics g) {
        // The clip is reset to the full screen because subclasses paint with other clips before
        // calling this.
        g.setClip(0, 0, 128, 128);

        // While busy, only the spinner is drawn (if enabled), so no soft keys are shown.
        if (busy) {
            if (showSpinner) {
                drawSpinner(g);
            }
        } else {
            if (labels[0] != null
                    && labelTypes[0] != 5) {
                drawCommand(g, labels[0], 0,
                        labelTypes[0]);
            }

            if (labels[1] != null
                    && labelTypes[1] != 5) {
                drawCommand(g, labels[1], 1,
                        labelTypes[1]);
            }
        }
    }

    protected void setCommands(Command cmdA, Command cmdB,
                               CommandListener listener) {
        // A SCREEN command with priority 1 goes to the left slot, and the other command to the
        // right. Only cmdA is tested when it is non-null. For example, cmdA of type BACK and cmdB
        // of type SCREEN give commands[0] = cmdB and commands[1] = cmdA.
        if (cmdA != null) {
            if (cmdA.getCommandType() == Command.SCREEN
                    && cmdA.getPriority() == 1) {
                commands[0] = cmdA;
                commands[1] = cmdB;
            } else {
                commands[0] = cmdB;
                commands[1] = cmdA;
            }
        } else if (cmdB != null) {
            if (cmdB.getCommandType() == Command.SCREEN
                    && cmdB.getPriority() == 1) {
                commands[0] = cmdB;
                commands[1] = cmdA;
            } else {
                commands[0] = cmdA;
                commands[1] = cmdB;
            }
        } else {
            commands[0] = cmdA;
            commands[1] = cmdB;
        }

        // keyPressed calls this listener whenever the pressed key's slot holds a command.
        this.listener = listener;

        if (commands[0] != null)
            labels[0] = commands[0].getLabel();
        else
            labels[0] = null;

        if (commands[1] != null)
            labels[1] = commands[1].getLabel();
        else
            labels[1] = null;

        // Only non-null slots get a new type. A null slot keeps its old type, but its null label
        // makes drawCommands skip it.
        for (int i = 0; i < 2; i++)
            if (commands[i] != null) {
                if (labels[i].equals("_selectB"))
                    labelTypes[i] = 1;
                else if (labels[i].equals("_selectW"))
                    labelTypes[i] = 2;
                else if (labels[i].equals("OK"))
                    labelTypes[i] = 3;
                else if (labels[i].equals("_empty"))
                    labelTypes[i] = 5;
                else
                    labelTypes[i] = 0;
            }
    }

    protected void drawCommand(Graphics g, String s, int label, int type) {
        if (s == null)
            return;

        int id = -1, x, anchor;
        // The left label is anchored at x 0 and the right one at x 127 with a RIGHT anchor.
        if (label == 0) {
            x = 0;
            anchor = Graphics.LEFT;
        } else {
            x = 127;
            anchor = Graphics.RIGHT;
        }

        switch (type) {
            case 0:
                // For the right key, x moves back by buttonWidth. The box is buttonWidth + 2 wide,
                // so with buttonWidth 40 it spans 87 to 128 and reaches the screen edge.
                int y = 128 - buttonHeight;
                if (x > 0)
                    x -= buttonWidth;

                g.setColor(0);
                g.fillRect(x, y, buttonWidth + 2, buttonHeight);
                g.setColor(0xFEFEFE);

                g.setFont(app.font);
                g.drawString(s, x + buttonWidth / 2 + 1, y + 1,
                        Graphics.TOP | Graphics.HCENTER);

                return;

            // Types 1 and 2 draw the same resource entry 1, and type 3 draws entry 2, anchored to
            // the bottom corner at y 127.
            case 1:
                id = 1;
                break;

            case 2:
                id = 1;
                break;

            case 3:
                id = 2;
                break;

            case 5:
                return;
        }

        // Any type without a case leaves id at -1 and draws nothing.
        if (id < 0)
            return;

        app.resources.drawEntry(g, id, x, 127, anchor | Graphics.BOTTOM);
    }

    protected void keyPressed(int keyCode) {
        if (busy)
            return;
        if (!isShown())
            return;

        switch (keyCode) {
            // Nokia's -7 is the right soft key (slot 1) and -6 the left one (slot 0).
            case -7:
                if (commands[1] != null)
                    listener.commandAction(commands[1], this);
                break;

            case -6:
                if (commands[0] != null)
                    listener.commandAction(commands[0], this);
                break;
        }
    }

    /**
     * If the spinner is enabled, the repaint is forced at once and the thread yields, so the
     * spinner shows before the caller starts its work.
     */
    protected void setBusy() {
        busy = true;
        paused = false;

        if (showSpinner) {
            repaint();
            serviceRepaints();

            Thread.yield();
        }
    }

    /**
     * When busy, hiding does not pause the app; only a canvas that is not busy and is still the
     * current one, hidden by the phone, pauses it. One that another screen has already replaced
     * does not, as the phone may tell it after the new screen's showNotify.
     */
    public void hideNotify() {
        if (!busy && app.display.getCurrent() == this) {
            paused = true;
            app.pauseApp();
        } else
            paused = false;
    }

    /**
     * startApp runs each time the canvas is shown, and busy is cleared only afterwards, so keys
     * stay ignored until it returns.
     */
    public void showNotify() {
        app.startApp();

        busy = false;
    }
}
