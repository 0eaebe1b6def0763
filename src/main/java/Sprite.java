/*
 * Loads one sprite pack from a little-endian binary layout, paints it, and also uses the same data
 * as a bitmap font. loadSprite fills layered tables. Animations index step entries, each step
 * names a composite frame, each composite frame lists parts, and each part names a rectangle. A
 * rectangle's pixels are palette-decoded on demand or cached as Images per palette. Painting walks
 * down that chain and folds each level's flip bits into the anchor, until paintModule draws,
 * measures or records a rectangle according to the static drawMode. The text methods map
 * characters through charMap to composite frames and share static range, width and line-break
 * state, so calls on one instance change what the others see.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Sprite
{
    /**
     * Outputs of measureText. They are static, so every instance shares them and each measurement
     * overwrites them.
     */
    static int textWidth;
    static int textHeight;
    /**
     * Default character-to-glyph map. Each new instance takes the reference current at
     * construction time, so this must be set before font sprites are created.
     */
    static short[] fontMap;
    private short[] charMap = Sprite.fontMap;
    private int halfHeight;
    private int spaceWidth;
    private int charSpacing;
    private int fontHeight;
    private boolean underline = false;
    private boolean padded = false;
    /**
     * Scratch box that measureBounds writes as min x, min y, max x, max y. The text methods reuse
     * it between glyphs.
     */
    private int[] glyphBounds = new int[4];
    /**
     * Output of wrapText. Slot 0 holds the line count, and line k then has its end index at slot
     * 2k+1 and its pixel width at slot 2k+2, so at most 49 lines fit.
     */
    static short[] lineBreaks = new short[100];
    /**
     * Character range read by measureText and drawTextInternal. -1 means from the start of the
     * string or up to its end.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * Palette restored by control code 1 followed by 0xFF, and at the end of drawLines and
     * drawTextInternal.
     */
    int savedPalette;
    /**
     * Single fill and border color pair handed to the system font when text falls back to it.
     * setPalette copies a row of one of the font tables below into it.
     */
    int[][] currentColors = new int[][]{{864051, 4615024}};
    boolean outlined = true;
    int[][] font2Colors = new int[][]{{16711680, 10399411}, {16777215, 2190981}, {16777215, 4924891}};
    int[][] font1Colors = new int[][]{{864051, 9944514}, {16777215, 9544872}, {16723763, 8819865}, {15663361, 16777215}, {62765, 50725}, {16740864, 8144657}};
    int[][] font0Colors = new int[][]{{4218471, 4218471}, {16777215, 16777215}, {16774656, 16774656}};
    int[][] font3Colors = new int[][]{{15593971, 4351601}, {16766976, 4351601}, {16300738, 10946060}, {12310271, 480924}};
    Object[][] recordedObjects;
    short[][] recordedX;
    short[][] recordedY;
    short[][] recordedWidth;
    short[][] recordedHeight;
    int[][] recordedFlags;
    /**
     * Write position for recordDraw: recordSlot selects the row and recordCount the next entry.
     */
    static int recordCount = -1;
    static int recordSlot = -1;
    /**
     * 0 paints, 1 only grows the static bounds in paintModule, 2 records draws through recordDraw.
     * It is static, so it applies to every sprite at once.
     */
    static int drawMode = 0;
    /**
     * Shared decode target of decodeInto and pixel source of createImages. Every decode overwrites
     * it.
     */
    static int[] pixelbuffer;
    int frameCount;
    /**
     * Per rectangle: its position in an atlas image. The matching size arrays follow, read back as
     * unsigned 16-bit values.
     */
    short[] atlasX;
    short[] atlasY;
    short[] frameWidth;
    short[] frameHeight;
    /**
     * Per composite frame: the number of parts and the index of its first part in the part arrays.
     */
    byte[] partCount;
    short[] partStart;
    /**
     * Four bytes per composite frame. getPartDataA and getPartDataB read bytes 2 and 3 of an
     * entry.
     */
    byte[] partData;
    /**
     * Per part: rectangle index, signed offsets and flags. The low four flag bits flip the part,
     * and bit 0x10 marks a nested frame in countFrameParts.
     */
    byte[] partFrame;
    short[] partOffsetX;
    short[] partOffsetY;
    byte[] partFlags;
    /**
     * Per animation: the first byte of its index entry and the index of its first step.
     */
    byte[] moduleType;
    short[] moduleStart;
    /**
     * Per animation step: composite frame, an extra byte, signed offsets and flip bits.
     */
    byte[] moduleFrame;
    byte[] moduleAux;
    short[] moduleOffsetX;
    short[] moduleOffsetY;
    byte[] moduleFlags;
    /**
     * pixelData holds every rectangle's encoded pixels back to back. pixelOffsets gives each
     * rectangle's start and is read as unsigned 16 bits.
     */
    byte[] pixelData;
    short[] pixelOffsets;
    int defaultAnchor = 0;
    /**
     * One ARGB table per palette, filled by parsePixelData with 16 slots allocated.
     */
    int[][] colorTables;
    int paletteCount;
    int paletteSize;
    private int currentPalette;
    short pixelEncoding;
    /**
     * Used only by encoding 25840. The mask isolates the color index in a byte, and the shift
     * brings the run count down.
     */
    int paletteMask;
    int paletteShift;
    boolean debug;
    /**
     * Cached images, indexed by palette and then by rectangle.
     */
    Image[][] images;
    /**
     * Turns the local flip bits (1 horizontal, 2 vertical, 4 axis swap) into the transform
     * argument drawRegion takes. Values 1 and 2 trade places, so bit 1 becomes 2, the MIDP mirror
     * transform.
     */
    static final int[] flipMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * Bounding box grown by paintModule while drawMode is 1 and reset by measureBounds.
     */
    static int minX;
    static int minY;
    static int maxX;
    static int maxY;

    static
    {
        // PNG signature and chunk templates, not used further
        byte[] pngSignature = {(byte)137, 80, 78, 71, 13, 10, 26, 10};
        byte[] pngIHDR = {73, 72, 68, 82};
        byte[] pngPLTE = {80, 76, 84, 69};
        byte[] pngtRNS = {116, 82, 78, 83};
        byte[] pngIDAT = {73, 68, 65, 84};
        byte[] pngIEND = {73, 69, 78, 68};
        byte[] pngIHDRDatav = {8, 6, 0, 0, 0};
        byte[] pngIHDRDataiv = {8, 3, 0, 0, 0};
        byte[] pngIENDData = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        byte[] pngIDATDatav = {120, -100, 1};
    }

    Sprite()
    {
    }

    /**
     * Parses a pack that starts at offset into this instance's tables.
     */
    final void load(byte[] data, int offset)
    {
        this.loadSprite(data, offset, 16777215, 1);
    }

    private int parseFrameRects(int i, byte[] data)
    {
        // Reads a 16-bit count low byte first, so bytes 0x34 0x12 give 0x1234. It is cast to
        // short, so 32768 or more turns negative and no arrays are allocated.
        this.frameCount = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
        if (this.frameCount > 0)
        {
            this.atlasX = new short[this.frameCount];
            this.atlasY = new short[this.frameCount];
            this.frameWidth = new short[this.frameCount];
            this.frameHeight = new short[this.frameCount];

            // Eight bytes per rectangle: atlas x, atlas y, width and height, two bytes each with
            // the low byte first.
            for (int frame = 0; frame < this.frameCount; ++frame)
            {
                this.atlasX[frame] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                this.atlasY[frame] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                this.frameWidth[frame] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                this.frameHeight[frame] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
            }
        }

        return i;
    }

    /**
     * Six bytes per part: rectangle index, x and y offsets as signed 16-bit values, then flags.
     * Returns the next read position so the parsers can be chained.
     */
    private int parseParts(int i, byte[] data)
    {
        short count;
        if ((count = (short)((data[i++] & 255) + ((data[i++] & 255) << 8))) > 0)
        {
            this.partFrame = new byte[count];
            this.partOffsetX = new short[count];
            this.partOffsetY = new short[count];
            this.partFlags = new byte[count];

            for (int part = 0; part < count; ++part)
            {
                this.partFrame[part] = data[i++];
                this.partOffsetX[part] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                this.partOffsetY[part] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                this.partFlags[part] = data[i++];
            }
        }

        return i;
    }

    /**
     * Four bytes per composite frame entry, with the second byte skipped. A separate block of
     * count × 4 raw bytes follows and goes into partData.
     */
    private int parsePartIndex(int i, byte[] data)
    {
        short count;
        if ((count = (short)((data[i++] & 255) + ((data[i++] & 255) << 8))) > 0)
        {
            this.partCount = new byte[count];
            this.partStart = new short[count];

            for (int index = 0; index < count; ++index)
            {
                this.partCount[index] = data[i++];
                ++i;
                this.partStart[index] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
            }

            // count << 2 is count × 4, so 10 frames give 40 bytes.
            int dataLength = count << 2;
            this.partData = new byte[dataLength];

            for (int j = 0; j < dataLength; ++j)
            {
                this.partData[j] = data[i++];
            }
        }

        return i;
    }

    /**
     * Seven bytes per step: composite frame, extra byte, x and y offsets, flags.
     */
    private int parseModules(int i, byte[] data)
    {
        short count;
        if ((count = (short)((data[i++] & 255) + ((data[i++] & 255) << 8))) > 0)
        {
            this.moduleFrame = new byte[count];
            this.moduleAux = new byte[count];
            this.moduleOffsetX = new short[count];
            this.moduleOffsetY = new short[count];
            this.moduleFlags = new byte[count];

            for (int module = 0; module < count; ++module)
            {
                this.moduleFrame[module] = data[i++];
                this.moduleAux[module] = data[i++];
                this.moduleOffsetX[module] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                this.moduleOffsetY[module] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                this.moduleFlags[module] = data[i++];
            }
        }

        return i;
    }

    /**
     * Same four-byte entry layout as parsePartIndex, but without the trailing raw block.
     */
    private int parseModuleIndex(int i, byte[] data)
    {
        short count;
        if ((count = (short)((data[i++] & 255) + ((data[i++] & 255) << 8))) > 0)
        {
            this.moduleType = new byte[count];
            this.moduleStart = new short[count];

            for (int index = 0; index < count; ++index)
            {
                this.moduleType[index] = data[i++];
                ++i;
                this.moduleStart[index] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
            }
        }

        return i;
    }

    /**
     * Parses the sections in a fixed order. Each parser returns the position where the next one
     * starts, so the order is part of the format. Any exception ends loading, keeping whatever
     * tables were already filled.
     */
    private void loadSprite(byte[] data, int offset, int transparentMask, int scale)
    {
        try
        {
            if (data == null)
            {
                return;
            }

            System.gc();
            // skip the 6-byte header
            offset += 6;

            int result = this.parseFrameRects(offset, data);
            result = this.parseParts(result, data);
            result = this.parsePartIndex(result, data);
            result = this.parseModules(result, data);
            result = this.parseModuleIndex(result, data);

            // With no rectangles there is nothing to decode, so the palette and pixel section is
            // not read.
            if (this.frameCount <= 0)
            {
                System.gc();
                return;
            }

            // parsePixelData needs frameCount, set by parseFrameRects, to size pixelOffsets.
            this.parsePixelData(result, data);
            System.gc();
            return;
        }
        catch (Exception e)
        {
            new StringBuffer().append("Asprite.Load. error while loading sprite : ").append(e).toString();
            return;
        }
    }

    /**
     * First byte of an animation's index entry, read unsigned.
     */
    final int getModuleType(int index)
    {
        return this.moduleType[index] & 255;
    }

    /**
     * The frame shown at a step of an animation.
     */
    final int frameAt(int anim, int step)
    {
        // moduleStart gives the animation's first step. The result is a composite frame index, the
        // kind paintSprite takes.
        return this.moduleFrame[this.moduleStart[anim] + step] & 255;
    }

    /**
     * Width of a composite frame, measured over all its parts at the origin with anchor 0.
     * getFrameWidth instead reads one rectangle's stored width. Example: parts at x 0 with width
     * 10 and at x 12 with width 4 span 0 to 16, giving 16.
     */
    final int frameWidth(int frame)
    {
        measureBounds(glyphBounds, frame, 0, 0, 0);
        return glyphBounds[2] - glyphBounds[0];
    }

    /**
     * Height counterpart of frameWidth, measured the same way. It also overwrites glyphBounds.
     */
    final int frameHeight(int frame)
    {
        measureBounds(glyphBounds, frame, 0, 0, 0);
        return glyphBounds[3] - glyphBounds[1];
    }

    private int getPartCount(int frame)
    {
        return this.partCount[frame] & 255;
    }

    private int getFrameWidth(int index)
    {
        return this.frameWidth[index] & 0xffff;
    }

    private int getFrameHeight(int index)
    {
        return this.frameHeight[index] & 0xffff;
    }

    private int getModuleX(int index)
    {
        return this.moduleOffsetX[index];
    }

    private int getModuleY(int index)
    {
        return this.moduleOffsetY[index];
    }

    private int getPartX(int i)
    {
        return this.partOffsetX[i];
    }

    private int getPartY(int i)
    {
        return this.partOffsetY[i];
    }

    /**
     * Bytes 2 and 3 of entry i's four-byte block; (i << 2) + 2 is 4i + 2.
     */
    final int getPartDataA(int i)
    {
        return this.partData[(i << 2) + 2] & 255;
    }

    final int getPartDataB(int i)
    {
        return this.partData[(i << 2) + 3] & 255;
    }

    private int getPartFrame(int frame, int index)
    {
        // The parts of one composite frame are contiguous, so partStart[frame] + index addresses
        // its index-th part.
        int i = this.partStart[frame] + index;
        return this.partFrame[i] & 255;
    }

    final int getPartFlags(int frame, int index)
    {
        return this.partFlags[this.partStart[frame] + index];
    }

    final int getPartOffsetX(int frame, int index)
    {
        return this.getPartX(this.partStart[frame] + index);
    }

    final int getPartOffsetY(int frame, int index)
    {
        return this.getPartY(this.partStart[frame] + index);
    }

    /**
     * Runs the normal paint path with no Graphics while drawMode is 1, so paintModule only grows
     * the static box. drawMode is then set to 0 whatever it was before. A frame with no parts
     * leaves the sentinels, giving MAX_VALUE and MIN_VALUE bounds.
     */
    final void measureBounds(int[] bounds, int frame, int x, int y, int anchor)
    {
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        drawMode = 1;
        this.paintSpriteAt(null, frame, x, y, anchor);
        drawMode = 0;
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX;
        bounds[3] = maxY;
    }

    /**
     * Returns null for indices outside the loaded palettes instead of throwing.
     */
    final Object getColorTable(int index)
    {
        return index >= 0 && index < this.paletteCount && this.colorTables != null && index < this.colorTables.length ? this.colorTables[index] : null;
    }

    /**
     * Counts the leaf parts of a composite frame, replacing each nested part with its own count.
     * Example: 3 parts, one of them a nested frame of 4 parts, gives 3 + 4 − 1 = 6.
     */
    final int countFrameParts(int frame)
    {
        int count = this.getPartCount(frame);
        int sum = count;

        for (int index = 0; index < count; ++index)
        {
            int i = this.partStart[frame] + index;
            int flags = this.partFlags[i] & 255;
            int partFrame = this.partFrame[i] & 255;

            // a part flagged 0x10 is a nested frame
            if ((flags & 16) != 0)
            {
                sum += this.countFrameParts(partFrame) - 1;
            }
        }

        return sum;
    }

    private int getPixelOffset(int frame)
    {
        return this.pixelOffsets[frame] & 0xffff;
    }

    /**
     * Paints step number step of animation anim at x, y with no extra offset.
     */
    final void paintFrame(Graphics graphics, int anim, int step, int x, int y, int anchor)
    {
        this.paintModuleAt(graphics, anim, step, x, y, anchor, 0, 0);
    }

    /**
     * Finds the step entry and moves its composite frame by the step's offset, mirrored when the
     * anchor flips that axis. Example: with anchor 0, a step x offset of 5 and offsetX 0,
     * translateX is −5 and the frame lands at x + 5; with bit 1 set, translateX is 5 and it lands
     * at x − 5.
     */
    private void paintModuleAt(Graphics graphics, int anim, int step, int x, int y, int anchor, int offsetX, int offsetY)
    {
        int i = this.moduleStart[anim] + step;
        int moduleFrame = this.moduleFrame[i] & 255;
        int translateX = (anchor & 1) != 0 ? offsetX + this.getModuleX(i) : offsetX - this.getModuleX(i);
        int translateY = (anchor & 2) != 0 ? offsetY + this.getModuleY(i) : offsetY - this.getModuleY(i);
        // & binds before ^, so the step's low four flip bits toggle the incoming anchor bits.
        this.paintParts(graphics, moduleFrame, x - translateX, y - translateY, anchor ^ this.moduleFlags[i] & 15, translateX, translateY);
    }

    final void paintSprite(Graphics graphics, int frame, int x, int y)
    {
        this.paintSpriteAt(graphics, frame, x, y, this.defaultAnchor);
    }

    final void paintSpriteAt(Graphics g, int frame, int x, int y, int anchor)
    {
        this.paintParts(g, frame, x, y, anchor, 0, 0);
    }

    /**
     * Draws parts in their stored order, so later parts cover earlier ones.
     */
    private void paintParts(Graphics g, int frame, int x, int y, int anchor, int offsetX, int offsetY)
    {
        int partCount = this.partCount[frame] & 255;

        for (int i = 0; i < partCount; ++i)
        {
            this.paintPart(g, frame, i, x, y, anchor);
        }
    }

    /**
     * Places one part inside its composite frame. When a flip bit is set, the part is mirrored
     * about the frame origin, so its far edge sits at minus its offset. Example: x 100, part
     * offset 5, width 20 gives 105 unflipped and 75 flipped.
     */
    private void paintPart(Graphics g, int frame, int index, int x, int y, int anchor)
    {
        int i = this.partStart[frame] + index;
        int flags = this.partFlags[i] & 255;
        int partFrame = this.partFrame[i] & 255;
        int drawY;
        int drawX;

        // bit 4 swaps the axes
        if ((anchor & 4) != 0)
        {
            // With swapped axes, the part's x offset and width set the y position, and its y
            // offset and height set x.
            if ((anchor & 1) != 0)
            {
                drawY = y - (this.getPartX(i) + this.getFrameWidth(partFrame));
            }
            else
            {
                drawY = y + this.getPartX(i);
            }

            if ((anchor & 2) != 0)
            {
                drawX = x - (this.getPartY(i) + this.getFrameHeight(partFrame));
            }
            else
            {
                drawX = x + this.getPartY(i);
            }
        }
        else
        {
            if ((anchor & 1) != 0)
            {
                drawX = x - (this.getPartX(i) + this.getFrameWidth(partFrame));
            }
            else
            {
                drawX = x + this.getPartX(i);
            }

            if ((anchor & 2) != 0)
            {
                drawY = y - (this.getPartY(i) + this.getFrameHeight(partFrame));
            }
            else
            {
                drawY = y + this.getPartY(i);
            }
        }

        // The part's low flag bits toggle the accumulated anchor before the rectangle is drawn.
        this.paintModule(g, partFrame, drawX, drawY, anchor ^ flags & 15);
    }

    /**
     * Reads the palette block, the pixel encoding and the per-rectangle pixel chunks. Returns the
     * position unchanged when the data ends right after the tables.
     */
    private int parsePixelData(int i, byte[] data)
    {
        if (i >= data.length)
        {
            return i;
        }

        short paletteFormat = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
        this.paletteCount = data[i++] & 255;
        this.paletteSize = data[i++] & 255;

        if (this.paletteSize == 0)
        {
            this.paletteSize = 256;
        }

        if (this.colorTables == null)
        {
            this.colorTables = new int[16][];
        }

        // Each palette holds paletteSize entries in the stored format. A format not matched below
        // reads no color bytes and leaves that table zero-filled.
        for (int pal = 0; pal < this.paletteCount; ++pal)
        {
            this.colorTables[pal] = new int[this.paletteSize];

            if (paletteFormat == -30584)
            {
                for (int ci = 0; ci < this.paletteSize; ++ci)
                {
                    // Four bytes, low byte first, form one ARGB value.
                    int argbInt = (data[i++] & 255) + ((data[i++] & 255) << 8) + ((data[i++] & 255) << 16) + ((data[i++] & 255) << 24);
                    this.colorTables[pal][ci] = argbInt;
                }
            }
            else if (paletteFormat == 17476)
            {
                for (int ci = 0; ci < this.paletteSize; ++ci)
                {
                    short argb4444int = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                    // Each 4-bit channel is copied into both nibbles of its 8-bit channel.
                    // Example: 0xF0A5 gives alpha 0xFF, red 0x00, green 0xAA, blue 0x55.
                    this.colorTables[pal][ci] = (argb4444int & 0xf000) << 16 | (argb4444int & 0xf000) << 12 | (argb4444int & 0xf00) << 12 | (argb4444int & 0xf00) << 8 | (argb4444int & 0xf0) << 8 | (argb4444int & 0xf0) << 4 | (argb4444int & 0xf) << 4 | argb4444int & 0xf;
                }
            }
            else if (paletteFormat == 21781)
            {
                for (int ci = 0; ci < this.paletteSize; ++ci)
                {
                    short argb1555int = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                    // The top bit decides fully opaque or fully clear, and each 5-bit channel
                    // moves to the top of its byte. Example: 0xFC00 gives 0xFFF80000.
                    int alpha = -16777216;

                    if ((argb1555int & 0x8000) != 32768)
                    {
                        alpha = 0;
                    }

                    this.colorTables[pal][ci] = alpha | (argb1555int & 0x7c00) << 9 | (argb1555int & 0x3e0) << 6 | (argb1555int & 0x1f) << 3;
                }
            }
            else if (paletteFormat == 25861)
            {
                for (int ci = 0; ci < this.paletteSize; ++ci)
                {
                    short rgb565 = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                    int alpha = -16777216;

                    // 0xF81F (magenta) is the transparent color key
                    if ((rgb565 & 0xffff) == 63519)
                    {
                        alpha = 0;
                    }

                    // Each channel is shifted to the top of its byte. Example: 0xFFFF is not the
                    // key and gives 0xFFF8FCF8.
                    this.colorTables[pal][ci] = alpha | (rgb565 & 0xf800) << 8 | (rgb565 & 0x7e0) << 5 | (rgb565 & 0x1f) << 3;
                }
            }
        }

        this.pixelEncoding = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));

        // The loop counts the bits needed for indices up to paletteSize − 1. With 16 colors the
        // shift is 4 and the mask 15, so byte 0x31 means index 1 repeated 3 + 1 times. With 256
        // colors the shift is 8, which leaves no bits for a run.
        if (this.pixelEncoding == 25840)
        {
            // mask selects the color index, shift extracts the run length
            int remaining = this.paletteSize - 1;
            this.paletteMask = 1;

            for (this.paletteShift = 0; remaining != 0; ++this.paletteShift)
            {
                remaining >>= 1;
                this.paletteMask <<= 1;
            }

            --this.paletteMask;
        }

        // Makes two passes over the chunks. The first sums sizes and records offsets; the second
        // copies the bytes once the total is known, so a single array holds every rectangle.
        // Example: chunks of 12 and 30 bytes give offsets 0 and 12 and a 42-byte array.
        if (this.frameCount > 0)
        {
            this.pixelOffsets = new short[this.frameCount];
            int dataSize = 0;
            int chunkStart = i;

            short chunkSize;

            for (int frame = 0; frame < this.frameCount; ++frame)
            {
                chunkSize = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                this.pixelOffsets[frame] = (short)dataSize;
                dataSize += chunkSize;
                i += chunkSize;
            }

            i = chunkStart;
            this.pixelData = new byte[dataSize];

            for (int frame = 0; frame < this.frameCount; ++frame)
            {
                chunkSize = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
                // Each chunk lands at the offset recorded for its rectangle in the first pass.
                System.arraycopy(data, i, this.pixelData, this.getPixelOffset(frame), chunkSize);
                i += chunkSize;
            }
        }

        return i;
    }

    /**
     * Builds one image per rectangle from an atlas image. GameCanvas.shiftPixels receives the
     * atlas rectangle and pixelbuffer, then an alpha-enabled RGB image of the rectangle's size is
     * made from pixelbuffer. The result replaces the whole cache with a single palette row 0.
     */
    final void createImages(Image img)
    {
        this.images = new Image[1][this.frameCount];

        for (int i = 0; i < this.frameCount; ++i)
        {
            short x = this.atlasX[i];
            short y = this.atlasY[i];
            GameCanvas.shiftPixels(img, pixelbuffer, 0,
                this.frameWidth[i] & 0xffff,
                x & 0xffff,
                y & 0xffff,
                this.frameWidth[i] & 0xffff,
                this.frameHeight[i] & 0xffff);
            this.images[0][i] = Image.createRGBImage(pixelbuffer, this.frameWidth[i] & 0xffff,
                                             this.frameHeight[i] & 0xffff, true);
        }
    }

    /**
     * For one palette, caches the rectangle of every part in the given composite frame, one
     * rectangle per call.
     */
    final void loadFrameImages(int paletteIndex, int baseFrame)
    {
        int partCount = this.getPartCount(baseFrame);

        for (int i = 0; i < partCount; ++i)
        {
            int frameNumber = this.getPartFrame(baseFrame, i);
            this.cacheImages(paletteIndex, frameNumber, frameNumber, -1);
        }
    }

    /**
     * Fills images[paletteIndex] for rectangles frameStart to frameEnd inclusive, where frameEnd
     * −1 means up to the last rectangle. The outer array is sized to paletteCount on first use, so
     * paletteIndex must stay below that.
     */
    final void cacheImages(int paletteIndex, int frameStart, int frameEnd, int sourcePaletteIndex)
    {
        if (this.images == null)
        {
            this.images = new Image[this.paletteCount][];
        }

        if (this.frameCount == 0)
        {
            return;
        }

        if (frameEnd == -1)
        {
            frameEnd = this.frameCount - 1;
        }

        if (this.images[paletteIndex] == null)
        {
            this.images[paletteIndex] = new Image[this.frameCount];
        }

        // A non-negative source shares the Image objects of another palette row, which must
        // already exist.
        if (sourcePaletteIndex >= 0)
        {
            for (int frameIndex = frameStart; frameIndex <= frameEnd; ++frameIndex)
            {
                this.images[paletteIndex][frameIndex] = this.images[sourcePaletteIndex][frameIndex];
            }
        }
        else
        {
            // decodePixels reads colors through currentPalette, so it is switched to the target
            // palette for the decode and restored afterwards.
            int previousPaletteIndex = this.currentPalette;
            this.currentPalette = paletteIndex;
            System.gc();

            for (int frameIndex = frameStart; frameIndex <= frameEnd; ++frameIndex)
            {
                int width = this.getFrameWidth(frameIndex);
                int height = this.getFrameHeight(frameIndex);

                // Empty rectangles get no image and stay null.
                if (width > 0 && height > 0)
                {
                    int[] pixels;

                    if ((pixels = this.decodePixels(frameIndex, false)) != null)
                    {
                        this.images[paletteIndex][frameIndex] = Image.createRGBImage(pixels, width, height, true);
                    }
                }
            }

            System.gc();
            this.currentPalette = previousPaletteIndex;
        }

        System.gc();
    }

    /**
     * frameNumber −1 drops a whole palette row. Otherwise one cached image is cleared, and nothing
     * happens if that row was never built.
     */
    final void releaseImage(int paletteIndex, int frameNumber)
    {
        if (this.images != null && paletteIndex < this.images.length)
        {
            Object[] target;
            int index;

            if (frameNumber == -1)
            {
                target = this.images;
                index = paletteIndex;
            }
            else
            {
                if (this.images[paletteIndex] == null)
                {
                    return;
                }

                target = this.images[paletteIndex];
                index = frameNumber;
            }

            target[index] = null;
        }
    }

    /**
     * Afterwards decodePixels returns null, so only cached images can still be painted.
     */
    final void clearPixelData()
    {
        this.pixelData = null;
        this.pixelOffsets = null;
        System.gc();
    }

    /**
     * Last step of every paint path. It measures, skips rectangles outside the clip, then draws
     * the current palette's cached image or a freshly decoded one.
     */
    private void paintModule(Graphics g, int frame, int x, int y, int anchor)
    {
        if (this.debug)
        {
            System.out.println(new StringBuffer().append("PaintModule(g_ ").append(frame).append(", ").append(x).append(", ").append(y).append(", 0x").append(Integer.toHexString(anchor)).append(")").toString());
        }

        int frameWidth = this.getFrameWidth(frame);
        int frameHeight = this.getFrameHeight(frame);

        // bounds measuring mode: only grow the bounding box
        if (drawMode == 1)
        {
            if (x < minX)
            {
                minX = x;
            }

            if (y < minY)
            {
                minY = y;
            }

            if (x + frameWidth > maxX)
            {
                maxX = x + frameWidth;
            }

            if (y + frameHeight > maxY)
            {
                maxY = y + frameHeight;
            }

            return;
        }

        if (frameWidth > 0 && frameHeight > 0)
        {
            if (g != null)
            {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();

                // A rectangle lying fully outside the clip rectangle is skipped.
                if (x + frameWidth < clipX || y + frameHeight < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight)
                {
                    return;
                }
            }

            Image image = null;

            if (this.images != null && this.images[this.currentPalette] != null)
            {
                image = this.images[this.currentPalette][frame];
            }

            if (image == null)
            {
                // frames without a cached image are drawn from their decoded pixels, unflipped
                int[] pixels = this.decodePixels(frame, false);
                if (pixels != null)
                {
                    g.drawImage(Image.createRGBImage(pixels, frameWidth, frameHeight, true), x, y, 0);
                }
                return;
            }

            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            // recordDraw decides between drawing now and recording. drawRegion uses anchor 0, so
            // x, y is the top-left corner after the transform.
            if (this.recordDraw(image, x, y, imageWidth, imageHeight, flipMap[anchor & 7]))
            {
                g.drawRegion(image, 0, 0, imageWidth, imageHeight, flipMap[anchor & 7], x, y, 0);
            }
        }
    }

    /**
     * With useIndices true the ints are palette indices, not colors. The array returned is the
     * shared pixelbuffer.
     */
    final Object getPixels(int frame, boolean useIndices)
    {
        return this.decodePixels(frame, useIndices);
    }

    /**
     * Returns the static pixelbuffer itself, so the next decode overwrites the result. It returns
     * null once clearPixelData has run.
     */
    private int[] decodePixels(int frame, boolean raw)
    {
        if (this.pixelOffsets == null)
        {
            return null;
        }
        else if (this.pixelData == null)
        {
            return null;
        }
        else
        {
            this.decodeInto(this.pixelData, this.getPixelOffset(frame), this.getFrameWidth(frame), this.getFrameHeight(frame), raw);
            return pixelbuffer;
        }
    }

    /**
     * Decodes width × height pixels from offset using the active encoding and palette. With
     * rawIndices the buffer receives indices instead of colors.
     */
    private void decodeInto(byte[] pixels, int offset, int width, int height, boolean rawIndices)
    {
        int index = 0;
        int size = width * height;

        // Created with room for 256 pixels when first needed. The field is static and
        // package-visible, so other code can install a larger buffer.
        if (pixelbuffer == null)
        {
            pixelbuffer = new int[256];
        }

        if (width * height > pixelbuffer.length)
        {
            new StringBuffer().append("ERROR: sizeX x sizeY > temp_int.length (").append(width).append(" x ").append(height).append(" = ").append(width * height).append(" > ").append(pixelbuffer.length).append(") !!!").toString();
        }

        if (this.colorTables == null)
        {
            return;
        }

        // currentPalette picks the color table, which is why cacheImages switches it.
        int[] colorTable = this.colorTables[this.currentPalette];

        if (this.pixelEncoding == 25840)
        {
            while (index < size)
            {
                int count = pixels[offset++] & 255;
                // The low bits select the color and the high bits give the run. In raw mode the
                // masked index itself is stored.
                int value = rawIndices ? count & this.paletteMask : colorTable[count & this.paletteMask];
                int run = count >> this.paletteShift;

                // a run of n stands for n + 1 pixels
                while (run-- >= 0)
                {
                    pixelbuffer[index++] = value;
                }
            }
        }
        else if (this.pixelEncoding == 10225)
        {
            // A byte above 127 starts a run: the next byte is the index, repeated count − 128
            // times. Otherwise the byte is itself the index of one pixel. Example: 0x83 0x05 gives
            // three pixels of index 5, and 0x07 one pixel of index 7.
            while (index < size)
            {
                int count = pixels[offset++] & 255;

                if (count > 127)
                {
                    int colorIndex = pixels[offset++] & 255;
                    int value = rawIndices ? colorIndex : colorTable[colorIndex];
                    count -= 128;

                    while (count-- > 0)
                    {
                        pixelbuffer[index++] = value;
                    }
                }
                else
                {
                    pixelbuffer[index++] = rawIndices ? count : colorTable[count];
                }
            }
        }
        else if (this.pixelEncoding == 22258)
        {
            // A byte above 127 starts count − 128 literal indices; otherwise the next index
            // repeats count times. Example: 0x82 0x07 0x09 gives 7 and 9, and 0x04 0x03 gives four
            // pixels of 3.
            while (index < size)
            {
                int count = pixels[offset++] & 255;

                if (count > 127)
                {
                    // literal run
                    count -= 128;

                    while (count-- > 0)
                    {
                        pixelbuffer[index++] = rawIndices ? pixels[offset++] & 255 : colorTable[pixels[offset++] & 255];
                    }
                }
                else
                {
                    // repeated color
                    int value = rawIndices ? pixels[offset++] & 255 : colorTable[pixels[offset++] & 255];

                    while (count-- > 0)
                    {
                        pixelbuffer[index++] = value;
                    }
                }
            }
        }
        else if (this.pixelEncoding == 5632)
        {
            // Two 4-bit indices per byte, high nibble first. A byte always yields both, so an odd
            // pixel count writes one entry past width × height.
            while (index < size)
            {
                int packed = pixels[offset++];
                pixelbuffer[index++] = rawIndices ? packed >> 4 & 15 : colorTable[packed >> 4 & 15];
                pixelbuffer[index++] = rawIndices ? packed & 15 : colorTable[packed & 15];
            }
        }
        else if (this.pixelEncoding == 1024)
        {
            // Four 2-bit indices per byte, most significant pair first.
            while (index < size)
            {
                int packed = pixels[offset++];
                pixelbuffer[index++] = rawIndices ? packed >> 6 & 3 : colorTable[packed >> 6 & 3];
                pixelbuffer[index++] = rawIndices ? packed >> 4 & 3 : colorTable[packed >> 4 & 3];
                pixelbuffer[index++] = rawIndices ? packed >> 2 & 3 : colorTable[packed >> 2 & 3];
                pixelbuffer[index++] = rawIndices ? packed & 3 : colorTable[packed & 3];
            }
        }
        else if (this.pixelEncoding == 512)
        {
            // Eight 1-bit indices per byte, most significant bit first.
            while (index < size)
            {
                int packed = pixels[offset++];
                int bit = 8;

                do
                {
                    --bit;
                    pixelbuffer[index++] = rawIndices ? packed >> bit & 1 : colorTable[packed >> bit & 1];
                }
                while (bit != 0);
            }

            System.out.println();
        }
        else if (this.pixelEncoding == 22018)
        {
            // One byte per pixel, used as the index directly.
            while (index < size)
            {
                pixelbuffer[index++] = rawIndices ? pixels[offset++] & 255 : colorTable[pixels[offset++] & 255];
            }
        }
        else
        {
            new StringBuffer().append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(this.pixelEncoding).toString();
        }
    }

    static int getTextWidth()
    {
        return textWidth;
    }

    /**
     * Switches to another character map and derives the metrics from the loaded glyph data. Half
     * height and font height come from rectangle 0's height, space width from rectangle 0's width,
     * and character spacing from part 0's x offset, so those tables must already be loaded.
     */
    final void setCharMap(short[] fontMap)
    {
        this.charMap = fontMap;
        this.initHalfHeight();
        this.initSpaceWidth();
        this.initFontHeight();
        this.initCharSpacing();
    }

    final int getHalfHeight()
    {
        return this.halfHeight;
    }

    final void setHalfHeight(int i)
    {
        this.halfHeight = i;
    }

    private void initHalfHeight()
    {
        this.halfHeight = this.getFrameHeight(0) >> 1;
    }

    final void setSpaceWidth(int i)
    {
        this.spaceWidth = i;
    }

    private void initSpaceWidth()
    {
        this.spaceWidth = this.getFrameWidth(0);
    }

    final void setCharSpacing(int i)
    {
        this.charSpacing = i;
    }

    private void initCharSpacing()
    {
        this.charSpacing = this.getPartX(0);
    }

    final int getFontHeight()
    {
        return this.fontHeight;
    }

    final void setFontHeight(int i)
    {
        this.fontHeight = i;
    }

    /**
     * A font's four metrics as the pack stores them: half height, char spacing, font height, space width.
     */
    short[] metrics;

    /**
     * Overrides the derived metrics in pack order. values must hold at least four entries.
     */
    final void setMetrics(short[] values)
    {
        this.metrics = values;
        this.setHalfHeight(values[0]);
        this.setCharSpacing(values[1]);
        this.setFontHeight(values[2]);
        this.setSpaceWidth(values[3]);
    }

    private void initFontHeight()
    {
        this.fontHeight = this.getFrameHeight(0);
    }

    /**
     * Breaks text into lines no wider than maxWidth, at blanks where possible, and returns the
     * static lineBreaks array. A later call overwrites it.
     */
    final short[] wrapText(String text, int maxWidth)
    {
        int max = text.length();
        short lineWidth = 0;
        short index = 1;
        short lastBlankPosition = 0;
        boolean hasBlank = false;
        short widthSinceBlank = 0;
        boolean multiLanguage = false;

        int pos;

        for (pos = 0; pos < text.length(); ++pos)
        {
            // Any code above 169 switches the whole string to system font widths.
            if (text.charAt(pos) > 169)
            {
                multiLanguage = true;
                break;
            }
        }

        if (multiLanguage)
        {
            for (pos = 0; pos < max; ++pos)
            {
                text.charAt(pos);
            }

            // Breaks right after the character that pushes the width past maxWidth − 10, or after
            // a newline, with no search back for a blank.
            for (pos = 0; pos < max; ++pos)
            {
                char ch = text.charAt(pos);
                lineWidth += GameCanvas.systemFont.charWidth(ch);

                if (lineWidth > maxWidth - 10 || ch == '\n')
                {
                    lineBreaks[index++] = (short)(pos + 1);
                    lineBreaks[index++] = lineWidth;
                    lineWidth = 0;
                }
            }
        }
        else
        {
            for (pos = 0; pos < max; ++pos)
            {
                text.charAt(pos);
            }

            for (pos = 0; pos < max; ++pos)
            {
                int ch = text.charAt(pos);

                // A space that overflows ends the line there. Trailing blanks are removed from the
                // width, blanks after it are skipped, and pos is set so the next line starts at
                // the first non-blank.
                if (ch == 32)
                {
                    lineWidth += this.spaceWidth;
                    lastBlankPosition = (short)pos;
                    hasBlank = true;
                    widthSinceBlank = 0;

                    if (lineWidth > maxWidth)
                    {
                        hasBlank = false;

                        // Walks backwards from the current blank, removing one space width per
                        // consecutive blank.
                        for (int i = lastBlankPosition; i >= 0 && text.charAt(i) == ' '; --i)
                        {
                            lineWidth -= this.spaceWidth;
                        }

                        // skip the following blanks
                        while (lastBlankPosition < max && text.charAt(lastBlankPosition) == ' ')
                        {
                            ++lastBlankPosition;
                        }

                        // pos lands on the last blank and the loop increment moves it to the next
                        // non-blank. The stored end is that same non-blank index.
                        pos = --lastBlankPosition;
                        lineBreaks[index++] = (short)(lastBlankPosition + 1);
                        lineBreaks[index++] = lineWidth;
                        lineWidth = 0;
                    }
                }
                else if (ch == 10)
                {
                    // The end index is the newline itself. drawLines skips a newline found at the
                    // start of the next line.
                    lineBreaks[index++] = (short)pos;
                    lineBreaks[index++] = lineWidth;
                    lineWidth = 0;
                    widthSinceBlank = 0;
                }
                else
                {
                    int glyph;

                    // Code 1 and its palette argument take no width, and other control codes below
                    // 32 are ignored.
                    if (ch < 32)
                    {
                        if (ch == 1)
                        {
                            ++pos;
                            continue;
                        }

                        if (ch != 2)
                        {
                            continue;
                        }

                        // escape: the next character is a raw glyph index
                        ++pos;
                        glyph = text.charAt(pos);
                    }
                    else
                    {
                        // Lowercase ASCII letters are measured with the uppercase glyphs they are
                        // drawn with.
                        if (ch >= 97 && ch <= 122)
                        {
                            ch -= 32;
                        }

                        // Some code points are folded into slots inside charMap: 8482 goes to 164,
                        // and 1025 plus 1040 to 1071 move down by 512. Codes beyond the map use
                        // slot 63.
                        if (ch == 8482)
                        {
                            ch = 164;
                        }
                        else if (ch == 1025 || ch >= 1040 && ch <= 1071)
                        {
                            ch -= 512;
                        }
                        else if (ch >= this.charMap.length)
                        {
                            ch = 63;
                        }

                        glyph = this.charMap[ch] & 255;
                    }

                    // A glyph's advance is its measured width plus charSpacing, plus 1 when
                    // padded.
                    this.measureBounds(this.glyphBounds, glyph, 0, 0, 0);
                    int calcWidth = this.glyphBounds[2] - this.glyphBounds[0] + this.charSpacing;

                    if (this.padded)
                    {
                        ++calcWidth;
                    }

                    widthSinceBlank += calcWidth;
                    lineWidth += calcWidth;

                    // Overflow after a blank moves the break back to that blank; without an
                    // earlier blank the line keeps growing past maxWidth. Example: maxWidth 40,
                    // glyph advance 10, space 6, "AB CD". D brings the width to 46, removing one
                    // blank gives 40, and the line ends at index 3 with width 40 − 20 = 20. pos
                    // returns to the blank, so C is measured again on the next line.
                    if (lineWidth > maxWidth && hasBlank)
                    {
                        hasBlank = false;

                        for (int i = lastBlankPosition; i >= 0 && text.charAt(i) == ' '; --i)
                        {
                            lineWidth -= this.spaceWidth;
                        }

                        lineBreaks[index++] = (short)(lastBlankPosition + 1);
                        lineBreaks[index++] = (short)(lineWidth - widthSinceBlank);
                        lineWidth = 0;
                        pos = lastBlankPosition;
                    }
                }
            }
        }

        // Leftover width becomes a last line ending at the text length. Text that ends exactly at
        // a break adds no empty line.
        if (lineWidth != 0)
        {
            lineBreaks[index++] = (short)max;
            lineBreaks[index++] = lineWidth;
        }

        // index is 1 + 2 × lines, so halving it gives the line count, e.g. 7 / 2 = 3.
        lineBreaks[0] = (short)(index / 2);
        return lineBreaks;
    }

    /**
     * Draws count lines of a wrapText result starting at line, with −1 meaning all. Each line is
     * drawn through the range statics with anchor 0, and the anchor is applied here from the
     * stored line widths.
     */
    final void drawLines(Graphics graphics, String str, short[] lines, int x, int y, int line, int count, int anchor)
    {
        short linesCount = lines[0];
        int lineHeight = this.getFontHeight() + 1;

        if (count == -1)
        {
            count = linesCount;
        }

        if (line + count > linesCount)
        {
            count = linesCount - line;
        }

        // Line pitch is halfHeight + fontHeight + 1, so font height 10 and half height 5 give 16.
        int interLineHeight = this.getHalfHeight() + lineHeight + 0;

        // Anchor bits follow the MIDP Graphics values: 32 bottom, 2 vertical center, 8 right, 1
        // horizontal center, and 43 is their union. For bottom, the block moves up so its last
        // line sits at y.
        if ((anchor & 32) != 0)
        {
            y -= interLineHeight * (count - 1);
        }
        else if ((anchor & 2) != 0)
        {
            y -= interLineHeight * (count - 1) >> 1;
        }

        // Palette changes made by control codes carry over between lines, because drawTextInternal
        // is called without saving. They are undone after the last line.
        this.savedPalette = this.currentPalette;
        int index = 0;

        for (int lineIndex = line; lineIndex < linesCount && index <= count - 1; ++lineIndex)
        {
            // Line k starts where line k − 1 ended, read from slot 2k − 1, and ends at the value
            // in slot 2k + 1.
            rangeStart = lineIndex > 0 ? lines[(lineIndex - 1) * 2 + 1] : 0;
            rangeEnd = lines[lineIndex * 2 + 1];

            if (rangeStart < str.length() && str.charAt(rangeStart) == '\n')
            {
                ++rangeStart;
            }

            int resultX = x;
            int resultY = y + index * interLineHeight;

            if ((anchor & 43) != 0)
            {
                if ((anchor & 8) != 0)
                {
                    // Slot 2k + 2 holds the width wrapText recorded for line k.
                    resultX -= lines[(lineIndex + 1) * 2];
                }
                else if ((anchor & 1) != 0)
                {
                    resultX -= lines[(lineIndex + 1) * 2] >> 1;
                }

                if ((anchor & 32) != 0)
                {
                    // Vertical anchoring per line uses rectangle 1's stored height.
                    resultY -= this.getFrameHeight(1);
                }
                else if ((anchor & 2) != 0)
                {
                    resultY -= this.getFrameHeight(1) >> 1;
                }
            }

            this.drawTextInternal(graphics, str, resultX, resultY, 0, false);
            ++index;
        }

        rangeStart = -1;
        rangeEnd = -1;
        this.currentPalette = this.savedPalette;
    }

    /**
     * Leaves rangeStart and rangeEnd at these values, so later text calls see this range until
     * something resets them to −1.
     */
    final int measureRange(String s, int startIndex, int endIndex)
    {
        rangeStart = startIndex;
        rangeEnd = endIndex;
        this.measureText(s);
        return textWidth;
    }

    /**
     * Sets textWidth to the widest line, and textHeight to fontHeight plus halfHeight + fontHeight
     * for each newline in the range.
     */
    final void measureText(String text)
    {
        textWidth = 0;
        textHeight = this.getFontHeight();
        int lineWidth = 0;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        boolean multiLanguage = false;

        for (int i = start; i < end; ++i)
        {
            if (text.charAt(i) > 169)
            {
                multiLanguage = true;
                break;
            }
        }

        int width;

        if (multiLanguage)
        {
            // The system font path measures the whole string, not just the range.
            width = GameCanvas.systemFont.stringWidth(text);
        }
        else
        {

            for (int i = start; i < end; ++i)
            {
                int ch = text.charAt(i);
                int glyph;

                if (ch > 32)
                {
                    if (ch >= 97 && ch <= 122)
                    {
                        ch -= 32;
                    }

                    if (ch == 8482)
                    {
                        ch = 164;
                    }
                    else if (ch == 1025 || ch >= 1040 && ch <= 1071)
                    {
                        ch -= 512;
                    }
                    else if (ch >= this.charMap.length)
                    {
                        ch = 63;
                    }

                    glyph = this.charMap[ch] & 255;
                }
                else if (ch == 32)
                {
                    lineWidth += this.spaceWidth;
                    continue;
                }
                else if (ch == 10)
                {
                    if (lineWidth > textWidth)
                    {
                        textWidth = lineWidth;
                    }

                    lineWidth = 0;
                    textHeight += this.getHalfHeight() + this.getFontHeight();
                    continue;
                }
                else if (ch == 1)
                {
                    ++i;
                    continue;
                }
                else
                {
                    if (ch != 2)
                    {
                        continue;
                    }

                    ++i;
                    glyph = text.charAt(i);
                }

                this.measureBounds(this.glyphBounds, glyph, 0, 0, 0);
                lineWidth += this.glyphBounds[2] - this.glyphBounds[0];
                lineWidth += this.charSpacing;

                if (this.padded)
                {
                    ++lineWidth;
                }
            }

            if (lineWidth > textWidth)
            {
                textWidth = lineWidth;
            }

            // With nothing measured, textWidth stays 0 instead of going negative.
            if (textWidth <= 0)
            {
                return;
            }

            // Every glyph adds charSpacing after itself, so one spacing is removed at the end.
            // Example: glyphs 8 and 6 wide with spacing 2 add up to 18, reported as 16.
            width = textWidth - this.charSpacing;
        }

        textWidth = width;
    }

    final void drawText(Graphics graphics, String text, int x, int y, int anchor)
    {
        this.drawTextInternal(graphics, text, x, y, anchor, true);
    }

    /**
     * Draws the range of text, applying the anchor from measureText. localSavedPalette true saves
     * the palette first and restores it at the end; false leaves that to the caller, as drawLines
     * does.
     */
    final void drawTextInternal(Graphics g, String text, int x, int y, int anchor, boolean localSavedPalette)
    {
        Profiler.begin("DrawString");
        // Text is placed relative to part 0's y offset, the same part that supplies charSpacing in
        // setCharMap.
        int textY = y - this.getPartY(0);
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();

        if ((anchor & 43) != 0)
        {
            this.measureText(text);

            if ((anchor & 8) != 0)
            {
                x -= textWidth;
            }
            else if ((anchor & 1) != 0)
            {
                x -= textWidth >> 1;
            }

            if ((anchor & 32) != 0)
            {
                textY -= textHeight;
            }
            else if ((anchor & 2) != 0)
            {
                textY -= textHeight >> 1;
            }
        }

        int drawX = x;
        int drawY = textY;

        if (localSavedPalette)
        {
            this.savedPalette = this.currentPalette;
        }

        boolean multiLanguage = false;

        for (int i = start; i < end; ++i)
        {
            if (text.charAt(i) > 169)
            {
                multiLanguage = true;
                break;
            }
        }

        if (multiLanguage)
        {
            // The system font takes its fill and optional border from currentColors, which
            // setPalette sets.
            GameCanvas.systemFont.setColor(this.currentColors[0][0]);

            if (this.outlined)
            {
                GameCanvas.systemFont.setBorderColor(this.currentColors[0][1]);
            }
            else
            {
                GameCanvas.systemFont.disableBorder();
            }

            // On the system font path, spaces advance 3 pixels and newlines return to x one line
            // pitch down. Other characters advance by the value drawChar returns.
            drawY -= 4;

            for (int i = start; i < end; ++i)
            {
                char ch = text.charAt(i);

                if (ch == ' ')
                {
                    drawX += 3;
                }
                else if (ch == '\n')
                {
                    drawX = x;
                    drawY += this.getHalfHeight() + this.getFontHeight();
                }
                else
                {
                    drawX += GameCanvas.systemFont.drawChar(g, ch, drawX, drawY);
                }
            }
        }
        else
        {
            for (int i = start; i < end; ++i)
            {
                int ch = text.charAt(i);
                int glyph;

                if (ch > 32)
                {
                    if (ch >= 97 && ch <= 122)
                    {
                        ch -= 32;
                    }

                    if (ch == 8482)
                    {
                        ch = 164;
                    }
                    else if (ch == 1025 || ch >= 1040 && ch <= 1071)
                    {
                        ch -= 512;
                    }
                    else if (ch >= this.charMap.length)
                    {
                        ch = 63;
                    }

                    glyph = this.charMap[ch] & 255;
                }
                else if (ch == 32)
                {
                    // With underline on, the underscore glyph is centered in the space at offset
                    // (spaceWidth − its right edge) / 2, so space 6 and right edge 4 give 1.
                    if (this.underline)
                    {
                        int underscore = this.charMap[95] & 255;
                        this.measureBounds(this.glyphBounds, underscore, 0, 0, 0);
                        this.paintParts(g, underscore, drawX + (this.spaceWidth - this.glyphBounds[2] >> 1), drawY, 0, 0, 0);
                    }

                    drawX += this.spaceWidth;
                    continue;
                }
                else if (ch == 10)
                {
                    drawX = x;
                    drawY += this.getHalfHeight() + this.getFontHeight();
                    continue;
                }
                else if (ch == 1)
                {
                    // palette switch; 0xFF restores the saved palette
                    ++i;

                    // The character after code 1 selects a palette if it is below paletteCount,
                    // and 0xFF restores the saved one; any other value is ignored.
                    if (text.charAt(i) < this.paletteCount)
                    {
                        this.currentPalette = text.charAt(i);
                    }

                    if (text.charAt(i) == '\u00ff')
                    {
                        this.currentPalette = this.savedPalette;
                    }

                    continue;
                }
                else
                {
                    if (ch != 2)
                    {
                        continue;
                    }

                    ++i;
                    glyph = text.charAt(i);
                }

                if (this.underline)
                {
                    int underscore = this.charMap[95] & 255;
                    this.measureBounds(this.glyphBounds, underscore, 0, 0, 0);
                    this.paintParts(g, underscore, drawX + (this.spaceWidth - this.glyphBounds[2] >> 1), drawY, 0, 0, 0);
                }

                // Glyphs are painted with anchor 0 and advance by their measured width plus
                // charSpacing.
                this.paintParts(g, glyph, drawX, drawY, 0, 0, 0);
                this.measureBounds(this.glyphBounds, glyph, 0, 0, 0);
                drawX += this.glyphBounds[2] - this.glyphBounds[0];
                drawX += this.charSpacing;
            }
        }

        if (localSavedPalette)
        {
            this.currentPalette = this.savedPalette;
        }

        Profiler.end();
    }

    /**
     * Records separator positions between start − 1 and end, and returns the line count. Example:
     * "ab\ncd" from 0 to 5 gives [−1, 2, 5] and 2, so line i spans aLines[i] + 1 to aLines[i + 1].
     */
    private static int splitLines(String str, int start, int end, char cSep, int[] aLines)
    {
        int index = 0;
        aLines[0] = start - 1;

        for (int i = start; i < end; ++i)
        {
            if (str.charAt(i) == cSep)
            {
                ++index;
                aLines[index] = i;
            }
        }

        aLines[++index] = end;
        return index;
    }

    final void drawMultiline(Graphics g, String text, int x, int y, int anchor)
    {
        this.drawLinesAligned(g, text, x, y, anchor, 0, text.length());
    }

    /**
     * drawMultiline that returns the height of the block it drew.
     */
    final int drawTextBlock(Graphics g, String text, int x, int y, int anchor)
    {
        // drawMultiline resets the range statics, so measureText then measures the whole text.
        this.drawMultiline(g, text, x, y, anchor);
        this.measureText(text);
        return textHeight;
    }

    /**
     * Splits on newlines and offsets the block for bottom or center anchors. Each line is drawn
     * with the same anchor, so drawTextInternal also aligns every line horizontally and vertically
     * on its own. The range statics are reset at the end.
     */
    private void drawLinesAligned(Graphics g, String text, int x, int y, int anchor, int start, int end)
    {
        // 100 slots hold up to 99 line boundaries.
        int[] aLines = new int[100];
        int lineCount = splitLines(text, start, end, '\n', aLines);
        int deltaY = this.getHalfHeight() + this.getFontHeight();

        if ((anchor & 32) != 0)
        {
            y -= deltaY * (lineCount - 1);
        }
        else if ((anchor & 2) != 0)
        {
            y -= deltaY * (lineCount - 1) >> 1;
        }

        for (int i = 0; i < lineCount; ++i)
        {
            rangeStart = aLines[i] + 1;
            rangeEnd = aLines[i + 1];
            this.drawTextInternal(g, text, x, y + i * deltaY, anchor, false);
        }

        rangeStart = -1;
        rangeEnd = -1;
    }

    /**
     * Indices at or past paletteCount leave the palette unchanged. When this sprite is one of the
     * four font sprites in GameCanvas.uiSprites, the matching color row for the current palette
     * becomes the system font colors. Those tables have 3, 6, 3 and 4 rows for fonts 0 to 3.
     */
    final void setPalette(int colorSetID)
    {
        if (colorSetID < this.paletteCount)
        {
            this.currentPalette = colorSetID;
        }

        if (this == GameCanvas.uiSprites[2])
        {
            this.currentColors[0][0] = this.font2Colors[this.currentPalette][0];
            this.currentColors[0][1] = this.font2Colors[this.currentPalette][1];
        }

        if (this == GameCanvas.uiSprites[1])
        {
            this.currentColors[0][0] = this.font1Colors[this.currentPalette][0];
            this.currentColors[0][1] = this.font1Colors[this.currentPalette][1];
        }

        if (this == GameCanvas.uiSprites[0])
        {
            this.currentColors[0][0] = this.font0Colors[this.currentPalette][0];
            this.currentColors[0][1] = this.font0Colors[this.currentPalette][1];
            // Nothing in this class sets outlined back, so this sprite's system text has no border
            // from then on.
            this.outlined = false;
        }

        if (this == GameCanvas.uiSprites[3])
        {
            this.currentColors[0][0] = this.font3Colors[this.currentPalette][0];
            this.currentColors[0][1] = this.font3Colors[this.currentPalette][1];
        }
    }

    final int getPalette()
    {
        return this.currentPalette;
    }

    /**
     * Returns true only in drawMode 0, which tells paintModule to draw. In mode 2 the call is
     * stored at [recordSlot][recordCount] instead, so the recorded arrays and recordSlot must be
     * set up first; recordCount then advances by one.
     */
    private boolean recordDraw(Object image, int x, int y, int width, int height, int anchor)
    {
        if (image == null)
        {
            return false;
        }
        else if (drawMode == 0)
        {
            return true;
        }
        else if (drawMode == 2)
        {
            // record the draw call instead of painting it
            this.recordedObjects[recordSlot][recordCount] = image;
            this.recordedX[recordSlot][recordCount] = (short)x;
            this.recordedY[recordSlot][recordCount] = (short)y;
            this.recordedWidth[recordSlot][recordCount] = (short)width;
            this.recordedHeight[recordSlot][recordCount] = (short)height;
            this.recordedFlags[recordSlot][recordCount] = anchor;
            ++recordCount;
            return false;
        }
        else
        {
            return false;
        }
    }
}
