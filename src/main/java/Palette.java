/**
 * Colours shared by the screens: [0] is light text on black, and [0] and [1] alternate as the
 * backgrounds of the table rows under black text.
 */
class Palette {
	protected final static int colors[] = {0xfffbea, 0xebddcb};
}
