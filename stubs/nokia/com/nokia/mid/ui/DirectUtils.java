// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
// DirectGraphics that draws through the MIDP 2.0 Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	private static final int[] turned = {
		Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270
	};
	private static final int[] mirrored = {
		Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
		Sprite.TRANS_MIRROR_ROT270
	};

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			// The manipulation's low 9 bits turn the image counter-clockwise by that many degrees,
			// then 0x2000 mirrors it left to right and 0x4000 top to bottom. The top-to-bottom
			// mirror is a left-to-right one turned by 180 degrees; MIDP turns clockwise, after
			// its mirror.
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				boolean flipX = (manipulation & 0x2000) != 0;
				boolean flipY = (manipulation & 0x4000) != 0;
				int degrees = (manipulation & 0x1ff) + (flipY ? 180 : 0);
				int transform = flipX != flipY
						? mirrored[degrees % 360 / 90] : turned[(720 - degrees) % 360 / 90];
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform,
						x, y, anchor);
			}
		};
	}
}
