import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MainMenuTest {
    static final int DOWN = -2, FIRE = -5, BACK = -7;

    @Test
    public void eachEntryOpensItsScreenAndBackReturns() throws Exception {
        GameHarness.start();
        int[] screens = {0, 0, 18, 23, 19, 20};
        for (int item = 2; item < screens.length; item++) {
            GameHarness.choose(item);
            GameHarness.waitFor(screens[item], 5000);
            GameHarness.press(BACK);
            GameHarness.waitFor(16, 5000);
        }
    }

    /** The first and last column holding a drawn (non-white) pixel, or -1s when none. */
    static int[] inkColumns(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int[] cols = {-1, -1};
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0xffffff) {
                cols[0] = cols[0] < 0 ? i % w : Math.min(cols[0], i % w);
                cols[1] = Math.max(cols[1], i % w);
            }
        }
        return cols;
    }

    @Test
    public void textIsPlacedAndWrappedByTheWidthItIsDrawnWith() throws Exception {
        GameHarness.start();
        BitmapFont font = GameCanvas.systemFont;
        font.setColor(0);
        int width = font.stringWidth("HH");
        // Right-aligned (8) twice at the same x: the line ends at x each time.
        for (int i = 0; i < 2; i++) {
            Image image = Image.createImage(240, 40);
            font.drawString(image.getGraphics(), "HH", 120, 0, 8);
            assertArrayEquals("right-aligned, draw " + i, new int[] {120 - width, 119}, inkColumns(image));
        }
        // A '^' that ends the string, or comes before a character below '0', switches no colour.
        Graphics g = Image.createImage(240, 40).getGraphics();
        font.drawString(g, "H^", 10, 0, 0);
        font.drawString(g, "H^!H", 10, 0, 0);

        // Lowercase letters are drawn with the capitals' glyphs, so they wrap where the capitals do.
        Sprite menuFont = GameCanvas.uiSprites[3];
        String words = "iiii iiii iiii iiii iiii iiii iiii iiii";
        short[] lower = menuFont.wrapText(words, 60);
        lower = Arrays.copyOf(lower, 1 + 2 * lower[0]);
        short[] upper = menuFont.wrapText(words.toUpperCase(), 60);
        assertArrayEquals(Arrays.copyOf(upper, 1 + 2 * upper[0]), lower);
    }
}
