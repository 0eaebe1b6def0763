/*
 * Renders text from a bitmap font resource onto an MIDP Graphics. The constructor reads the
 * resource once into each character's code, width and packed glyph bits. Each draw looks up the
 * character, unpacks its bits into the shared pixels buffer as ARGB using the current color and
 * border color, and blits it. drawString first measures every line so it can anchor the block
 * horizontally and vertically, then draws character by character, obeying '^' color tags that
 * change the color fields for the rest of the string and for later calls. One buffer serves every
 * draw, so each draw overwrites the previous glyph's pixels.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   /**
    * Pairs of fill and border colors: tag digit d selects entries 2d and 2d+1, so with six entries
    * digits 0 to 2 are valid.
    */
   static final int[] palette = { 0xFFFFFF, 0x000000, 0xFF0000, 0xFFFFFF, 0x00FF, 0xFFFFFF };

   /**
    * Glyph height in pixels as read from the resource; every glyph is this tall and charWidths[i]
    * wide.
    */
   public int cellSize = 0;
   public int lineHeight = 0;
   /**
    * Fill color as ARGB; setColor forces the top byte to full alpha because glyphs are drawn with
    * alpha processing on.
    */
   public int color = -16777216;
   public int borderColor = -16777216;
   public boolean borderEnabled = true;
   private int charCount = 0;
   private char[] chars = null;
   private String charString;
   /**
    * Scratch ARGB buffer shared by every draw, large enough for a glyph up to twice as wide as it
    * is tall.
    */
   private int[] pixels = null;
   /**
    * charWidths and glyphData run parallel to chars and charString, indexed by charIndex.
    */
   private byte[] charWidths = null;
   private byte[][] glyphData = null;
   /**
    * Packing parameters set by loadFont from the bits-per-pixel byte and used by decodeGlyph to
    * locate each pixel.
    */
   private int bitsPerPixel = 1;
   private int pixelShift = 0;
   private int pixelMask = 0;
   private int valueMask = 0;
   private int bitOffset = 0;
   /**
    * Number of palette pairs a tag digit may select; only the file constructor sets it, so with
    * the no-argument constructor it stays 0 and no tag changes color.
    */
   private int colorTagCount;
   /**
    * clipLines holds the first and last visible line; clipRect[1] and [3] feed that range and
    * clipRect[4..7] is the clip put back after drawing.
    */
   private int[] clipLines;
   private int[] clipRect;
   private boolean clipping;
   private boolean clipPending;
   /**
    * Filled by drawString's measuring pass; 100 entries cap a string at 100 lines.
    */
   private int[] lineWidths;
   private int[] lineEnds;
   private int lineCount;

  public BitmapFont()
  {
    clipLines = new int[2];
    clipRect = new int[8];
    clipping = false;
    clipPending = false;
    lineWidths = new int[100];
    lineEnds = new int[100];
  } public BitmapFont(String fileName) {
      this();
      // Half the palette length because each tag consumes two entries.
      this.colorTagCount = palette.length >> 1;
      // A missing or truncated resource makes loadFont return false, which is ignored here,
      // leaving the fields at their defaults or partly filled.
      loadFont(fileName);
   }

   /**
    * Layout: two-byte little-endian character count, one byte cell size, one byte bits per pixel,
    * then per character a two-byte little-endian code, a width byte and its packed glyph bytes.
    * Returns false at end of stream or on any exception.
    */
   private boolean loadFont(String fileName) {
      // Class.getResourceAsStream resolves names without a leading slash relative to the class's
      // package, so one is prepended to resolve from the root.
      if (fileName.charAt(0) != '/')
         fileName = new StringBuffer().append("/").append(fileName)
               .toString();
      try {
         InputStream fp;
         if ((fp = BitmapFont.class.getResourceAsStream(fileName)) == null)
            return false;
         int glyphSize = 0;
         if ((this.charCount = fp.read()) == -1)
            return false;
         int highByte;
         if ((highByte = fp.read()) == -1)
            return false;
         // Low byte first: bytes 0x2C then 0x01 give 300 characters.
         this.charCount |= highByte << 8;
         this.chars = new char[this.charCount];
         this.charWidths = new byte[this.charCount];
         this.glyphData = new byte[this.charCount][];
         this.cellSize = fp.read();
         // Lines are spaced four pixels apart beyond the glyph height.
         this.lineHeight = this.cellSize + 4;
         if (this.cellSize == -1)
            return false;
         this.pixels = new int[this.cellSize * this.cellSize * 2];
         this.bitsPerPixel = fp.read();
         // Log2 of pixels per byte: 1 bit per pixel gives shift 3 (eight per byte), 2 bits give
         // shift 2 (four per byte).
         this.pixelShift = 4 - this.bitsPerPixel;
         // At 1 bit, pixel i uses bit i & 7 with mask 1; otherwise it uses bits ((i & 3) << 1)
         // with mask 3.
         if (this.bitsPerPixel == 1) {
            this.pixelMask = 7;
            this.valueMask = 1;
            this.bitOffset = 0;
         } else {
            this.pixelMask = 3;
            this.valueMask = 3;
            this.bitOffset = 1;
         }
         byte[] codeBytes = new byte[2];
         for (int i = 0; i < this.charCount; i++) {
            int read;
            if ((read = fp.read(codeBytes, 0, 2)) == -1)
               return false;
            this.chars[i] = (char) ((codeBytes[0] & 255)
                  | ((codeBytes[1] & 255) << 8));
            if ((read = fp.read()) == -1)
               return false;
            this.charWidths[i] = (byte) read;
            // Bytes for cellSize*width pixels plus one; e.g. cell 12, width 7 at 1 bit: 84 >> 3 =
            // 10, so 11 bytes.
            glyphSize = 1 + (this.cellSize * this.charWidths[i] >> this.pixelShift);
            this.glyphData[i] = new byte[glyphSize];
            if ((read = fp.read(this.glyphData[i], 0, glyphSize)) == -1)
               return false;
         }
         fp.close();
         // Positions in this string match indices into the parallel arrays, which charIndex relies
         // on.
         this.charString = new String(this.chars);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final void setColor(int newColor) {
      this.color = (int) (newColor | 4278190080L);
   }

   public final void setBorderColor(int newBorderColor) {
      // Choosing a border color also turns border pixels back on after disableBorder.
      this.borderEnabled = true;
      this.borderColor = (int) (newBorderColor | 4278190080L);
   }

   public final void disableBorder() {
      this.borderEnabled = false;
   }

   public final int drawChar(Graphics g, char chardata, int x, int y) {
      return drawCharInternal(g, chardata, x, y, true);
   }

   /**
    * Returns the advance width, or 0 without drawing for a character the font lacks. direct draws
    * the buffer with drawRGB; otherwise it wraps the buffer in an Image and ignores any failure.
    */
   private int drawCharInternal(Graphics g, char chardata, int x, int y,
         boolean direct) {
      int index;
      if ((index = charIndex(chardata)) == -1)
         return 0;
      decodeGlyph(index, pixels);
      byte width = this.charWidths[index];
      if (direct)
         g.drawRGB(this.pixels, 0, width, x, y, width, this.cellSize, true);
      else
         try {
            g
                  .drawImage(Image.createRGBImage(this.pixels, width,
                        this.cellSize, true), x, y, 0);
         } catch (Exception e) {
         }
      return width;
   }

   private void setClipLines(int y1, int y2) {
      this.clipping = true;
      this.clipLines[0] = y1;
      this.clipLines[1] = y2;
   }

  private void clearClipLines()
  {
    this.clipping = false;
  }

  private void restoreClip(Graphics g)
  {
    this.clipPending = false;
    g.setClip(clipRect[4], clipRect[5], clipRect[6], clipRect[7]);
  }

   /**
    * formatter uses the Graphics anchor bits: 8 (RIGHT) and 1 (HCENTER) shift each line by its own
    * width, 32 (BOTTOM) and 2 (VCENTER) shift the whole block by its height, and anything else
    * draws from the top left. Null text draws nothing.
    */
   public final void drawString(Graphics g, String str, int x, int y,
         int formatter) {
      if (str == null || str == "")
         return;
      int xi = 0;
      int yi = y;
      lineCount = 0;
      int len = str.length();
      int charRead = 0;
      lineWidths[0] = 0;

      // '^' followed by a digit selects a palette entry and takes no width
      while (charRead < len) {
        char c;
        if ((c = str.charAt(charRead)) == '\n') {
          // lineEnds keeps the index of each line's last character, -1 when the string opens with
          // a newline; more than 99 newlines overrun the 100-entry arrays.
          lineEnds[lineCount++] = charRead - 1;
          lineWidths[lineCount] = 0;
          charRead++;
        } else if (c == '^')
          charRead += 2;
        else {
          lineWidths[lineCount] += charWidth(c);
          charRead++;
        }
      }

      // Closes the final line, leaving lineCount as the number of lines.
      lineEnds[lineCount++] = charRead - 1;
      int lidx = -1;
      // E.g. lineHeight 16 and 3 lines: BOTTOM lifts y by 48, VCENTER by 8 * 3 = 24.
      if ((formatter & 32) != 0)
        yi -= lineHeight * lineCount;
      else if ((formatter & 2) != 0)
        yi -= (lineHeight >> 1) * lineCount;
      if (clipPending) {
        // Converts the saved clip's top and height into a range of line indices relative to y.
        setClipLines((clipRect[1] - y) / lineHeight, clipRect[3] / lineHeight + 1);
      }

      if (clipping && clipLines[0] > 0) {
        charRead = lineEnds[clipLines[0]] + 2;
      } else
        charRead = 0;

      while (charRead < len) {
        char c;
        // A newline or the very first character opens a line: x resets and is anchored by that
        // line's measured width, while y advances only on a newline, so the first line sits at the
        // starting y.
        if (((c = str.charAt(charRead)) == '\n') || (charRead == 0)) {
          lidx++;
          xi = x;
          if ((formatter & 8) != 0)
            xi -= lineWidths[lidx];
          else if ((formatter & 1) != 0)
            xi -= lineWidths[lidx] >> 1;

          if (c == '\n')
            yi += lineHeight;

          // Stops once past the last visible clip line.
          if (clipping && lidx > clipLines[1]) {
            break;
          }

        }

        if (c == '^') {
          int idx;
          // Only digits below colorTagCount switch colors. In every case both characters are
          // skipped; a '^' that ends the string switches nothing.
          if (charRead + 1 < len && (idx = str.charAt(charRead + 1) - '0') >= 0 && idx < colorTagCount) {
           // Tag colors stay in the color fields afterwards, so they carry into later draws.
           setColor(palette[(idx << 1)]);
           setBorderColor(palette[(idx << 1) + 1]);
          }
          charRead += 2;
        } else {
          // A newline also reaches drawChar here; it adds width 0 unless the font defines it.
          xi += drawChar(g, c, xi, yi);

          charRead++;
        }
      }

      if (clipPending) {
        restoreClip(g);
      }

      if (clipping) {
        clearClipLines();
      }

   }

   /**
    * Unlike drawString's measuring pass, counts every character, including '^' tags, their digits
    * and newlines, adds 0 for ones the font lacks and does not split lines.
    */
   public final int stringWidth(String str) {
      int width = 0;
      for (int i = 0; i < str.length(); i++)
         width += charWidth(str.charAt(i));
      return width;
   }

   public final int charWidth(char chardata) {
      int index;
      if ((index = charIndex(chardata)) == -1)
         return 0;
      return this.charWidths[index];
   }

   private int charIndex(char chardata) {
      // Linear search returning the first match, or -1 when absent.
      return this.charString.indexOf(chardata);
   }

   /**
    * Pixels run row-major across the glyph's width; pixel i sits in byte i >> pixelShift at shift
    * (i & pixelMask) << bitOffset, e.g. at 2 bits pixel 6 is byte 1, shift 4. Value 1 gives fill,
    * 2 gives border (possible only with 2-bit data), anything else transparent 0.
    */
   private void decodeGlyph(int index, int[] pixelData) {
      int totalPixels = this.cellSize * this.charWidths[index];
      int byteOffset = 0;
      int bitShift = 0;
      if (pixelData == null)
         pixelData = new int[totalPixels];
      for (int i = 0; i < totalPixels; i++) {
         byteOffset = i >> this.pixelShift;
         bitShift = (i & this.pixelMask) << this.bitOffset;
         if ((this.glyphData[index][byteOffset] >> bitShift & this.valueMask) == 1)
            pixelData[i] = (int) (this.color | 251658240L);
         else if (this.borderEnabled
               && (this.glyphData[index][byteOffset] >> bitShift & this.valueMask) == 2)
            pixelData[i] = (int) (this.borderColor | 251658240L);
         else
            pixelData[i] = 0;
      }
   }
}
