import javax.microedition.lcdui.Graphics;

public class TextDrawer {

    // glyph order of the font strip; the last glyph is used for unknown characters
    private static final String FONT_CHARS = "©АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?/.,:;\"'()[]<>=-#*%{}+_@$ мw";
    private static final int FONT_CHR_H = 6;

    private App app;
    protected SpriteSheet font = null;

    public TextDrawer(App app, String font) {
        this.app = app;
        this.font = new SpriteSheet(font);
    }

    /**
     * Only the horizontal anchor bits are used, and RIGHT wins over HCENTER. Every glyph is drawn
     * from its top-left, so y is always the top edge.
     */
    protected void drawText(Graphics ga, String str, int x, int y, int anchor) {
        byte[] sb = encodeText(str);
        // count the characters total width
        int dx = 0;
        byte letter = 0;
        for (int i = 0; i < sb.length; i++) {
            letter = sb[i];
            dx += font.getFrameWidth(letter);
        }
        // One pixel gap between glyphs and none after the last: three 5-pixel glyphs measure 15 +
        // 2 = 17.
        dx += (sb.length - 1);

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= dx;
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= (dx / 2);
        }

        for (int i = 0; i < sb.length; i++) {
            letter = sb[i];
            x += (font.draw(ga, letter, x, y, Graphics.LEFT | Graphics.TOP) + 1);
        }
    }

    // go through the text to draw and find every character index in the font strip
    protected byte[] encodeText(String str) {
        byte temp[] = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // Indices stay below 128, so the byte cast keeps them non-negative. The font strip
            // must not grow past that.
            temp[i] = (byte) FONT_CHARS.indexOf(str.charAt(i));
            if (temp[i] == -1) {
                // for every unknown character in the font we just draw the last one
                temp[i] = (byte) (FONT_CHARS.length() - 1);
            }
        }
        return temp;
    }

    protected int getLineHeight() {
        return FONT_CHR_H;
    }

}
