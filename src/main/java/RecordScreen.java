/*
 * Runs the high-score screen, which has five states held in `state`: table, new-record entry, send
 * confirmation, sending and send result. paint picks drawList, drawNewRecord, drawMessage or
 * drawInfo according to the state. keyPressed moves between states on the soft keys and moves a
 * three-option cursor with up and down. beginRecord shows this canvas in state 1 for a given score
 * and place. Accepting the record inserts it into the app.save arrays and stores them. Sending
 * shows state 3 before calling app.save.send(), and showDone then shows a result chosen by
 * app.save.sendStatus.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

class RecordScreen extends BaseCanvas {
    /**
     * Refers to the same App object as the base class field, passed in by the constructor.
     */
    private App app;
    /**
     * Zero-based index of the new record's row: highlighted in the table and shown as place
     * selected + 1; -1 means no highlight.
     */
    protected int selected;
    protected long score;
    protected byte pendingAction, state;
    /**
     * Selected option in the new-record state: 0 write, 1 don't write, 2 change name. It wraps
     * within 0..2.
     */
    protected byte cursor;
    /**
     * Name editing form; its command is handled by app.
     */
    protected Form form;
    protected TextField nameField;
    protected static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final int textColor = Palette.colors[0];
    /**
     * Height of the small font used for options and messages. It is separate from app.lineHeight,
     * which is used for table rows.
     */
    protected short lineHeight;

    public RecordScreen(App app) {
        super(app, true);
        this.app = app;

        selected = -1;
        pendingAction = 0;
        state = 0;

        form = new Form("Введи имя:");
        form.addCommand(app.cmdNameEnter);
        form.setCommandListener(app);

        lineHeight = (short) font.getHeight();
    }

    protected void drawList(Graphics g) {
        g.setFont(app.font);

        // Row y is the height of header entry 11 plus i lines plus 4. For example, with a header
        // of 20 and lines of 12, row 2 is at y 48.
        for (int i = app.save.names.length - 1; i >= 0; i--) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0x197D78);
            g.drawRect(0, 0, 127, 127);

            // draw row
            int y = app.resources.entryHeight(11)
                    + app.lineHeight * i + 4;
            int drawColor;

            int backColor;
            // The highlighted row is blue on white, and other rows alternate palette colors 0 and
            // 1 by parity.
            if (selected == i) {
                drawColor = 0xff;
                backColor = 0xffffff;
            } else {
                drawColor = 0;
                backColor = Palette.colors[i & 1];
            }
            g.setColor(backColor);
            g.fillRect(1, y - 1, 126, app.lineHeight + 1);
            g.setColor(drawColor);

            String scoreStr = "" + app.save.scores[i];
            g.drawString(scoreStr, 126, y, Graphics.RIGHT | Graphics.TOP);

            // The name gets 124 px minus the score's width, so it stops before the right-aligned
            // score.
            int pos = truncateIndex(app.save.names[i], g.getFont(),
                    124 - g.getFont().stringWidth("" + app.save.scores[i]));
            if (pos == -1) {
                g.drawString(app.save.names[i], 2, y,
                        Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(app.save.names[i]
                        .substring(0, pos) + "...", 2, y, Graphics.LEFT
                        | Graphics.TOP);
            }
        }

        // The header image is drawn after the rows, on top of them.
        app.resources.drawEntry(g, 11, 0, 0, 0);

        g.setClip(0, 0, 128, 128);
    }

    protected void drawInfo(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 127, 127);
        g.setColor(0x197D78);
        g.drawRect(0, 0, 127, 127);

        g.setFont(font);
        g.setColor(textColor);

        g.drawString("Твои места в wap-", 64, 2, Graphics.TOP
                | Graphics.HCENTER);
        g.drawString("таблице рекордов:", 64, 2 + lineHeight,
                Graphics.TOP | Graphics.HCENTER);

        // Centers the list of places. Multiplication runs before /2, so 3 places with a line
        // height of 10 give 3 + 10 * 8 / 2 = 43.
        int y = 3 + lineHeight * (6 + (5 - app.save.places.length))
                / 2;
        for (int i = 0; i < app.save.places.length; i++) {
            g.drawString("" + app.save.places[i], 64, y + i * lineHeight,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // The three address lines are stacked upward from just above the height of resource entry
        // 2.
        y = 128 - app.resources.entryHeight(2) - 2;
        g.drawString("hi-gemslord.php", 64, y, Graphics.BOTTOM
                | Graphics.HCENTER);
        y -= lineHeight;
        g.drawString("wap.scores.example/-", 64, y, Graphics.BOTTOM
                | Graphics.HCENTER);
        y -= lineHeight;
        g.drawString("Адрес таблицы:", 64, y, Graphics.BOTTOM
                | Graphics.HCENTER);

        super.drawCommands(g);

        g.setClip(0, 0, 128, 128);
    }

    protected void drawNewRecord(Graphics g) {
        // The option box is 106 px wide, so x = (128 - 106) / 2 = 11.
        short boxWidth = (128 - 22);

        int y = app.lineHeight / 2, x = (128 - boxWidth) / 2;

        // draw background
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        // draw title centered
        g.setColor(textColor);
        g.drawString("Новый рекорд!", 64, y,
                Graphics.TOP | Graphics.HCENTER);

        // draw score
        y += app.lineHeight;
        g.drawString("Счёт: " + score, 64, y,
                Graphics.TOP | Graphics.HCENTER);

        // draw place
        y += app.lineHeight;
        g.drawString(
                "" + (selected + 1) + " "
                        + "место"
                        + (selected == 0 ? "!" : "."), 64, y, Graphics.TOP
                        | Graphics.HCENTER);

        // name
        y += app.lineHeight;
        String nameString = "Имя: " + app.save.playerName;

        int pos = truncateIndex(nameString, g.getFont(), 126);
        if (pos == -1) {
            g.drawString(nameString, 64, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(nameString.substring(0, pos) + "...", 64, y,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // frame
        y += app.lineHeight * 3 / 2 + 2;
        g.setColor(Palette.colors[1]);
        g.fillRect(1, y, 126 - 1, 128 - y - 2);
        g.setColor(0);
        g.drawRect(1, y, 126 - 1, 128 - y - 2);

        // selection
        g.setColor(0);
        // The box moves lineHeight + 3 per cursor step, the same spacing as the option lines
        // below, and the option under it is drawn in white.
        g.fillRect(x, y + cursor * (lineHeight + 3) + 2, boxWidth - 1,
                lineHeight + 4);
        g.setColor(0);
        g.drawRect(x, y + cursor * (lineHeight + 3) + 2, boxWidth - 1,
                lineHeight + 4);

        // options
        g.setColor((cursor == 0 ? 0xFEFEFE : 0));
        y += 4;
        g.setFont(font);
        g.drawString("Записать рекорд", 64, y, Graphics.TOP
                | Graphics.HCENTER);

        y += lineHeight + 3;
        g.setColor((cursor == 1 ? 0xFEFEFE : 0));
        g.drawString("Не записывать", 64, y,
                Graphics.TOP | Graphics.HCENTER);

        y += lineHeight + 3;
        g.setColor((cursor == 2 ? 0xFEFEFE : 0));
        g.drawString("Изменить имя", 64, y,
                Graphics.TOP | Graphics.HCENTER);

        app.resources.drawEntry(g, 3, 3, 125, Graphics.LEFT
                | Graphics.BOTTOM);

    }

    protected void drawMessage(Graphics g, String line1, String line2,
            String line3) {

        g.setFont(font);
        g.setColor(0);
        g.fillRect(3, 3, 122, 122);
        g.setColor(0x197D78);
        g.drawRect(3, 3, 122, 122);
        g.setColor(textColor);

        // Vertically centers three lines: with a line height of 12, the first starts at y 46.
        int y = (128 - app.lineHeight * 3) / 2;
        if (line1 != null) {
            g.drawString(line1, 64, y, Graphics.TOP | Graphics.HCENTER);
        }
        y += app.lineHeight;
        if (line2 != null) {
            g.drawString(line2, 64, y, Graphics.TOP | Graphics.HCENTER);
        }
        y += app.lineHeight;
        if (line3 != null) {
            g.drawString(line3, 64, y, Graphics.TOP | Graphics.HCENTER);
        }

    }

    protected synchronized void paint(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setFont(app.font);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        // States: 0 table, 1 new record entry, 2 send confirmation, 3 sending, 4 send result
        // chosen by app.save.sendStatus (1 info, 2 connection lost, 3 nothing to send).
        switch (state) {
            case 0:
                drawList(g);
                // The table shows the base soft keys plus a "send" hint over the right key, which
                // opens state 2.
                super.drawCommands(g);

                g.setClip(0, 0, 128, 128);

                g.setFont(font);
                g.setColor(0xFEFEFE);
                g.drawString("отправить", 126, 126, Graphics.RIGHT
                        | Graphics.BOTTOM);

                break;

            case 1:
                drawNewRecord(g);
                break;

            case 2:
                drawList(g);
                drawMessage(g, "Отправить", "рекорды на сайт",
                        "scores.example?");

                g.setFont(font);
                g.setColor(0xFEFEFE);

                // Hints for the left key (send) and the right key (cancel) handled in keyPressed.
                g.drawString("отправить", 5, 123, Graphics.LEFT
                        | Graphics.BOTTOM);
                g.drawString("отмена", 123, 123, Graphics.RIGHT
                        | Graphics.BOTTOM);

                break;

            case 3:
                drawList(g);
                drawMessage(g, "Таблица рекордов", "отправляется на",
                        "сайт scores.example...");

                g.setFont(font);
                g.setColor(textColor);

                // No key hints appear here, because keyPressed ignores every key in state 3.
                g.drawString("ЖДИТЕ", 64, 123, Graphics.BOTTOM
                        | Graphics.HCENTER);

                break;

            case 4:
                drawList(g);

                // A sendStatus outside 1..3 leaves only the table drawn.
                switch (app.save.sendStatus) {
                    case 1:
                        drawInfo(g);
                        break;

                    case 2:
                        drawMessage(g, "Связь потеряна.",
                                "Попробуй", "еще раз.");

                        g.setFont(font);
                        g.setColor(0xFEFEFE);

                        g.drawString("OK", 5, 123, Graphics.LEFT
                                | Graphics.BOTTOM);
                        break;

                    case 3:
                        drawMessage(g, "Пока нет новых",
                                "рекордов для",
                                "отправки на сервер.");

                        g.setFont(font);
                        g.setColor(0xFEFEFE);

                        g.drawString("OK", 5, 123, Graphics.LEFT
                                | Graphics.BOTTOM);
                        break;
                }

                break;
        }
    }

    /**
     * place is the zero-based table row the score will take if accepted.
     */
    protected void beginRecord(long score, int place) {
        selected = place;
        this.score = score;
        cursor = 0;

        state = 1;
        // The game canvas is marked busy before this canvas replaces it on the display.
        app.gameCanvas.setBusy();
        app.display.setCurrent(this);
    }

    /**
     * Switches to the result view and repaints at once; the message depends on
     * app.save.sendStatus.
     */
    protected void showDone() {
        state = 4;

        repaint();
        serviceRepaints();
    }

    public void keyPressed(int keyCode) {
        if (busy)
            return;
        if (!isShown())
            return;
        if (state == 3)
            return;

        // The game action comes first, and number keys 2/4 and 6/8 override it with up and down.
        int action = getGameAction(keyCode);

        switch (keyCode) {
            case -6:
                switch (state) {
                    case 1:
                        switch (cursor) {
                            case 0:
                                int i;

                                // An empty player name inserts nothing, but the screen still
                                // returns to the table.
                                if (app.save.playerName.length() > 0) {
                                    // Rows below the insertion point shift down by one and the
                                    // last row is dropped. With 5 rows and selected 1, rows 1..3
                                    // move to 2..4 and old row 4 is lost.
                                    for (i = app.save.scores.length - 1; i > selected; i--) {
                                        app.save.scores[i] = app.save.scores[i - 1];
                                        app.save.names[i] = app.save.names[i - 1];
                                        app.save.unsent[i] = app.save.unsent[i - 1];
                                    }
                                    app.save.scores[selected] = score;
                                    app.save.names[selected] = app.save.playerName;
                                    // unsent marks the row as still to be sent; the send
                                    // confirmation checks it.
                                    app.save.unsent[selected] = true;
                                    app.save.store();
                                }
                                app.playSound(1);
                            // Entered both directly and by falling through from case 0. Only
                            // "don't write" clears the highlight, so an accepted row stays
                            // highlighted.
                            case 1:
                                if (cursor == 1)
                                    selected = -1;

                                state = 0;

                                repaint();
                                serviceRepaints();
                                break;

                            case 2:
                                // Marking busy first makes hideNotify skip pausing the app when
                                // the form replaces this canvas.
                                setBusy();

                                // Prefilled with the current name, with at most 16 characters of
                                // any kind.
                                nameField = new TextField(null,
                                        app.save.playerName,
                                        16,
                                        TextField.ANY);
                                form.append(nameField);

                                app.display.setCurrent(form);
                                break;
                        }
                        break;

                    case 2:
                        int i;

                        // Looks for the first unsent row. If there is none, the result "nothing to
                        // send" is shown at once, without sending.
                        for (i = 0; i < app.save.names.length; i++)
                            if (app.save.unsent[i] == true)
                                break;

                        if (i == app.save.names.length) {
                            app.save.sendStatus = 3;
                            showDone();
                        } else {
                            // State 3 is painted before send() is called, so the waiting message
                            // is visible while it runs.
                            state = 3;

                            repaint();
                            serviceRepaints();

                            app.save.send();
                        }
                        break;

                    case 4:
                        selected = -1;

                        state = 0;

                        repaint();
                        serviceRepaints();
                        break;

                    // In the table state the left key falls back to the base class, which fires
                    // commands[0].
                    default:
                        super.keyPressed(keyCode);
                        return;
                }
                break;

            case -7:
                switch (state) {
                    case 0:
                        state = 2;

                        repaint();
                        serviceRepaints();
                        break;

                    case 2:
                        selected = -1;

                        state = 0;

                        repaint();
                        serviceRepaints();
                        break;

                    default:
                        // In states 1, 3 and 4 the right key goes to the base class, which fires
                        // commands[1].
                        super.keyPressed(keyCode);
                        break;
                }
                break;

            case KEY_NUM2:
            case KEY_NUM4:
                action = UP;
                break;

            case KEY_NUM6:
            case KEY_NUM8:
                action = DOWN;
                break;
        }

        // The cursor changes in any state, but it is drawn only in state 1.
        switch (action) {
            case UP:
                cursor--;
                if (cursor < 0)
                    cursor = 2;

                repaint();
                serviceRepaints();
                break;

            case DOWN:
                cursor++;
                if (cursor > 2)
                    cursor = 0;

                repaint();
                serviceRepaints();
                break;
        }

        Thread.yield();
    }

    // Returns -1 if the string fits, else the length to cut it to before appending "..."
    int truncateIndex(String s, Font font, int maxSize) {
        // Returns -1 if s fits. Otherwise it tries prefixes from length - 1 downward and returns
        // the first length whose prefix plus "..." fits. The loop stops at 1, so a name too wide
        // even then is cut to one character. A one-character string gives 0.
        int curSize = font.stringWidth(s);
        if (curSize <= maxSize)
            return -1;

        int i;
        for (i = s.length() - 1; i > 0; i--) {
            if (font.stringWidth(s.substring(0, i) + "...") <= maxSize)
                break;
        }

        return i;
    }
}
