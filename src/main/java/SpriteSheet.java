/*
 * Loads a tagged binary sprite resource into images, frame rectangles and multi-part compositions,
 * and draws them rotated and mirrored through Nokia's DirectGraphics. load reads a header giving
 * the value size and three record counts, then one tagged record at a time, noting for each entry
 * id its kind (0 image, 2 frame, 4 composition) and its index within that kind. drawEntry
 * dispatches on that kind: frames go to drawFrame, which clips to the frame and draws its whole
 * source image transformed, and compositions recurse into drawEntry for each part at an offset.
 * getFrameWidth and getFrameHeight give sizes by entry id.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {
    /**
     * Per entry id, [0] is the record kind and [1] the index into images, frameRects or parts for
     * that kind.
     */
    protected short[][] entries;

    protected Image[] images;

    /**
     * Per frame, [0] and [1] are the signed pivot, [2] selects the source image, [3] and [4] are
     * the frame's top-left in that image and [5] and [6] its width and height; slot 7 is not
     * filled.
     */
    protected short[][] frameRects;

    /**
     * Per frame, the low 9 bits hold a rotation in degrees, and bits 8192 and 16384 are the
     * DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL flags.
     */
    protected int[] flags;

    protected short[] counts;

    /**
     * Per composition and part, [0] is the entry id to draw and [1] and [2] its x and y offset;
     * [3] is not filled.
     */
    protected short[][][] parts;

    protected int[][] partFlags;

    protected SpriteSheet(String resourceName) {
        try {
            // A missing resource or malformed data is swallowed here or in load, leaving the
            // arrays filled only as far as reading got.
            InputStream stream = getClass().getResourceAsStream(resourceName);
            load(stream);
            stream.close();
        } catch (Exception exception) {
            // Ignore failures.
        }
    }

    protected void load(InputStream inputStream) {
        byte[] buffer = new byte[17];
        boolean reading = true;
        int depth = 1;
        int imageCount = 0;
        int frameCount = 0;
        int animationCount = 0;
        int entryIndex = 0;
        int imageIndex = 0;
        int frameIndex = 0;
        int animationIndex = 0;

        try {
            // After 8 skipped bytes, the first header byte is the value size in bits, so 8 gives
            // depth 1 and 16 gives depth 2; bytes 1, 3 and 5 are the image, frame and composition
            // counts.
            inputStream.skip(8);
            if (SpriteSet.readFully(inputStream, buffer, 0, 9) != -1) {
                depth = buffer[0] / 8;
                // Each count is a single unsigned byte, so each kind holds at most 255 records.
                images = new Image[imageCount = toUnsigned(buffer[1])];
                frameRects = new short[frameCount = toUnsigned(buffer[3])][8];
                flags = new int[frameCount];
                parts = new short[animationCount = toUnsigned(buffer[5])][][];
                counts = new short[animationCount];
                partFlags = new int[animationCount][];
                // One entry per record, so entry ids follow the order records appear in the
                // stream, whatever their kind.
                entries = new short[imageCount + frameCount + animationCount][2];
            } else {
                reading = false;
            }

            // Each record begins with one tag byte. An unrecognised tag reads nothing more but
            // still uses up an entry id.
            while (reading && inputStream.read(buffer, 0, 1) != -1) {
                switch (buffer[0]) {
                case 0x00: {
                    // An image record is a 4-byte little-endian length followed by that many bytes
                    // of encoded image data.
                    if (SpriteSet.readFully(inputStream, buffer, 0, 4) == -1) {
                        reading = false;
                        break;
                    }

                    byte[] imageData = new byte[(int)combineBytes(buffer[0],
                            buffer[1], buffer[2], buffer[3])];
                    if (SpriteSet.readFully(inputStream, imageData, 0, imageData.length) == -1) {
                        reading = false;
                        break;
                    }

                    entries[entryIndex][0] = 0;
                    entries[entryIndex][1] = (short)imageIndex;
                    images[imageIndex++] = 
                            Image.createImage(imageData, 0, imageData.length);
                    imageData = null;
                    System.gc();
                    break;
                }

                case 0x02: {
                    // A frame record holds seven values of depth bytes each plus a 2-byte flag
                    // word, which is 9 bytes at depth 1 and 16 at depth 2.
                    byte[] frameData = new byte[2 + (7 * depth)];
                    if (SpriteSet.readFully(inputStream, frameData, 0, frameData.length) == -1) {
                        reading = false;
                        break;
                    }

                    int index = 0;
                    int value = 0;
                    switch (depth) {
                    case 1:
                        // At depth 1 the two pivot bytes are signed and the five rectangle bytes
                        // unsigned, leaving value at 7, where the flag word starts.
                        for (index = 0; index < 2; index++) {
                            frameRects[frameIndex][index] = 
                                    (short)frameData[index];
                        }

                        for (; index < 7; index++) {
                            frameRects[frameIndex][index] = 
                                    (short)toUnsigned(frameData[index]);
                        }
                        value = index;
                        break;

                    case 2:
                        // Each pivot value is 2-byte little-endian, read signed by the cast to
                        // short.
                        for (index = 0, value = 0; index < 2;
                                index++, value += 2) {
                            frameRects[frameIndex][index] = (short)combineBytes(
                                    frameData[value], frameData[value + 1], (byte)0, (byte)0);
                        }

                        for (; index < 7; index++, value += 2) {
                            frameRects[frameIndex][index] = 
                                    (short)combineBytes(
                                    frameData[value], 
                                    frameData[value + 1], (byte)0, (byte)0);
                        }
                        break;
                    }

                    flags[frameIndex] = (int)combineBytes(frameData[value], 
                            frameData[value + 1], (byte)0, (byte)0);

                    // The stored words 65535 and 65534 are mapped to the single 8192 and 16384
                    // mirror bits that drawFrame tests.
                    if (flags[frameIndex] == 65535) {
                        flags[frameIndex] = 8192;
                    }
                    else if (flags[frameIndex] == 65534) {
                        flags[frameIndex] = 16384;
                    }

                    entries[entryIndex][0] = 2;
                    entries[entryIndex][1] = (short)frameIndex++;
                    frameData = null;
                    System.gc();
                    break;
                }

                case 0x04: {
                    byte[] countBuffer = new byte[1];
                    if (inputStream.read(countBuffer) == -1) {
                        reading = false;
                        break;
                    }

                    counts[animationIndex] =
                            (short)toUnsigned(countBuffer[0]);
                    parts[animationIndex] = new short[counts[animationIndex]][4];
                    partFlags[animationIndex] = new int[counts[animationIndex]];

                    countBuffer = null;
                    System.gc();

                    // Each part takes 2 + 3 × depth bytes (an entry id, x and y offsets and a
                    // 2-byte flag word), so 5 bytes at depth 1 and 8 at depth 2.
                    byte[] partData = new byte[
                            (2 + (depth * 3)) * counts[animationIndex]];
                    if (SpriteSet.readFully(inputStream, partData, 0, partData.length) == -1) {
                        reading = false;
                        break;
                    }

                    int index = 0;
                    int value = 0;
                    switch (depth) {
                    case 1:
                        for (index = 0, value = 0; index < counts[animationIndex]; index++) {
                            // The entry id byte is read unsigned while the offsets are signed, so
                            // at depth 1 offsets range from -128 to 127.
                            parts[animationIndex][index][0] = 
                                    (short)toUnsigned(partData[value++]);

                            for (int subIndex = 1; subIndex < 3; subIndex++, value++) {
                                parts[animationIndex][index][subIndex] =
                                        (short)partData[value];
                            }

                            partFlags[animationIndex][index] = 
                                    (int)combineBytes(partData[value], 
                                    partData[value + 1], (byte)0, (byte)0);

                            if (partFlags[animationIndex][index] == 65535) {
                                partFlags[animationIndex][index] = 8192;
                            }
                            else if (partFlags[animationIndex][index] == 65534) {
                                partFlags[animationIndex][index] = 16384;
                            }

                            value += 2;
                        }
                        break;

                    case 2:
                        // At depth 2 the entry id and each offset are 2 bytes; the offsets are
                        // read signed by the cast to short.
                        for (index = 0, value = 0; index < counts[animationIndex]; index++) {
                            parts[animationIndex][index][0] = 
                                    (short)combineBytes(partData[value], 
                                    partData[value + 1], (byte)0, (byte)0);
                            value += 2;

                            for (int subIndex = 1; subIndex < 3; subIndex++, value += 2) {
                                parts[animationIndex][index][subIndex] =
                                        (short)combineBytes(partData[value],
                                        partData[value + 1], (byte)0, (byte)0);
                            }

                            partFlags[animationIndex][index] = 
                                    (int)combineBytes(partData[value], 
                                    partData[value + 1], (byte)0, (byte)0);

                            if (partFlags[animationIndex][index] == 65535) {
                                partFlags[animationIndex][index] = 8192;
                            }
                            else if (partFlags[animationIndex][index] == 65534) {
                                partFlags[animationIndex][index] = 16384;
                            }

                            value += 2;
                        }
                        break;
                    }

                    entries[entryIndex][0] = 4;
                    entries[entryIndex][1] = (short)animationIndex++;
                    partData = null;
                    System.gc();
                    break;
                }
                }

                entryIndex++;
            }
        } catch (Exception exception) {
            // Ignore failures.
        }
    }

    /**
     * Draws one frame and returns its width after rotation. DirectGraphics transforms the whole
     * source image, so the code works out where the frame's rectangle lands inside that
     * transformed image (atlasX, atlasY), clips the screen to the frame and draws the full image
     * shifted back by that amount.
     */
    public int drawFrame(Graphics g, int frameId, int x, int y, int align,
            int transform) {
        int drawTransform;
        // Rotations add modulo 360 and each mirror bit is the exclusive-or of the caller's and the
        // frame's, so a 270 request on a frame stored at 180 draws at 90.
        int unifiedTransform = (transform & 511) + (flags[frameId] & 511);
        drawTransform = unifiedTransform % 360;

        boolean mirrorX = ((transform & 16384) != (flags[frameId] & 16384));
        boolean mirrorY = ((transform & 8192) != (flags[frameId] & 8192));

        int atlasX = 0;
        int atlasY = 0;
        int drawX = 0;
        int drawY = 0;
        int frameW = frameRects[frameId][5];
        int frameH = frameRects[frameId][6];
        int unionW = getFrameWidth(frameRects[frameId][2]);
        int unionH = getFrameHeight(frameRects[frameId][2]);

        switch (drawTransform) {
        // For quarter turns the image's width and height, and the frame's, are swapped after use,
        // so the mirroring and alignment below see the rotated sizes.
        case 90:
            atlasX = frameRects[frameId][4];
            atlasY = unionW - frameRects[frameId][3] - frameW;
            drawX = frameRects[frameId][1];
            drawY = frameW - frameRects[frameId][0] - 1;
            int tmpU = unionH, tmpV = unionW;
            unionW = tmpU;
            unionH = tmpV;
            tmpU = frameW;
            frameW = frameH;
            frameH = tmpU;
            break;
        // For a 180 turn of a 64x32 image, a frame at (10, 4) of size 8x8 lands at (64-10-8,
        // 32-4-8) = (46, 20), and the pivot is reflected inside the frame.
        case 180:
            atlasX = unionW - frameRects[frameId][3] - frameW;
            atlasY = unionH - frameRects[frameId][4] - frameH;
            drawX = frameW - frameRects[frameId][0] - 1;
            drawY = frameH - frameRects[frameId][1] - 1;
            break;
        case 270:
            atlasX = unionH - frameRects[frameId][4] - frameH;
            atlasY = frameRects[frameId][3];
            drawX = frameH - frameRects[frameId][1] - 1;
            drawY = frameRects[frameId][0];
            int tmpU2 = unionH, tmpV2 = unionW;
            unionW = tmpU2;
            unionH = tmpV2;
            tmpU2 = frameW;
            frameW = frameH;
            frameH = tmpU2;
            break;
        default:
            atlasX = frameRects[frameId][3];
            atlasY = frameRects[frameId][4];
            drawX = frameRects[frameId][0];
            drawY = frameRects[frameId][1];
            break;
        }

        // The 16384 bit reflects rows, so only the vertical position and pivot change; the 8192
        // bit below reflects columns.
        if (mirrorX) {
            drawTransform |= 16384;
            atlasY = unionH - atlasY - frameH;
            drawY = frameH - drawY - 1;
        }

        if (mirrorY) {
            drawTransform |= 8192;
            atlasX = unionW - atlasX - frameW;
            drawX = frameW - drawX - 1;
        }

        // LEFT, RIGHT or HCENTER and TOP, BOTTOM or VCENTER place the frame's edges at x and y;
        // with none of them the frame's pivot is put at x and y. RIGHT and BOTTOM treat the point
        // as the last pixel, so an 8-wide frame at x 40 starts at 33.
        int screenX = x;
        int screenY = y;
        if ((align & Graphics.LEFT) != 0) {
            screenX = x;
        }
        else if ((align & Graphics.RIGHT) != 0) {
            screenX -= frameW - 1;
        }
        else if ((align & Graphics.HCENTER) != 0) {
            screenX = x - (frameW - 1) / 2;
        }
        else {
            screenX -= drawX;
        }

        if ((align & Graphics.TOP) != 0) {
            screenY = y;
        }
        else if ((align & Graphics.BOTTOM) != 0) {
            screenY -= frameH - 1;
        }
        else if ((align & Graphics.VCENTER) != 0) {
            screenY = y - (frameH - 1) / 2;
        }
        else {
            screenY -= drawY;
        }

        g.setClip(screenX, screenY, frameW, frameH);
        DirectUtils.getDirectGraphics(g).drawImage(
                images[frameRects[frameId][2]], 
                screenX - atlasX,
                screenY - atlasY,
                Graphics.TOP | Graphics.LEFT, drawTransform); 
        return frameW;
    }

    /**
     * Image entries draw nothing and return 0, as do compositions; only frames return a width.
     */
    public int drawEntry(Graphics g, int entryId, int x, int y, int align,
            int transform) {
        switch (entries[entryId][0]) {
        case 0:
            break;

        case 2:
            return drawFrame(g, entries[entryId][1], x, y, align, transform);

        case 4:
            // A composition combines its own transform with each part's flag word as drawFrame
            // does, then draws the part's entry at the part's offset with no alignment, so each
            // part is placed by its pivot. A part may itself be a composition.
            int animId = entries[entryId][1];
            short partCount = counts[animId];
            int animAngles = transform & 511;
            int animFlipX = transform & 16384;
            int animFlipY = transform & 8192;

            for (int idx = 0; idx < partCount; idx++) {
                int drawTransform = 0;
                int partAngles = partFlags[animId][idx] & 511;

                int unifiedTransform = partAngles + animAngles;
                drawTransform = unifiedTransform % 360;

                boolean xFlip = ((partFlags[animId][idx] & 16384) != animFlipX);
                boolean yFlip = ((partFlags[animId][idx] & 8192) != animFlipY);

                if (xFlip) {
                    drawTransform |= 16384;
                }

                if (yFlip) {
                    drawTransform |= 8192;
                }

                drawEntry(g, parts[animId][idx][0], 
                        x + parts[animId][idx][1],
                        y + parts[animId][idx][2], 0, drawTransform);
            }
            break;
        }

        return 0;
    }

    public int draw(Graphics g, int entryId, int x, int y, int align) {
        return drawEntry(g, entryId, x, y, align, 0);
    }

    /**
     * For frames the size follows the frame's own stored rotation, not any transform given at draw
     * time; compositions report 0.
     */
    public int getFrameWidth(int entryId) {
        switch (entries[entryId][0]) {
        case 0:
            return images[entries[entryId][1]].getWidth();

        case 2: {
            int frameId = entries[entryId][1];

            switch (flags[frameId] & 511) {
            case 90:
            case 270:
                return frameRects[frameId][6];

            default:
                return frameRects[frameId][5];
            }
        }

        default:
            return 0;
        }
    }

    public int getFrameHeight(int entryId) {
        switch (entries[entryId][0]) {
        case 0:
            return images[entries[entryId][1]].getHeight();

        case 2: {
            int frameId = entries[entryId][1];

            switch (flags[frameId] & 511) {
            case 90:
            case 270:
                return frameRects[frameId][5];

            default:
                return frameRects[frameId][6];
            }
        }

        default:
            return 0;
        }
    }

    /**
     * Maps a byte to 0..255, so -1 becomes 255.
     */
    protected static int toUnsigned(byte b) {
        return (b < 0) ? 256 + b : (int)b;
    }

    /**
     * Joins up to four bytes least-significant first, so bytes 0x34, 0x12, 0, 0 give 0x1234.
     */
    protected static long combineBytes(byte b1, byte b2, byte b3, byte b4) {
        return (toUnsigned(b1)) | (toUnsigned(b2) << 8) | 
                (toUnsigned(b3) << 16) | (toUnsigned(b4) << 24);
    }
}
