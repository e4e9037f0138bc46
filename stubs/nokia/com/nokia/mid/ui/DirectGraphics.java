// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves; DirectUtils makes it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
