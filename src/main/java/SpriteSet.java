/*
 * Loads a binary sprite resource into three kinds of numbered entries (images, frames and groups)
 * and draws them. loadFrames reads a header of counts and then a run of tagged records. The
 * entries table maps each record's position to its kind (0, 2 or 4) and to its index in the
 * matching array. drawFrame clips to a rectangle of a loaded image and draws it through
 * DirectGraphics from com.nokia.mid.ui with rotation and flip bits. drawEntry dispatches by kind
 * and draws a group by drawing each of its parts recursively, while entryWidth and entryHeight
 * give an entry's size after its own rotation.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSet {

	/**
	 * One row per record in file order: [0] is the kind tag and [1] the index into images,
	 * frameBounds or groupParts.
	 */
	protected short entries[][];
	protected Image images[];
	/**
	 * Per frame: [0],[1] is the point placed at x, y when no anchor bits are set, [2] the image it
	 * is cut from, [3],[4] the frame's top-left in that image, and [5],[6] its width and height.
	 */
	protected short frameBounds[][];
	/**
	 * The low 9 bits hold a rotation in degrees; bits 0x4000 and 0x2000 are flips.
	 */
	protected int frameFlags[];
	protected short groupSizes[];
	/**
	 * Per group part: [0] is the entry to draw and [1],[2] its offset from the group's position.
	 */
	protected short groupParts[][][];
	protected int groupFlags[][];

	/**
	 * Any exception while opening or loading is caught here, so after a failed load the arrays
	 * stay as far as they were filled, or null.
	 */
	protected SpriteSet(String path) {
		try {
			InputStream fis = this.getClass().getResourceAsStream(path);
			loadFrames(fis);
			fis.close();
		} catch (Exception e) {
		}
	}

	protected void loadFrames(InputStream fis) {
		byte header[] = new byte[17];
		boolean success = true;
		int bytesPerPoint = 1;

		try {

			int entryIndex = 0;
			int imageIndex = 0;
			int frameIndex = 0;
			int groupIndex = 0;

			// The first 8 bytes are skipped. Of the next 9, byte 0 gives bits per coordinate (8
			// gives 1 byte, 16 gives 2), and bytes 1, 3 and 5 give the image, frame and group
			// counts that size every array.
			fis.skip(8);
			if (readFully(fis, header, 0, 9) == -1) success = false;
			else {

				bytesPerPoint = header[0] / 8;
				images = new Image[unsignedByte(header[1])];
				frameBounds = new short[unsignedByte(header[3])][8];
				frameFlags = new int[unsignedByte(header[3])];
				groupParts = new short[unsignedByte(header[5])][][];
				groupSizes = new short[unsignedByte(header[5])];
				groupFlags = new int[unsignedByte(header[5])][];
				// Sized for one row per record, so the file may hold no more records than the
				// three counts add up to.
				entries = new short[images.length + frameBounds.length + groupParts.length][2];
				entryIndex = 0;
			}

			while (success) {
				// A clean end of stream between records ends loading; a short record sets success
				// to false and stops it.
				if (fis.read(header, 0, 1) == -1) break;
				switch (header[0]) {

					case 0:
						if (readFully(fis, header, 0, 4) == -1) {
							success = false;
							break;
						}
						// Tag 0 is a 4-byte little-endian length followed by that many bytes of
						// encoded image data.
						byte buffer[] = new byte[(int) readUnsignedInt(header[0], header[1], header[2], header[3])];
						if (readFully(fis, buffer, 0, buffer.length) == -1) {
							success = false;
							break;
						}
						entries[entryIndex][0] = 0;
						entries[entryIndex][1] = (short) imageIndex;
						images[imageIndex++] = Image.createImage(buffer, 0, buffer.length);
						// The buffer is released and a collection is requested before the next
						// record allocates.
						buffer = null;
						System.gc();
						break;

					case 2:

						// Tag 2 is seven coordinates of bytesPerPoint bytes each, then a 2-byte
						// flag word; with 1 byte per point that is 9 bytes, and the flags start at
						// offset 7.
						byte data[] = new byte[2 + (7 * bytesPerPoint)];
						if (readFully(fis, data, 0, data.length) == -1) {
							success = false;
							break;
						}
						int pos = 0;
						int x = 0;

						switch (bytesPerPoint) {

							case 1:
								for (x = 0; x < 2; x++) {
									// The first two coordinates are read as signed bytes and the
									// other five as unsigned; for example, byte 0xFF is -1 in
									// field 0 but 255 in field 5.
									frameBounds[frameIndex][x] = data[x];
								}
								for (; x < 7; x++) {
									frameBounds[frameIndex][x] = (short) unsignedByte(data[x]);
								}
								pos = x;
								break;

							case 2:
								pos = 0;
								// With 2 bytes per point every field is read little-endian and
								// cast to short, and pos ends at 14, where the flags begin.
								for (x = 0; x < 2; x++, pos += 2) {
									frameBounds[frameIndex][x] = (short) readUnsignedInt(data[pos], data[pos + 1], (byte)0, (byte)0);
								}
								for (; x < 7; x++, pos += 2) {
									frameBounds[frameIndex][x] = (short) readUnsignedInt(data[pos], data[pos + 1], (byte)0, (byte)0);
								}
								break;
						}

						// 0xffff and 0xfffe are stored markers for the two flip bits
						frameFlags[frameIndex] = (int)readUnsignedInt(data[pos], data[pos + 1], (byte)0, (byte)0);
						if (frameFlags[frameIndex] == 0xffff) frameFlags[frameIndex] = 0x2000;
						else if (frameFlags[frameIndex] == 0xfffe) frameFlags[frameIndex] = 0x4000;

						entries[entryIndex][0] = 2;
						entries[entryIndex][1] = (short) (frameIndex++);
						data = null;
						System.gc();
						break;

					case 4:

						// Tag 4 is a 1-byte part count, then for each part an entry index, two
						// offsets and a 2-byte flag word, which is 5 bytes per part with 1 byte
						// per point.
						byte partCount[] = new byte[1];
						if (fis.read(partCount) == -1) {
							success = false;
							break;
						}
						groupSizes[groupIndex] = (short) unsignedByte(partCount[0]);
						groupParts[groupIndex] = new short[groupSizes[groupIndex]][4];
						groupFlags[groupIndex] = new int[groupSizes[groupIndex]];
						partCount = null;

						System.gc();
						byte parts[] = new byte[(2 + (3 * bytesPerPoint)) * groupSizes[groupIndex]];
						if (readFully(fis, parts, 0, parts.length) == -1) {
							success = false;
							break;
						}
						pos = 0;
						int j;
						switch (bytesPerPoint) {

							case 1:
								pos = 0;
								for (x = 0; x < groupSizes[groupIndex]; x++) {
									groupParts[groupIndex][x][0] = (short) unsignedByte(parts[pos++]);
									for (j = 1; j < 3; j++) {
										// Offsets are read as signed bytes, while the entry index
										// is unsigned.
										groupParts[groupIndex][x][j] = parts[pos];
										pos++;
									}
									groupFlags[groupIndex][x] = (int)readUnsignedInt(parts[pos], parts[pos + 1], (byte)0, (byte)0);
									if (groupFlags[groupIndex][x] == 0xffff) groupFlags[groupIndex][x] = 0x2000;
									else if (groupFlags[groupIndex][x] == 0xfffe) groupFlags[groupIndex][x] = 0x4000;
									pos += 2;
								}
								break;

							case 2:
								pos = 0;
								for (x = 0; x < groupSizes[groupIndex]; x++) {
									groupParts[groupIndex][x][0] = (short) readUnsignedInt(parts[pos], parts[pos + 1], (byte)0, (byte)0);
									pos += 2;
									for (j = 1; j < 3; j++) {
										groupParts[groupIndex][x][j] = (short) readUnsignedInt(parts[pos], parts[pos + 1], (byte)0, (byte)0);
										pos += 2;
									}
									groupFlags[groupIndex][x] = (int)readUnsignedInt(parts[pos], parts[pos + 1], (byte)0, (byte)0);
									if (groupFlags[groupIndex][x] == 0xffff) groupFlags[groupIndex][x] = 0x2000;
									else if (groupFlags[groupIndex][x] == 0xfffe) groupFlags[groupIndex][x] = 0x4000;
									pos += 2;
								}
								break;
						}

						entries[entryIndex][0] = 4;
						entries[entryIndex][1] = (short) (groupIndex++);
						parts = null;
						System.gc();
						break;
				}
				// Every tag byte read takes an entries row, including one whose record failed.
				entryIndex++;
			}
		} catch (Exception e) {
		}
	}

	public int drawFrame(Graphics g, int index, int x, int y, int anchor, int flags) {

		// The requested rotation adds to the frame's own; for example, 270 + 180 gives 90. Each
		// flip is set only when the request and the frame disagree, which acts as an exclusive or.
		int rotation = ((flags & 0x1ff) + (frameFlags[index] & 0x1ff)) % 360;
		int transform = rotation;
		boolean hflip;
		boolean vflip;

		if ((flags & 0x4000) != (frameFlags[index] & 0x4000)) hflip = true;
		else hflip = false;

		if ((flags & 0x2000) != (frameFlags[index] & 0x2000)) vflip = true;
		else vflip = false;

		int bitmapX, bitmapY, bitmapWidth, bitmapHeight;
		bitmapWidth = frameBounds[index][5];
		bitmapHeight = frameBounds[index][6];

		// Field 2 is used here as an entry index and at the draw as an image index, so image
		// records must come first in the file for the two numberings to match.
		int fullW = entryWidth(frameBounds[index][2]);
		int fullH = entryHeight(frameBounds[index][2]);
		int anchorX, anchorY;

		switch (rotation) {

			// For a quarter turn, the source rectangle, the placed point and the full image size
			// are re-expressed in the rotated image's coordinates, and width and height swap, so
			// the clip fits the drawn result.
			case 90:
				anchorX = frameBounds[index][4];
				anchorY = fullW - frameBounds[index][3] - bitmapWidth;
				bitmapX = frameBounds[index][1];
				bitmapY = bitmapWidth - frameBounds[index][0] - 1;
				int tmpFull = fullH;
				fullH = fullW;
				fullW = tmpFull;
				int tmp = bitmapWidth;
				bitmapWidth = bitmapHeight;
				bitmapHeight = tmp;
				break;
			case 180:
				anchorX = fullW - frameBounds[index][3] - bitmapWidth;
				anchorY = fullH - frameBounds[index][4] - bitmapHeight;
				bitmapX = bitmapWidth - frameBounds[index][0] - 1;
				bitmapY = bitmapHeight - frameBounds[index][1] - 1;
				break;
			case 270:
				anchorX = fullH - frameBounds[index][4] - bitmapHeight;
				anchorY = frameBounds[index][3];
				bitmapX = bitmapHeight - frameBounds[index][1] - 1;
				bitmapY = frameBounds[index][0];
				tmpFull = fullH;
				fullH = fullW;
				fullW = tmpFull;
				tmp = bitmapHeight;
				bitmapHeight = bitmapWidth;
				bitmapWidth = tmp;
				break;

			default:
				anchorX = frameBounds[index][3];
				anchorY = frameBounds[index][4];
				bitmapX = frameBounds[index][0];
				bitmapY = frameBounds[index][1];
		}

		if (hflip) {
			// Bit 0x4000 mirrors the y offsets within the full height; bit 0x2000 below mirrors
			// the x offsets within the full width.
			transform |= 0x4000;
			anchorY = fullH - anchorY - bitmapHeight;
			bitmapY = bitmapHeight - bitmapY - 1;
		}

		if (vflip) {
			transform |= 0x2000;
			anchorX = fullW - anchorX - bitmapWidth;
			bitmapX = bitmapWidth - bitmapX - 1;
		}

		int clipX, clipY;
		// The anchor picks which point of the frame lands at x, y; for example, width 10 with
		// HCENTER at x 50 gives clipX 46. With no horizontal bit, point [0] lands on x.
		if ((anchor & Graphics.LEFT) != 0) {
			clipX = x;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			clipX = x - bitmapWidth + 1;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			clipX = x - (bitmapWidth - 1) / 2;
		} else {
			clipX = x - bitmapX;
		}
		if ((anchor & Graphics.TOP) != 0) {
			clipY = y;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			clipY = y - bitmapHeight + 1;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			clipY = y - (bitmapHeight - 1) / 2;
		} else {
			clipY = y - bitmapY;
		}

		// The clip limits drawing to the frame's rectangle, and the whole image is offset so the
		// frame's top-left falls on the clip corner. transform goes to DirectGraphics as its
		// manipulation, rotation degrees plus flip bits.
		g.setClip(clipX, clipY, bitmapWidth, bitmapHeight);
		DirectUtils.getDirectGraphics(g).drawImage(images[frameBounds[index][2]], clipX - anchorX, clipY - anchorY, Graphics.TOP | Graphics.LEFT, transform);

		// Returns the drawn width, after any quarter-turn swap.
		return bitmapWidth;
	}

	public int drawEntry(Graphics g, int index, int x, int y, int anchor, int flags) {

		// Image entries (kind 0) are not drawn and return 0, and so do groups.
		switch (entries[index][0]) {

			case 2:
				return drawFrame(g, entries[index][1], x, y, anchor, flags);
			case 4:

				short groupIndex = entries[index][1];
				short partCount = groupSizes[groupIndex];
				// The group's rotation and flips combine with each part's own as in drawFrame.
				// Offsets are added as stored, and each part is drawn with anchor 0, so its point
				// [0],[1] lands at the offset.
				int rotation = flags & 0x1ff;
				boolean hflip = false;
				boolean vflip = false;
				if ((flags & 0x4000) != 0) hflip = true;
				if ((flags & 0x2000) != 0) vflip = true;
				int entryRotation;

				for (int i = 0; i < partCount; i++) {
					entryRotation = groupFlags[groupIndex][i];
					entryRotation = ((entryRotation & 0x1ff) + rotation) % 360;
					if ((groupFlags[groupIndex][i] & 0x4000) != (hflip ? 0x4000 : 0)) entryRotation |= 0x4000;
					if ((groupFlags[groupIndex][i] & 0x2000) != (vflip ? 0x2000 : 0)) entryRotation |= 0x2000;

					drawEntry(g, groupParts[groupIndex][i][0], x + groupParts[groupIndex][i][1], y + groupParts[groupIndex][i][2], 0, entryRotation);
				}
		}
		return 0;
	}

	public int drawEntry(Graphics g, int index, int x, int y, int anchor) {
		return drawEntry(g, index, x, y, anchor, 0);
	}

	public int entryWidth(int index) {
		// A frame whose own rotation is 90 or 270 reports its stored height as its width; groups
		// report 0.
		switch (entries[index][0]) {

			case 0:
				return images[entries[index][1]].getWidth();
			case 2:
				short frameIndex = entries[index][1];
				switch (frameFlags[frameIndex] & 0x1ff) {
					case 90:
					case 270:
						return frameBounds[frameIndex][6];
					default:
						return frameBounds[frameIndex][5];
				}
		}
		return 0;
	}

	public int entryHeight(int index) {
		switch (entries[index][0]) {
			case 0:
				return images[entries[index][1]].getHeight();
			case 2:
				short frameIndex = entries[index][1];
				switch (frameFlags[frameIndex] & 0x1ff) {
					case 90:
					case 270:
						return frameBounds[frameIndex][5];
					default:
						return frameBounds[frameIndex][6];
				}
		}
		return 0;
	}

	public Image renderEntry(int entryIndex) {
		// Builds a mutable image of the entry's size and draws the entry at its top-left corner.
		Image entryImage = Image.createImage(entryWidth(entryIndex), entryHeight(entryIndex));
		drawEntry(entryImage.getGraphics(), entryIndex, 0, 0, Graphics.TOP | Graphics.LEFT);
		return entryImage;
	}

	protected static int unsignedByte(byte b0) {
		// Maps a byte to 0..255; for example, -1 becomes 255.
		return b0 < 0 ? (256 + b0) : b0;
	}
	/**
	 * Reads len bytes into b at off, however few each read of the stream hands over. Returns -1 if
	 * the stream ends first, else the offset past the last byte read.
	 */
	protected static int readFully(InputStream in, byte b[], int off, int len) throws IOException {
		for (int n; len > 0; off += n, len -= n)
			if ((n = in.read(b, off, len)) == -1)
				return -1;
		return off;
	}
	protected static long readUnsignedInt(byte b0, byte b1, byte b2, byte b3) {
		// Little-endian: b0 is the low byte, so 0x34, 0x12, 0, 0 gives 0x1234.
		return unsignedByte(b0)
		       | ((unsignedByte(b1)
		           | ((unsignedByte(b2) | (unsignedByte(b3) << 8)) << 8)) << 8);
	}
}
