/*
 * Draws a wrapping menu on a 96x65 canvas and moves its selection by keys. Label 0 is a title
 * boxed above a white panel; the panel shows the previous item, the selected one in white on a
 * black bar, and the next item, skipping empty labels. Up and down keys step the selected index
 * with wrap-around and repaint; fire hands the screen to the app's onListSelected.
 */
import javax.microedition.lcdui.Graphics;

public class ListScreen extends MenuCanvas {
    protected App app;

    /**
     * Index 0 is the title, the rest are items, and an empty string is skipped. At least one
     * non-empty item is required, since each search loops until it finds one.
     */
    protected String[] labels;

    protected int selected = 1;
    
    private int panelHeight;

    private int panelTop;

    public ListScreen(App app, String[] labels) {
        super(app, true);
        this.app = app;
        this.labels = labels;

        panelHeight = 35;
        // The panel takes the bottom 35 of the 65 rows, so it starts at row 30.
        panelTop = 65 - panelHeight;
    }

    protected synchronized void paint(Graphics g) {
        g.setClip(0, 0, 96, 65);
        g.setColor(0x000000);
        g.fillRect(0, 0, 96, 65);

        app.uiSprites.draw(g, 6, 0, 0, 0);

        g.setClip(0, 0, 96, 65);
        g.setColor(0xffffff);
        g.fillRect(0, panelTop, 96, panelHeight);

        g.setFont(App.font);
        g.setColor(0x000000);
        g.drawRect(0, panelTop + 1, 95, panelHeight - 2);

        g.setColor(0xffffff);
        g.fillRect(1, panelTop - app.fontHeight - 3, 93, app.fontHeight + 1);
        g.setColor(0x000000);
        g.drawRect(1, panelTop - app.fontHeight - 4, 93, app.fontHeight + 2);

        g.drawString(labels[0], 48, panelTop - 2 - app.fontHeight + 0,
                Graphics.TOP | Graphics.HCENTER);

        g.setClip(0, panelTop, 96, panelTop + panelHeight);
        g.fillRect(1, panelTop + 4 + app.fontHeight, 94, app.fontHeight + 2);

        // With labels {"T","A","","B"} and selected 1, this scan skips index 2 and draws "B"; the
        // backward scan below wraps from 0 to 3, so "B" also appears above.
        for (int index = selected + 1; ; index++) {
            if (index >= labels.length) {
                index = 1;
            }

            if (labels[index].length() > 0) {
                g.drawString(labels[index], 48, 
                        panelTop + 7 + app.fontHeight * 2 + 0,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            }
        }

        for (int index = selected - 1; ; index--) {
            if (index < 1) {
                index = labels.length - 1;
            }

            if (labels[index].length() > 0) {
                g.drawString(labels[index], 48, panelTop + 3 + 0,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            }
        }
                
        g.setColor(0xffffff);
        g.drawString(labels[selected], 48, panelTop + 5 + app.fontHeight + 0,
                Graphics.TOP | Graphics.HCENTER);

        app.uiSprites.draw(g, 4, 1, 64, Graphics.BOTTOM | Graphics.LEFT);
        super.drawContents(g);
    }

    public void keyPressed(int keyCode) {
        boolean repaintRequired = false;

        if (showingIcon) {
            return;
        }

        super.keyPressed(keyCode);

        if (!isShown())
            return;

        int gameAction = getGameAction(keyCode);
        // Digits map to Canvas game actions, where 1 is UP, 6 is DOWN and 8 is FIRE; -6 and -7
        // become no action.
        switch (keyCode) {
        case -6:
        case -7:
            gameAction = 0;
            break;

        case '6':
        case '8':
            gameAction = 6;
            break;

        case '2':
        case '4':
            gameAction = 1;
            break;

        case '5':
            gameAction = 8;
            break;
        }

        switch (gameAction) {
        case 1:
            // Wraps from 1 to the last label so the title is never selected.
            do {
                if (--selected < 1)
                    selected = labels.length - 1;
            } while (labels[selected].length() == 0);
            repaintRequired = true;
            break;

        case 6:
            do {
                if (++selected >= labels.length)
                    selected = 1;
            } while (labels[selected].length() == 0);
            repaintRequired = true;
            break;

        case 8:
            app.onListSelected(this);
            break;
        }

        if (repaintRequired) {
            repaint();
            serviceRepaints();
        }
        Thread.yield();
    }
}
