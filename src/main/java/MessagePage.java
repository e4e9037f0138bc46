/*
 * Shows newline-separated text a screenful at a time on a 96x65 canvas, with an optional sprite
 * frame or image placed by alignment flags, scroll arrows and an optional border. setContent
 * stores the content, counts lines and records where each newline sits; paint cuts the text at
 * those positions starting from the current first line, and keyPressed moves that line by one
 * page. While ready is true paint draws nothing, and while loading is true it draws the icon in
 * place of the usual contents.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MessagePage extends MenuCanvas {
    private App app;

    private String text;

    /**
     * Position of each '\n' in text, in order; the last slot stays 0, as there is one newline
     * fewer than lines.
     */
    private int[] lineStarts;

    private int lineCount;

    /**
     * Index of the first line shown; it moves in steps of linesPerPage.
     */
    protected int page;

    private int linesPerPage;

    private int highlightColor = 0xfff6;

    private int backgroundColor = 0x10623;

    private int anchor = Graphics.LEFT;

    /**
     * Negative means no sprite frame is drawn.
     */
    private int frameIndex = -1;

    private int textX = 0;

    private int textY;

    private int maxHeight;

    private int imageAlign;

    private int frameSet;

    private boolean loading;

    private boolean bordered;

    private int borderColor;

    private Image image;

    private boolean ready;

    public MessagePage(App app, String text, int anchor, int textX, int textY,
            int maxHeight, int frameSet, int frameIndex, int imageAlign,
            boolean iconEnabled, int borderColor, boolean bordered,
            Image image) {
        super(app, iconEnabled);
        this.app = app;
        setContent(text, anchor, textX, textY, maxHeight, frameSet, frameIndex,
                imageAlign, iconEnabled, borderColor, bordered, image);
    }

    public void setContent(String text, int anchor, int textX, int textY,
            int maxHeight, int frameSet, int frameIndex, int imageAlign,
            boolean iconEnabled, int borderColor, boolean bordered,
            Image image) {
        int lineHeight;
        int screenHeight = 65;
        // The loading repaint shows the icon first; ready then stops paint for as long as release
        // has left text null.
        loading = true;
        repaint();
        serviceRepaints();
        Thread.yield();
        ready = true;
        release();
        this.page = 0;

        this.iconEnabled = iconEnabled;
        this.borderColor = borderColor;
        this.bordered = bordered;

        // -1 keeps the previous anchor, initially LEFT.
        if (anchor != -1) {
            this.anchor = anchor;
        }

        this.frameSet = frameSet;
        this.frameIndex = frameIndex;
        this.imageAlign = imageAlign;
        this.image = image;

        this.textY = (textY == -1) ? 0 : textY;

        // The text area ends above a bottom bar as tall as UI sprite frame 2. A negative textY is
        // clamped only after this, so it still widens the area.
        int availableHeight = screenHeight - app.uiSprites.getFrameHeight(2) - this.textY;

        // A maxHeight of -1 or one above the area becomes the whole area; with 40 pixels and
        // 9-pixel lines, 4 lines fit a page.
        this.maxHeight = (maxHeight != -1 && maxHeight <= availableHeight)
                ? maxHeight : availableHeight;

        if (this.textY < 0) {
            this.textY = 0;
        }
        lineHeight = app.textRenderer.getLineHeight();
        linesPerPage = this.maxHeight / lineHeight;

        this.textX = textX;
        this.text = text;
        // Lines are newlines plus one, so "a\nb" gives two lines and lineStarts {1, 0}.
        this.lineCount = 1;
        for (int i = 0; i < this.text.length(); i++) {
            if (this.text.charAt(i) == '\n') {
                this.lineCount++;
            }
        }

        this.lineStarts = new int[this.lineCount];

        int offset;

        for (int i = offset = 0; i < this.text.length(); i++) {
            if (this.text.charAt(i) == '\n') {
                this.lineStarts[offset++] = i;
            }
        }
        ready = false;
        loading = false;
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    protected synchronized void paint(Graphics g) {
        int imageWidth;
        int imageHeight;
        if (ready) {
            return;
        }
        g.setClip(0, 0, 96, 65);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 96, 65);

        // Sprite frame and image share one placement; the image's size is used when both are set.
        if (this.frameIndex >= 0 || image != null) {
            int imageY;
            int imageX;
            if (image != null) {
                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
            } else {
                imageWidth = app.resources.spriteSheets[frameSet]
                        .getFrameWidth(frameIndex);
                imageHeight = app.resources.spriteSheets[frameSet]
                        .getFrameHeight(frameIndex);
            }
            // TOP pins the picture to the top; otherwise it sits just above the bottom bar, or
            // halfway there with VCENTER. Horizontally LEFT pins it left, otherwise it is
            // right-aligned, or centred with HCENTER.
            if ((imageAlign & Graphics.TOP) == Graphics.TOP) {
                imageY = 0;
            } else {
                imageY = 65
                        - app.uiSprites.getFrameHeight(2) - imageHeight;
                if ((imageAlign & Graphics.VCENTER) == Graphics.VCENTER) {
                    imageY /= 2;
                }
            }
            if ((imageAlign & Graphics.LEFT) == Graphics.LEFT) {
                imageX = 0;
            } else {
                imageX = 96 - imageWidth;
                if ((imageAlign & Graphics.HCENTER) == Graphics.HCENTER) {
                    imageX /= 2;
                }
            }
            if (this.frameIndex >= 0) {
                app.resources.spriteSheets[frameSet].draw(g,
                        frameIndex, imageX, imageY,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (image != null) {
                g.drawImage(image, imageX, imageY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // A line starts one past the newline ending the line before it; for "a\nb" at page 1,
        // start is 2. The last line runs to the end of the text.
        int start = 0;
        if (page > 0) {
            start = lineStarts[page - 1] + 1;
        }
        for (int line = page, position = 0; line < lineCount
                && position < linesPerPage; line++, position++) {
            if (line + 1 == lineCount) {
                app.textRenderer.drawText(g, text.substring(start), textX,
                        textY + position * app.textRenderer.getLineHeight(),
                        anchor);
            } else {
                app.textRenderer.drawText(g, text.substring(start, lineStarts[line]), textX,
                        textY + position * app.textRenderer.getLineHeight(),
                        anchor);
            }
            start = lineStarts[line] + 1;
        }
        g.setClip(0, 0, 96, 65);
        // An arrow moves 3 pixels toward the middle when the other is absent, so either arrow
        // alone spans x 46 to 52.
        boolean drawUp = page > 0;
        boolean drawDown = page + linesPerPage < lineCount;
        int arrowOffset = drawUp ? 0 : -3;

        // Each arrow is a background-coloured outline with a smaller highlight shape inside; this
        // one narrows downward from row 59 to 63.
        if (drawDown) {
            g.setColor(backgroundColor);
            g.fillRect(50 + arrowOffset, 59, 5, 1);
            g.fillRect(49 + arrowOffset, 60, 7, 1);
            g.fillRect(50 + arrowOffset, 61, 5, 1);
            g.fillRect(51 + arrowOffset, 62, 3, 1);
            g.fillRect(52 + arrowOffset, 63, 1, 1);

            g.setColor(highlightColor);
            g.fillRect(50 + arrowOffset, 60, 5, 1);
            g.fillRect(51 + arrowOffset, 61, 3, 1);
            g.fillRect(52 + arrowOffset, 62, 1, 1);
        }

        arrowOffset = drawDown ? 0 : 3;
        if (drawUp) {
            g.setColor(backgroundColor);
            g.fillRect(44 + arrowOffset, 63, 5, 1);
            g.fillRect(43 + arrowOffset, 62, 7, 1);
            g.fillRect(44 + arrowOffset, 61, 5, 1);
            g.fillRect(45 + arrowOffset, 60, 3, 1);
            g.fillRect(46 + arrowOffset, 59, 1, 1);

            g.setColor(highlightColor);
            g.fillRect(44 + arrowOffset, 62, 5, 1);
            g.fillRect(45 + arrowOffset, 61, 3, 1);
            g.fillRect(46 + arrowOffset, 60, 1, 1);
            g.setColor(backgroundColor);
        }

        if (loading) {
            drawIcon(g);
        } else {
            super.drawContents(g);
        }
        if (bordered) {
            g.setClip(0, 0, 96, 65);
            g.setColor(backgroundColor);
            g.setColor(borderColor);
            g.drawRect(0, 0, 95, 64);
        }
    }

    protected void release() {
        image = null;
        text = null;
        System.gc();
    }

    public void keyPressed(int keyCode) {
        boolean repaint = false;

        if (showingIcon) {
            return;
        }
        super.keyPressed(keyCode);
        if (!isShown()) {
            return;
        }
        int action = getGameAction(keyCode);
        switch (keyCode) {
        case -6:
        case -7:
            action = 0;
            break;

        // Digits are mapped to Canvas game actions, 8 to DOWN (6) and 2 to UP (1), and codes -6
        // and -7 to no action.
        case '8':
            action = 6;
            break;

        case '2':
            action = 1;
            break;
        }
        switch (action) {
        case 6:
            // Advances only while lines remain below this page: with 10 lines and 4 per page, page
            // goes 0, 4, 8 and stops, as 12 is not below 10. Going back clamps at 0.
            if (page + linesPerPage < lineCount) {
                if (app.settings.isSoundEnabled()) {
                    app.playSound(0);
                }
                page += linesPerPage;
                repaint = true;
            }
            break;

        case 1:
            if (page > 0) {
                if (app.settings.isSoundEnabled()) {
                    app.playSound(0);
                }
                if ((page -= linesPerPage) < 0) {
                    page = 0;
                }
                repaint = true;
            }
            break;
        }
        if (repaint) {
            repaint();
            serviceRepaints();
        }
        Thread.yield();
    }
}
