import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the data packs /1 to /7 and the system font "sysfont" that the game reads, in the
 * formats of its readers (GameCanvas loadLevelData, loadLevel, loadActor/loadModel, Sprite.load,
 * BitmapFont). Placeholder content: boxes for sprites, glyphs drawn from a standard font, small
 * road tracks, tiny MIDI files. Run headless from the project root:
 * java -Djava.awt.headless=true tools/MakePacks.java src/main/resources
 */
public class MakePacks {
    static final int DATA = 0, PNG = 1, MIDI = 2;

    // ---- tables copied from GameCanvas ----
    // glyphCodes: character code of each font glyph frame (codes 513..559 are Cyrillic minus 512)
    static final int[] KEY_ORDER = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58,
            44, 59, 63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72,
            73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199,
            200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191,
            528, 529, 530, 531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547,
            548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346,
            377, 379};
    // chapterInfo[c][0]: the /2 entry of chapter c
    static final int[] CHAPTER_ENTRY = {0, 3, 1, 2, 4, 5};
    // unitStats[car][2] (car sprite slot) and [5] (sprite 9 overlay frame, -1 = none)
    static final int[] CAR_SLOT = {32, 34, 37, 33, 35, 36, 38};
    static final int[] CAR_OVERLAY = {32, 29, 33, 28, 31, 30, -1};
    // performance rank of each car (by price: car 0 is the free starter, car 5 the best)
    static final int[] CAR_RANK = {0, 2, 3, 5, 4, 6, 1};

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        Spr[] fonts = new Spr[4];
        for (int f = 0; f < 4; f++) {
            fonts[f] = fontSprite(f);
        }
        writePack(dir, "1", pack1());
        writePack(dir, "2", pack2());
        writePack(dir, "3", pack3());
        writePack(dir, "4", pack4());
        writePack(dir, "5", pack5(fonts));
        writePack(dir, "6", pack6());
        writePack(dir, "7", pack7());
        write(new File(dir, "sysfont"), sysFont());
    }

    // ==== container ====

    /** Little-endian byte writer. */
    static final class Buf {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Buf u8(int v) {
            out.write(v);
            return this;
        }

        Buf u16(int v) {
            out.write(v);
            out.write(v >> 8);
            return this;
        }

        Buf u32(int v) {
            return u16(v).u16(v >>> 16);
        }

        Buf rgb(int c) {
            return u8(c >> 16 & 255).u8(c >> 8 & 255).u8(c & 255);
        }

        Buf bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        byte[] get() {
            return out.toByteArray();
        }
    }

    static final class Entry {
        final int type;
        final byte[] data;

        Entry(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** u16 count; count x {u8 type; u32 length}; then the entries back to back. */
    static void writePack(File dir, String name, List<Entry> entries) throws Exception {
        Buf b = new Buf().u16(entries.size());
        for (Entry e : entries) {
            b.u8(e.type).u32(e.data.length);
        }
        for (Entry e : entries) {
            b.bytes(e.data);
        }
        write(new File(dir, name), b.get());
    }

    static void write(File f, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        System.out.println(f + ": " + data.length + " bytes");
    }

    // ==== sprites (Sprite.load format) ====

    static final int TL = 0, C = 1, BC = 2, BL = 3, TC = 4;

    /** A sprite: image rects of palette indices, frames of parts, animations of frames. */
    static final class Spr {
        final List<int[]> size = new ArrayList<>();   // rect {w, h}
        final List<byte[]> pix = new ArrayList<>();   // rect pixels, row-major palette indices
        final List<int[]> frames = new ArrayList<>(); // frame parts {rect, dx, dy, ...}
        final List<int[]> anims = new ArrayList<>();  // animation steps (frame numbers)
        int[][] pals;                                 // [palette][index] ARGB, index 0 transparent

        int rect(int w, int h, byte[] p) {
            size.add(new int[]{w, h});
            pix.add(p);
            return size.size() - 1;
        }

        /** A box rect of colour index 1 with one frame showing it at the anchor. */
        void box(int w, int h, int anchor) {
            size.add(null);
            pix.add(null);
            frames.add(null);
            box(frames.size() - 1, w, h, anchor);
        }

        /** Frame f of a box sprite and its rect f: a box of colour index 1 shown at the anchor. */
        void box(int f, int w, int h, int anchor) {
            byte[] p = new byte[w * h];
            Arrays.fill(p, (byte) 1);
            size.set(f, new int[]{w, h});
            pix.set(f, p);
            int dx = anchor == TL || anchor == BL ? 0 : -w / 2;
            int dy = anchor == C ? -h / 2 : anchor == BC || anchor == BL ? -h : 0;
            frames.set(f, new int[]{f, dx, dy});
        }

        /** Animations: steps[a] steps, step j of animation a shows frame (a + j) % frames. */
        void anims(int... steps) {
            for (int a = 0; a < steps.length; a++) {
                int[] s = new int[steps[a]];
                for (int j = 0; j < s.length; j++) {
                    s[j] = (a + j) % frames.size();
                }
                anims.add(s);
            }
        }

        byte[] encode() {
            Buf b = new Buf().u32(0).u16(0); // 6-byte header, skipped by the reader
            b.u16(size.size());
            for (int[] s : size) {
                b.u16(0).u16(0).u16(s[0]).u16(s[1]);
            }
            int parts = 0;
            for (int[] f : frames) {
                parts += f.length / 3;
            }
            b.u16(parts);
            for (int[] f : frames) {
                for (int i = 0; i < f.length; i += 3) {
                    b.u8(f[i]).u16(f[i + 1]).u16(f[i + 2]).u8(0);
                }
            }
            b.u16(frames.size());
            int first = 0;
            for (int[] f : frames) {
                b.u8(f.length / 3).u8(0).u16(first);
                first += f.length / 3;
            }
            b.bytes(new byte[4 * frames.size()]);
            int steps = 0;
            for (int[] a : anims) {
                steps += a.length;
            }
            b.u16(steps);
            for (int[] a : anims) {
                for (int fr : a) {
                    b.u8(fr).u8(0).u16(0).u16(0).u8(0);
                }
            }
            b.u16(anims.size());
            first = 0;
            for (int[] a : anims) {
                b.u8(a.length).u8(0).u16(first);
                first += a.length;
            }
            // palettes: ARGB8888, then pixels RLE (0x64F0): index in the low bits, run above them
            int palSize = pals[0].length;
            b.u16(0x8888).u8(pals.length).u8(palSize);
            for (int[] p : pals) {
                for (int c : p) {
                    b.u32(c);
                }
            }
            int shift = 32 - Integer.numberOfLeadingZeros(palSize - 1);
            int maxRun = 1 << (8 - shift);
            b.u16(0x64F0);
            for (byte[] p : pix) {
                Buf r = new Buf();
                for (int i = 0; i < p.length; ) {
                    int n = 1;
                    while (i + n < p.length && p[i + n] == p[i] && n < maxRun) {
                        n++;
                    }
                    r.u8((n - 1) << shift | p[i]);
                    i += n;
                }
                b.u16(r.get().length).bytes(r.get());
            }
            return b.get();
        }
    }

    /** Distinct placeholder colour of a sprite slot; palette p is darker. */
    static int slotColour(int slot, int p) {
        float v = 0.95f - 0.3f * p;
        return 0xFF000000 | Color.HSBtoRGB((slot * 0.618034f) % 1f, 0.7f, v < 0.3f ? 0.3f : v);
    }

    static int[][] boxPalettes(int slot, int count) {
        int[][] pals = new int[count][];
        for (int p = 0; p < count; p++) {
            pals[p] = new int[]{0, slotColour(slot, p)};
        }
        return pals;
    }

    /** A placeholder sprite of box frames; all frames the same size. */
    static Spr boxes(int slot, int frames, int w, int h, int anchor, int palettes, int... animSteps) {
        Spr s = new Spr();
        for (int f = 0; f < frames; f++) {
            s.box(w, h, anchor);
        }
        s.anims(animSteps);
        s.pals = boxPalettes(slot, palettes);
        return s;
    }

    // slot, frames, w, h, anchor, palettes, then the step count of each animation
    static final int[][] SPRITES = {
        {4, 8, 32, 16, BC, 1, 2, 2, 2, 2},      // helicopter actor (Actor.helicopterSprite)
        {5, 4, 24, 20, BC, 1, 2, 2, 2, 2},      // bonus actor: frames 1, 2 built for the race
        {6, 8, 16, 12, BC, 1, 2, 2, 2, 2},      // race effects (anim 2 = rain splash, 2 frames)
        {7, 4, 40, 8, BC, 1, 2, 2, 2, 2},       // car shadow, recoloured to shadowColor; frame 1 built
        {8, 8, 16, 12, BC, 1, 2, 2, 2, 2},
        {10, 4, 40, 24, BC, 1, 1, 1, 1, 1},     // item car (Actor.policeSprite)
        {19, 6, 24, 24, BC, 1, 2, 2, 2, 2},     // extra actor: frame 0 built, image rows 3, 4 kept
        {22, 22, 16, 16, BC, 1, 2, 2},          // race HUD: frames 6, 7, 8, 20
        {23, 4, 16, 16, TL, 1, 4, 4},           // intro bars: frame 0, animation 1
        {24, 2, 120, 60, BL, 2, 1},             // bonus items: frame 0, palette 1 = locked
        {25, 2, 120, 60, BL, 2, 1},
        {26, 2, 120, 60, BL, 2, 1},
        {27, 4, 16, 16, C, 3, 4},               // medal animation 0, palettes 0..2 = places
        {28, 2, 96, 48, TC, 1, 1},              // garage panels: frames 0, 1
        {29, 34, 16, 16, C, 1, 4, 2},           // menu parts: frames 0..33, map = frame 7
        {30, 6, 24, 24, TL, 1, 1},              // chapter badges (chapterInfo[][4] <= 4)
        {31, 20, 20, 20, TL, 2, 1},             // upgrade / event icons (modeInfo 19)
        {39, 6, 24, 24, C, 2, 4, 4, 4, 4, 4, 4}, // chapter animations 0..5, palette 1 = locked
        {40, 4, 40, 40, TL, 2, 1},              // price tiles (GameData.unitPrices), palette 1
        {41, 8, 12, 12, BC, 1, 1},              // cursors 0..3, soft keys 4, 5, footer 6, mark 7
        {42, 7, 32, 20, TL, 1, 1},              // car badges (unitStats[][4] <= 6)
    };

    static Spr slotSprite(int slot) {
        for (int[] d : SPRITES) {
            if (d[0] == slot) {
                int[] steps = Arrays.copyOfRange(d, 6, d.length);
                Spr s = boxes(slot, d[1], d[2], d[3], d[4], d[5], steps);
                if (slot == 29) {
                    // frame 7 is the chapter map: its parts 0..5 are the chapter positions
                    s.frames.set(7, new int[]{7, -90, 30, 7, -50, 70, 7, -10, 25, 7, 30, 80, 7, 70, 40, 7, 0, 95});
                    // frame 0: the main menu's bar, drawn at x 80 + width / 2 - 127 (x 36 to 203)
                    // and y row - 10; frame 1: the title bar over y 0..34; frame 11: the half
                    // screen under it, drawn at y 0 and flipped up from y 320, so that the two
                    // cover the game's 304 rows: four parts of a 240x36 rect over y 16..160 (a
                    // rect fits the 15000-pixel decode buffer)
                    s.box(0, 167, 20, TL);
                    s.box(1, 240, 34, TC);
                    s.box(11, 240, 36, TC);
                    s.frames.set(11, new int[]{11, -120, 16, 11, -120, 52, 11, -120, 88, 11, -120, 124});
                    // frame 21: the tuning screen's stat bar, drawn from its top-left at (103, y)
                    // right after the stat's name; drawStatBar draws on it over x + 1..69, y + 1..5
                    s.box(21, 71, 7, TL);
                    // frame 24: the pending badge, drawn from its top-left right after a label, in
                    // a colour of its own (index 2), as the hub's background is sprite 29 art too
                    s.box(24, 16, 16, TL);
                    Arrays.fill(s.pix.get(24), (byte) 2);
                    s.pals[0] = new int[]{0, s.pals[0][1], 0xFFFFE000};
                    // animations 0 (XP bar) and 1 (open chapter) show small frames
                    s.anims.set(0, new int[]{16, 17, 18, 19});
                    s.anims.set(1, new int[]{26, 27});
                }
                if (slot == 41) {
                    // the dialogs' mark 7 stands at the top of its answer's row
                    s.box(7, 12, 12, TC);
                }
                if (slot == 22) {
                    // frame 6 is the full nitro bar, drawn at (21, 303) under the bar's 103x12 clip
                    byte[] p = new byte[103 * 12];
                    Arrays.fill(p, (byte) 1);
                    s.frames.set(6, new int[]{s.rect(103, 12, p), 0, -14});
                }
                return s;
            }
        }
        if (slot == 9) {
            // driver overlays, placed from the car's top-left (car frame 0, part 0); palette =
            // upgrade level carOptions[car][1] (0..3); animations = car record stats 10, 11
            Spr s = boxes(9, 34, 14, 8, TL, 4, 1, 1, 1, 1);
            for (int[] f : s.frames) {
                f[1] = 13;
                f[2] = 3;
            }
            return s;
        }
        int car = -1;
        for (int c = 0; c < 7; c++) {
            if (CAR_SLOT[c] == slot) {
                car = c;
            }
        }
        if (car >= 0) {
            // cars: frame 0 menu view, animations 1 (head) and 2 (body); palette = colour, the
            // last one (colour count) shows a car not bought yet
            Spr s = boxes(slot, 4, 40, 24, BC, 1, 1, 1, 1, 1);
            int[] sw = carColours(car);
            s.pals = new int[sw.length + 1][];
            for (int p = 0; p <= sw.length; p++) {
                s.pals[p] = new int[]{0, 0xFF000000 | (p < sw.length ? sw[p] : 0x505050)};
            }
            return s;
        }
        return boxes(slot, 4, 16, 16, BC, 1, 2, 2, 2, 2); // unused by literal index (effects)
    }

    // ==== fonts (sprite slots 0..3) ====

    // AWT pixel size of the glyphs of fonts 0..3
    static final int[] FONT_PX = {7, 8, 12, 11};
    // fill and outline colour of each palette (fonts: 0 small, 1 text, 2 titles, 3 HUD)
    static final int[][][] FONT_COLOURS = {
        {{0xC8DCE4, 0x102830}, {0xFFFFFF, 0x000000}, {0xFFF800, 0x302800}},
        {{0x0D2F33, 0x97BEC2}, {0xFFFFFF, 0x91A4A8}, {0xFF5050, 0x300000}, {0xFF2020, 0x200000},
            {0x30FF50, 0x003010}},
        {{0xFF3030, 0x300000}, {0xFFFFFF, 0x216E85}, {0xFFFFFF, 0x4B25DB}},
        {{0xEDF0F3, 0x426671}, {0xFFD800, 0x426671}, {0xF8BAC2, 0xA7060C}, {0xBBD5FF, 0x07569C}},
    };
    // metrics of fonts 0..3 in Sprite.setMetrics order: halfHeight, charSpacing, fontHeight,
    // spaceWidth (written to /1 entries 1..4)
    static final int[][] FONT_METRICS = new int[4][];

    /** The character a glyph code stands for (Sprite maps Cyrillic down by 512, TM to 164). */
    static char glyphChar(int code) {
        return code == 164 ? '\u2122' : code >= 513 && code <= 559 ? (char) (code + 512) : (char) code;
    }

    /**
     * Draws one character: 1 = fill, 2 = a one-pixel outline, 0 = transparent. The result is
     * {width, pixels...} with the given cell height and the baseline at row base.
     */
    static int[] glyph(Font font, char ch, int cellH, int base, boolean outline) {
        if (!font.canDisplay(ch)) {
            ch = '?';
        }
        int size = font.getSize();
        BufferedImage im = new BufferedImage(size * 4, cellH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(ch), size, base);
        g.dispose();
        int min = im.getWidth(), max = -1;
        for (int x = 0; x < im.getWidth(); x++) {
            for (int y = 0; y < cellH; y++) {
                if ((im.getRGB(x, y) >>> 24) > 127) {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
            }
        }
        int pad = outline ? 1 : 0;
        if (max < 0) {
            min = size;
            max = size + size / 4;
        }
        int w = max - min + 1 + 2 * pad;
        int[] out = new int[1 + w * cellH];
        out[0] = w;
        for (int y = 0; y < cellH; y++) {
            for (int x = 0; x < w; x++) {
                int sx = min - pad + x;
                if (ink(im, sx, y)) {
                    out[1 + y * w + x] = 1;
                } else if (outline) {
                    for (int d = 0; d < 9; d++) {
                        if (ink(im, sx + d % 3 - 1, y + d / 3 - 1)) {
                            out[1 + y * w + x] = 2;
                        }
                    }
                }
            }
        }
        return out;
    }

    static boolean ink(BufferedImage im, int x, int y) {
        return x >= 0 && y >= 0 && x < im.getWidth() && y < im.getHeight() && (im.getRGB(x, y) >>> 24) > 127;
    }

    static byte[] toBytes(int[] g) {
        byte[] b = new byte[g.length - 1];
        for (int i = 1; i < g.length; i++) {
            b[i - 1] = (byte) g[i];
        }
        return b;
    }

    /** Cap height in pixels of a font (ink rows of "H"). */
    static int capHeight(Font font) {
        int[] g = glyph(font, 'H', font.getSize() * 2, font.getSize() * 3 / 2, false);
        int w = g[0], rows = 0;
        for (int y = 0; y * w < g.length - 1; y++) {
            for (int x = 0; x < w; x++) {
                if (g[1 + y * w + x] == 1) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    /**
     * Font sprite: frame n is the glyph of KEY_ORDER[n], frame and rect numbers equal except for
     * frame 0, whose glyph lies in the last rect. Rect 0 is a blank space-sized box, so that
     * Sprite.setCharMap finds the metrics where it looks: height and space width from rect 0,
     * char spacing from part 0's x (every part is at 0, 0: the outline columns space the glyphs).
     * The /1 metrics give fonts 0 and 1 spacing -1: their glyphs share an outline column, so that
     * the copyright line fits between the soft-key labels. Font 0 has capitals 5 px high and no
     * room for accents, so that the HUD's units label at y 297 reads whole: its capitals and their
     * outline fill the 7 rows above y 304. Font 3 adds frame 134 (a 104x8 bar, palette 1 =
     * filled), frames 135..144 (large digits 0..9) and 145 (large '-').
     */
    static Spr fontSprite(int f) {
        // font 0 is plain: at 7 px the bold S reads as an 8
        Font font = new Font(Font.SANS_SERIF, f == 0 ? Font.PLAIN : Font.BOLD, FONT_PX[f]);
        int cap = capHeight(font);
        int base = (f == 0 ? 1 : 3) + cap; // outline, and room for accents above the capitals
        int cellH = base + 3;     // descent for , ; Q and the outline
        int space = Math.max(3, cap / 2 + 1);
        Spr s = new Spr();
        s.rect(space, cellH, new byte[space * cellH]);
        int[] zero = null;
        for (int n = 0; n < KEY_ORDER.length; n++) {
            int[] g = glyph(font, glyphChar(KEY_ORDER[n]), cellH, base, true);
            if (n == 0) {
                zero = g;
                s.frames.add(null);
            } else {
                s.frames.add(new int[]{s.rect(g[0], cellH, toBytes(g)), 0, 0});
            }
        }
        if (f == 3) {
            byte[] bar = new byte[104 * 8];
            for (int i = 0; i < bar.length; i++) {
                int x = i % 104, y = i / 104;
                bar[i] = (byte) (x == 0 || y == 0 || x == 103 || y == 7 ? 2 : 1);
            }
            s.frames.add(new int[]{s.rect(104, 8, bar), 0, 0});
            Font big = new Font(Font.SANS_SERIF, Font.BOLD, 24);
            int bigCap = capHeight(big);
            for (int d = 0; d <= 10; d++) {
                int[] g = glyph(big, d < 10 ? (char) ('0' + d) : '-', bigCap + 2, bigCap + 1, true);
                s.frames.add(new int[]{s.rect(g[0], bigCap + 2, toBytes(g)), 0, 0});
            }
        }
        s.frames.set(0, new int[]{s.rect(zero[0], cellH, toBytes(zero)), 0, 0});
        s.anims(1);
        int[][] cols = FONT_COLOURS[f];
        s.pals = new int[cols.length][];
        for (int p = 0; p < cols.length; p++) {
            s.pals[p] = new int[]{0, 0xFF000000 | cols[p][0], 0xFF000000 | cols[p][1]};
        }
        FONT_METRICS[f] = new int[]{cellH >> 1, f < 2 ? -1 : 0, cellH, space};
        return s;
    }

    // ==== /1: tables ====

    // per upgrade slot the stats it raises, as a bit set of stats 1..4 (1 top speed, 2 the
    // percentage stat shown second, 3 acceleration time, 4 grip). Slots 0 (paint) and 1 (body kit,
    // the sprite 9 palette) are free and cosmetic; 2..8: engine, turbo, gearbox, tires, brakes,
    // suspension, nitro.
    static final int[] SLOT_STATS = {0, 0, 0b0101, 0b0110, 0b0101, 0b1000, 0b1000, 0b1000, 0b0010};

    /**
     * Entries 1..4: the metrics of fonts 0..3 (four u16, Sprite.setMetrics order: halfHeight,
     * charSpacing, fontHeight, spaceWidth; filled by fontSprite), read by initPalettes. Entry 5:
     * the upgrade table of loadLevelData.
     */
    static List<Entry> pack1() {
        List<Entry> e = new ArrayList<>();
        e.add(new Entry(DATA, new byte[0]));
        for (int f = 0; f < 4; f++) {
            Buf b = new Buf();
            for (int v : FONT_METRICS[f]) {
                b.u16(v);
            }
            e.add(new Entry(DATA, b.get()));
        }
        Buf b = new Buf().u8(2).u8(3).u8(3).u8(3);     // bonusPercent[1..4]: % per bonus point
        for (int slot = 0; slot < 9; slot++) {
            b.u16(UPGRADE_NAMES[slot]).u8(7 + slot).u8(4); // name, sprite 31 icon, 4 levels
            b.u16(233);                                   // level 0 ("stock")
            for (int lv = 1; lv < 4; lv++) {
                int nibbles = 0;
                for (int st = 0; st < 4; st++) {
                    if ((SLOT_STATS[slot] >> st & 1) != 0) {
                        nibbles |= lv << (4 * st);
                    }
                }
                int price = slot < 2 ? 0 : lv == 1 ? 2 + slot : lv == 2 ? 5 + 2 * slot : 10 + 4 * slot;
                // text id (no sign bits), path byte (unread), price in thousands, stat nibbles
                b.u16(UPGRADE_LEVELS[slot]).u8(0).u8(price).u16(nibbles);
            }
        }
        e.add(new Entry(DATA, b.get()));
        return e;
    }

    // text ids of the upgrade category names (PAINT .. NITRO) and of their levels ("STAGE" n,
    // "COLOR" n for the body kit); level 0 is 233 "STOCK"
    static final int[] UPGRADE_NAMES = {224, 225, 226, 227, 228, 229, 230, 231, 232};
    static final int[] UPGRADE_LEVELS = {234, 235, 234, 234, 234, 234, 234, 234, 234};

    // ==== /2: tracks ====

    /** One chapter's ring: per segment the curve and the pitch in degrees (-16..15). */
    static int[][] track(int c) {
        List<int[]> segs = new ArrayList<>();
        int a = 14 + 2 * c, b = 8 + c;                   // long and short straights
        int n = c % 2 == 0 ? 15 : 10, d = 90 / n;        // 90-degree corners
        int hill = 3 + c % 3;
        for (int side = 0; side < 2; side++) {
            straight(segs, a, side == 0 ? hill : 0);
            if (side == 1 && c >= 2) {                   // chicane on the back straight
                for (int i = 0; i < 16; i++) {
                    segs.add(new int[]{i < 4 || i >= 12 ? 5 : -5, 0});
                }
            }
            corner(segs, n, d);
            straight(segs, b, side == 1 ? hill : 0);
            corner(segs, n, d);
        }
        return segs.toArray(new int[0][]);
    }

    static void straight(List<int[]> segs, int len, int hill) {
        for (int i = 0; i < len; i++) {
            segs.add(new int[]{0, (int) Math.round(hill * Math.sin(2 * Math.PI * i / len))});
        }
    }

    static void corner(List<int[]> segs, int len, int deg) {
        for (int i = 0; i < len; i++) {
            segs.add(new int[]{deg, 0});
        }
    }

    /** 32 outline points for the menu preview: radius 0..31 in the low 5 bits, height above. */
    static byte[] outline(int[][] t) {
        int w = t.length;
        double[] x = new double[w], z = new double[w], y = new double[w];
        double h = 0, px = 0, pz = 0, py = 0, cx = 0, cz = 0;
        for (int i = 0; i < w; i++) {
            h += Math.toRadians(t[i][0]);
            px += Math.sin(h);
            pz += Math.cos(h);
            py += Math.sin(Math.toRadians(t[i][1]));
            x[i] = px;
            z[i] = pz;
            y[i] = py;
            cx += px / w;
            cz += pz / w;
        }
        double rmax = 0;
        for (int i = 0; i < w; i++) {
            rmax = Math.max(rmax, Math.hypot(x[i] - cx, z[i] - cz));
        }
        byte[] out = new byte[32];
        for (int k = 0; k < 32; k++) {
            double ang = 2 * Math.PI * k / 32, best = 9;
            int bi = 0;
            for (int i = 0; i < w; i++) {
                double da = Math.abs(Math.IEEEremainder(Math.atan2(x[i] - cx, z[i] - cz) - ang, 2 * Math.PI));
                if (da < best) {
                    best = da;
                    bi = i;
                }
            }
            int r = (int) Math.round(26 * Math.hypot(x[bi] - cx, z[bi] - cz) / rmax);
            int hgt = Math.max(-1, Math.min(2, (int) Math.round(y[bi] / 4)));
            out[k] = (byte) ((hgt + 1) << 5 | Math.min(31, r));
        }
        return out;
    }

    // colours: sky top, sky low, near tint, haze (fog), haze, ground x4, HUD footer, shadow
    static final int SKY_TOP = 0x2E6FD0, SKY_LOW = 0x9CC8F0, HAZE = 0xB4C8D8, GRASS = 0x3C9A3C,
            GRASS_DARK = 0x338833, SNOW = 0xE8EEF4, SNOW_DARK = 0xD0DAE4, FOOTER = 0x2A4A2A, GRID_WIDTH = 800;

    static List<Entry> pack2() {
        Entry[] e = new Entry[6];
        for (int c = 0; c < 6; c++) {
            e[CHAPTER_ENTRY[c]] = new Entry(DATA, chapter(c));
        }
        return Arrays.asList(e);
    }

    static byte[] chapter(int c) {
        int[][] t = track(c);
        int w = t.length;
        Buf b = new Buf().u8(5);
        int lap = (int) Math.round(w * 10.24 / 50);      // seconds per lap at 180 km/h
        for (int k = 0; k < 5; k++) {
            // event types: section 0 a plain race, then the others in turn (5 = price select)
            int type = k == 0 ? 0 : new int[]{5, 1, 2, 3, 4}[(c + k - 1) % 5];
            // goals for the three medals: places, takedowns, or seconds (x 1000 on load for 2, 3)
            int[] goal = type == 0 ? new int[]{1, 2, 3} : type == 1 ? new int[]{3, 6, 10}
                    : new int[]{3 * lap, 3 * lap * 23 / 20, 3 * lap * 13 / 10};
            b.u8(type).u16(goal[0]).u16(goal[1]).u16(goal[2]);
            b.u8(0);                                     // data1: segment table 0
            b.u8(1).u8(1).u16(3).u8(1).u8(1);            // data9, data2, data3 = laps, data4, data5
            b.bytes(outline(t));
            // weather keys {level, segment, offset} over the whole lap (from level 155 it falls,
            // from 200 heavily): rain on chapter 0, snow on chapter 4
            int[] weather = c == 0 ? new int[]{180, 0, 0, 180, 255, 0}
                    : c == 4 ? new int[]{220, 0, 0, 220, 255, 0} : new int[0];
            b.u8(weather.length / 3);
            for (int i = 0; i < weather.length; i += 3) {
                b.u16(weather[i]).u8(weather[i + 1]).u16(weather[i + 2]);
            }
            b.u16(w);                                    // tile overrides: none
            for (int i = 0; i < w; i++) {
                b.u16(0);
            }
        }
        b.u8(0).u8(1);                                   // /4 images: near sky, far sky
        b.u8(0).u8(43).u8(128).u8(255);                  // sky bases - 43, sky scroll divisors
        b.rgb(SKY_TOP).rgb(SKY_LOW).rgb(0x808080).rgb(HAZE).rgb(HAZE);
        b.u16(4096);                                     // fog start depth
        b.u8(2).u8(3);                                   // /4 images: road textures (64x16)
        b.u16(60).u16(60).u16(1000);                     // texture row factor, fog width, near width
        b.rgb(c == 4 ? SNOW : GRASS).rgb(c == 4 ? SNOW_DARK : GRASS_DARK); // ground stripes, chapter 4 snowed on
        b.u8(0).u8(0).u8(0);
        b.u16(GRID_WIDTH).u16(1024);                     // road half width, segment length
        b.rgb(GRASS).rgb(GRASS_DARK);
        b.u8(0x4F);                                      // 4 lanes, all open
        b.rgb(FOOTER).rgb(0x202020).u8(255);             // footer colour, shadow colour, no index
        b.rgb(0x909090).rgb(0x707070).rgb(0x888888).rgb(0x686868).rgb(0x404040); // walls
        b.u16(0).u16(0).u16(64);                         // shadow x, y, size
        b.rgb(0x505050).rgb(0x484848);
        b.u16(0).u8(64).u8(100).u8(64);                  // box offset, shade, health, light
        b.u8(0);                                         // no box objects
        b.u16(1).u8(255).u8(255).u8(255).u8(255).u16(0).u16(0); // one empty effect
        // roadside shapes: 0 tree, 1 sign (colour command 0, rectangle command 1)
        b.u16(2);
        int gw = GRID_WIDTH;
        b.u8(0).u8(4).u8(0).rgb(0x6B4A2A).u8(1).u16(gw + 260).u16(0).u16(80).u16(500)
                .u8(0).rgb(0x2A7A2A).u8(1).u16(gw + 140).u16(400).u16(320).u16(700);
        b.u8(0).u8(4).u8(0).rgb(0xD0D0D0).u8(1).u16(gw + 180).u16(0).u16(40).u16(600)
                .u8(0).rgb(0xD03030).u8(1).u16(gw + 110).u16(600).u16(180).u16(180);
        b.u16(0).u16(0).u8(0);                           // no edges, no groups, ignored byte
        b.u16(w);
        for (int[] s : t) {
            b.u16((s[0] & 31) << 11 | (s[1] & 31) << 6);
        }
        for (int i = 0; i < w; i++) {
            // a tree or sign every fourth segment, sides alternating (0x800 mirrors)
            b.u16(i < 4 || i % 4 != 2 ? 0 : 0x3000 | (i % 16 == 2 ? 1 : 0) | (i % 8 == 2 ? 0x800 : 0));
        }
        for (int i = 0; i < w; i++) {
            b.u8(0);                                     // no walls
        }
        return b.get();
    }

    // ==== /3: texts ====

    static List<Entry> pack3() {
        String[] race = TEXTS.clone();
        for (int i = 0; i < RACE_IDS.length; i++) {
            race[RACE_IDS[i]] = RACE_TEXTS[i];
        }
        return Arrays.asList(new Entry(DATA, textTable(TEXTS)), new Entry(DATA, textTable(race)));
    }

    /** u16 n; n x u16 byte length; the n UTF-8 strings back to back. */
    static byte[] textTable(String[] texts) {
        Buf b = new Buf().u16(texts.length);
        byte[][] s = new byte[texts.length][];
        for (int i = 0; i < s.length; i++) {
            s[i] = texts[i].getBytes(StandardCharsets.UTF_8);
            b.u16(s[i].length);
        }
        for (byte[] t : s) {
            b.bytes(t);
        }
        return b.get();
    }

    // ==== /4: images ====

    static List<Entry> pack4() throws Exception {
        List<Entry> e = new ArrayList<>();
        e.add(new Entry(PNG, png(sky(true))));
        e.add(new Entry(PNG, png(sky(false))));
        e.add(new Entry(PNG, png(road(true))));
        e.add(new Entry(PNG, png(road(false))));
        while (e.size() < 25) {
            e.add(new Entry(DATA, new byte[0]));
        }
        Spr logo = boxes(43, 1, 160, 48, C, 2, 1);       // 25: title logo, palettes 0, 1
        e.add(new Entry(DATA, logo.encode()));
        Spr loading = boxes(44, 4, 10, 10, TL, 1, 8);    // 26: loading animation 0
        e.add(new Entry(DATA, loading.encode()));
        for (int c = 0; c < 6; c++) {
            e.add(new Entry(PNG, png(chapterIcon(c))));  // 27..32: chapter icons
        }
        return e;
    }

    static byte[] png(BufferedImage im) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    /** Sky strips, 240 wide and wrapping: near = gradient with clouds, far = hills. */
    static BufferedImage sky(boolean near) {
        int h = near ? 64 : 56;
        BufferedImage im = new BufferedImage(240, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        if (near) {
            for (int y = 0; y < h; y++) {
                g.setColor(new Color(blend(SKY_TOP, SKY_LOW, y * 255 / (h - 1))));
                g.fillRect(0, y, 240, 1);
            }
            g.setColor(new Color(0xF4F8FC));
            int[][] clouds = {{20, 14, 46, 12}, {100, 26, 60, 14}, {190, 8, 40, 10}, {215, 36, 50, 12}};
            for (int[] cl : clouds) {
                for (int dx = -240; dx <= 0; dx += 240) {
                    g.fillOval(cl[0] + dx, cl[1], cl[2], cl[3]);
                    g.fillOval(cl[0] + dx + cl[2] / 3, cl[1] - cl[3] / 3, cl[2] / 2, cl[3]);
                }
            }
        } else {
            for (int x = 0; x < 240; x++) {
                double a = 2 * Math.PI * x / 240;
                int hh = (int) (24 + 9 * Math.sin(2 * a) + 6 * Math.sin(5 * a + 1));
                g.setColor(new Color(0x7FA58A));
                g.fillRect(x, h - hh, 1, hh);
                int hf = (int) (12 + 5 * Math.sin(3 * a + 2));
                g.setColor(new Color(0x5E8A66));
                g.fillRect(x, h - hf, 1, hf);
            }
        }
        g.dispose();
        return im;
    }

    /** Road texture: the left half of the road, edge at x 0, centre at x 63; rows all alike. */
    static BufferedImage road(boolean dashed) {
        BufferedImage im = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            int c = x < 4 ? (dashed ? 0xF0F0F0 : 0xD02020) : dashed ? 0x707070 : 0x686868;
            if (dashed && (x >= 30 && x <= 32 || x >= 62)) {
                c = 0xF0F0F0;                            // lane and centre dashes
            }
            for (int y = 0; y < 16; y++) {
                im.setRGB(x, y, c);
            }
        }
        return im;
    }

    static BufferedImage chapterIcon(int c) {
        BufferedImage im = new BufferedImage(96, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(c / 6f, 0.5f, 0.8f)));
        g.fillRect(0, 0, 96, 44);
        g.setColor(new Color(0x606060));
        g.setStroke(new BasicStroke(6));
        g.drawRoundRect(10, 8, 76, 28, 20 + 4 * c, 20);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(String.valueOf(c + 1), 42, 29);
        g.dispose();
        return im;
    }

    static int blend(int a, int b, int t) {
        int r = 0;
        for (int sh = 0; sh <= 16; sh += 8) {
            r |= ((a >> sh & 255) * (255 - t) + (b >> sh & 255) * t) / 255 << sh;
        }
        return r;
    }

    // ==== /5: sprite bank ====

    static List<Entry> pack5(Spr[] fonts) {
        List<Entry> e = new ArrayList<>();
        for (int slot = 0; slot < 43; slot++) {
            e.add(new Entry(DATA, (slot < 4 ? fonts[slot] : slotSprite(slot)).encode()));
        }
        return e;
    }

    // ==== /6: sounds ====

    static List<Entry> pack6() {
        int[][] tunes = {
            {60, 64, 67, 72}, {67, 64, 60, 55},              // 0, 1: menu music
            {48, 55, 60, 55}, {50, 57, 62, 57}, {52, 59, 64, 59}, // 2..4: race music
            {40, 36}, {76, 79}, {84},                        // 5, 6: effects, 7: click
        };
        List<Entry> e = new ArrayList<>();
        for (int[] t : tunes) {
            e.add(new Entry(MIDI, midi(t, t.length == 1 ? 12 : 48)));
        }
        return e;
    }

    /** A format-0 MIDI file playing the notes one after another (piano, 96 ticks per beat). */
    static byte[] midi(int[] notes, int len) {
        ByteArrayOutputStream trk = new ByteArrayOutputStream();
        trk.write(0);
        trk.write(0xC0);
        trk.write(0);
        for (int n : notes) {
            trk.writeBytes(new byte[]{0, (byte) 0x90, (byte) n, 96, (byte) len, (byte) 0x80, (byte) n, 64});
        }
        trk.writeBytes(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[]{0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        out.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        int n = trk.size();
        out.writeBytes(new byte[]{0, 0, (byte) (n >> 8), (byte) n});
        out.writeBytes(trk.toByteArray());
        return out.toByteArray();
    }

    // ==== /7: car records ====

    static final int[] SWATCHES = {0xD02020, 0x2050D0, 0xF0F0F0, 0x202020, 0xF0C000, 0x20A040, 0xF07000, 0x8040C0};

    static int[] carColours(int car) {
        int[] s = new int[4];
        for (int i = 0; i < 4; i++) {
            s[i] = SWATCHES[(car + i * 2) % SWATCHES.length];
        }
        return s;
    }

    /**
     * Entries 0..6: the cars; entry 7: the police car (policeActor). Layout read by loadActor up to
     * the colour count and by loadModel to the end. Speeds are km/h except the top speed (m/s);
     * the acceleration is the 0-100 km/h time in 1/16 s (Resources.scale(v, 8) = v << 8, i.e.
     * seconds * 4096).
     */
    static List<Entry> pack7() {
        List<Entry> e = new ArrayList<>();
        for (int car = 0; car <= 7; car++) {
            int r = car < 7 ? CAR_RANK[car] : 3;
            int top = 170 + r * 20;                      // km/h: 170..290
            int second = 40 + r * 8;                     // second shown stat, % (text 20)
            int accel = 85 - r * 7;                      // 0-100 km/h in tenths of a second
            int grip = 50 + r * 7;                       // grip, % (text 22)
            Buf b = new Buf();
            b.u8(car < 7 ? CAR_SLOT[car] : 10);          // model id = sprite slot
            b.u8(car < 7 && CAR_OVERLAY[car] >= 0 ? 0 : 1); // standalone: no driver overlay
            b.u16((top * 10 + 18) / 36);                 // top speed, m/s (<< 12 on load)
            b.u16(accel * 16 / 10);
            b.u16(0).u16(top * 40 / 100).u16(top * 70 / 100).u16(top); // gear bounds, km/h
            b.u8(4).u16(top / 4).u16(top / 2).u16(top * 3 / 4).u16(top); // speed steps, km/h
            // stats 0, 1 (%), 2 (health / 100), 4..8, 9 (x 10), 10, 11 (sprite 9 animations)
            b.u8(50).u8(50).u8(10).u8(30).u8(30).u8(120).u8(50).u8(50).u8(20).u8(0).u8(1);
            int[] sets = {0x808080, 0xFFA000, 0xFFFF80, 0x404040, 0xFFFFFF, 0x00A0FF};
            for (int c : sets) {
                b.u8(1).rgb(c);                          // six colour sets of one colour
            }
            int[] sw = car < 7 ? carColours(car) : new int[]{0xF0C000};
            b.u8(sw.length);
            for (int c : sw) {
                b.rgb(c);
            }
            b.u8(0).u16(top).u16(second).u8(accel).u8(grip); // flags, shown stats 0..3
            b.u8(8);
            for (int slot = 1; slot <= 8; slot++) {
                b.u8(slot).u16(0xF);                     // every upgrade level allowed
            }
            e.add(new Entry(DATA, b.get()));
        }
        return e;
    }

    // ==== sysfont (BitmapFont) ====

    /** u16 count, u8 cell size, u8 bpp 2; per glyph u16 char, u8 width, 2-bit pixels LSB first. */
    static byte[] sysFont() {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        int cap = capHeight(font);
        int cell = cap + 6, base = cap + 3;
        StringBuilder chars = new StringBuilder();
        for (char ch = 32; ch < 256; ch++) {
            if (ch < 127 || ch >= 160) {
                chars.append(ch);
            }
        }
        chars.append('\u20AC').append('\u2122');
        Buf b = new Buf().u16(chars.length()).u8(cell).u8(2);
        for (int i = 0; i < chars.length(); i++) {
            char ch = chars.charAt(i);
            int[] g = ch == ' ' || ch == 160 ? new int[]{3, 0} : glyph(font, ch, cell, base, true);
            int w = g[0] + (ch == ' ' || ch == 160 ? 0 : 1);   // one blank column as spacing
            byte[] px = new byte[1 + (cell * w >> 2)];
            for (int y = 0; y < cell && ch != ' ' && ch != 160; y++) {
                for (int x = 0; x < g[0]; x++) {
                    int p = y * w + x;
                    px[p >> 2] |= g[1 + y * g[0] + x] << ((p & 3) << 1);
                }
            }
            b.u16(ch).u8(w).bytes(px);
        }
        return b.get();
    }

    // ==== texts ====

    // /3 entry 0 (menu bank): ids 0..310
    static final String[] TEXTS = {
        /* 0 */ "OK",
        /* 1 */ "SELECT",
        /* 2 */ "BACK",
        /* 3 */ "NOTE",
        /* 4 */ "RESUME",
        /* 5 */ "QUIT GAME?",
        /* 6 */ "BUY IT FOR:",
        /* 7 */ "COMPLETE CHAPTER",
        /* 8 */ "TO UNLOCK THIS CAR.",
        /* 9 */ "YOU NEED THIS CAR FOR THIS EVENT:",
        /* 10 */ "CHOOSE IT IN THE GARAGE FIRST.",
        /* 11 */ "NOT ENOUGH MONEY!",
        /* 12 */ "SOUND: ",
        /* 13 */ "NO",
        /* 14 */ "YES",
        /* 15 */ "EASY",
        /* 16 */ "TEXT 16",
        /* 17 */ "TEXT 17",
        /* 18 */ "KM/H",
        /* 19 */ "MPH",
        /* 20 */ "%",
        /* 21 */ "S",
        /* 22 */ "%",
        /* 23 */ "NORMAL",
        /* 24 */ "LAP",
        /* 25 */ "TEXT 25",
        /* 26 */ "KM/H",
        /* 27 */ "MPH",
        /* 28 */ "HARD",
        /* 29 */ "TEXT 29",
        /* 30 */ "TEXT 30",
        /* 31 */ "TEXT 31",
        /* 32 */ "TEXT 32",
        /* 33 */ "TEXT 33",
        /* 34 */ "TEXT 34",
        /* 35 */ "TEXT 35",
        /* 36 */ "TEXT 36",
        /* 37 */ "TEXT 37",
        /* 38 */ "TEXT 38",
        /* 39 */ "TEXT 39",
        /* 40 */ "TEXT 40",
        /* 41 */ "TEXT 41",
        /* 42 */ "TEXT 42",
        /* 43 */ "TEXT 43",
        /* 44 */ "TEXT 44",
        /* 45 */ "TEXT 45",
        /* 46 */ "TEXT 46",
        /* 47 */ "TEXT 47",
        /* 48 */ "RACE TIME",
        /* 49 */ "TIME",
        /* 50 */ "RACE OVER",
        /* 51 */ "TEXT 51",
        /* 52 */ "TEXT 52",
        /* 53 */ "TEXT 53",
        /* 54 */ "TEXT 54",
        /* 55 */ "TEXT 55",
        /* 56 */ "TEXT 56",
        /* 57 */ "TEXT 57",
        /* 58 */ "TEXT 58",
        /* 59 */ "TEXT 59",
        /* 60 */ "TEXT 60",
        /* 61 */ "TEXT 61",
        /* 62 */ "TEXT 62",
        /* 63 */ "TEXT 63",
        /* 64 */ "TEXT 64",
        /* 65 */ "TEXT 65",
        /* 66 */ "TEXT 66",
        /* 67 */ "GOLD",
        /* 68 */ "SILVER",
        /* 69 */ "BRONZE",
        /* 70 */ "PENALTY",
        /* 71 */ "RACE COMPLETE",
        /* 72 */ "TEXT 72",
        /* 73 */ "FINISH!",
        /* 74 */ "OVERTAKE!",
        /* 75 */ "DRIFT!",
        /* 76 */ "BONUS!",
        /* 77 */ "BIG JUMP!",
        /* 78 */ "NEAR MISS!",
        /* 79 */ "SPEED BONUS!",
        /* 80 */ "SIDE HIT!",
        /* 81 */ "TRAFFIC HIT!",
        /* 82 */ "RIVAL HIT!",
        /* 83 */ "POWER HIT!",
        /* 84 */ "SMASH!",
        /* 85 */ "SIDESWIPE!",
        /* 86 */ "PENALTY!",
        /* 87 */ "PENALTY!",
        /* 88 */ "TARGET HIT!",
        /* 89 */ "FINISH IN ",
        /* 90 */ "TAKEDOWN!",
        /* 91 */ "TAKEDOWN!",
        /* 92 */ "WRECKED!",
        /* 93 */ "CRASH PENALTY!",
        /* 94 */ "TARGET DOWN!",
        /* 95 */ "NITRO READY!",
        /* 96 */ "WELL DONE!",
        /* 97 */ "TEXT 97",
        /* 98 */ "TEXT 98",
        /* 99 */ "TEXT 99",
        /* 100 */ "TEXT 100",
        /* 101 */ "TEXT 101",
        /* 102 */ "TEXT 102",
        /* 103 */ "TEXT 103",
        /* 104 */ "TEXT 104",
        /* 105 */ "TEXT 105",
        /* 106 */ "TEXT 106",
        /* 107 */ "M",
        /* 108 */ "YD",
        /* 109 */ "$",
        /* 110 */ "CONTROLS:\nTHE CAR ACCELERATES BY ITSELF. STEER WITH LEFT/RIGHT OR 4/6, BRAKE WITH DOWN OR 8. UP, 2 OR FIRE USES NITRO. THE LEFT SOFT KEY PAUSES.",
        /* 111 */ "CAREER:\nPICK A CHAPTER AND AN EVENT, WIN MEDALS AND EARN MONEY AND EXPERIENCE.",
        /* 112 */ "GARAGE:\nBUY NEW CARS, CHOOSE THEIR COLORS AND BUY UPGRADES THAT MAKE THEM FASTER.",
        /* 113 */ "BONUS ITEMS:\nEQUIP ONE BONUS ITEM AT A TIME. NEW ITEMS UNLOCK AS YOUR LEVEL RISES.",
        /* 114 */ "LEVELS:\nEXPERIENCE FROM EVERY EVENT RAISES YOUR LEVEL AND OPENS NEW CHAPTERS AND EVENTS.",
        /* 115 */ "GOLD MEDALS:",
        /* 116 */ "SILVER MEDALS:",
        /* 117 */ "BRONZE MEDALS:",
        /* 118 */ "CARS OWNED:",
        /* 119 */ "BONUS ITEMS:",
        /* 120 */ "TOP SPEED",
        /* 121 */ "NITRO",
        /* 122 */ "ACCELERATION",
        /* 123 */ "GRIP",
        /* 124 */ "TEXT 124",
        /* 125 */ "TEXT 125",
        /* 126 */ "TEXT 126",
        /* 127 */ "TEXT 127",
        /* 128 */ "TEXT 128",
        /* 129 */ "TEXT 129",
        /* 130 */ "TEXT 130",
        /* 131 */ "TEXT 131",
        /* 132 */ "TEXT 132",
        /* 133 */ "TEXT 133",
        /* 134 */ "TEXT 134",
        /* 135 */ "TEXT 135",
        /* 136 */ "TEXT 136",
        /* 137 */ "TEXT 137",
        /* 138 */ "TEXT 138",
        /* 139 */ "TEXT 139",
        /* 140 */ "TEXT 140",
        /* 141 */ "TEXT 141",
        /* 142 */ "TEXT 142",
        /* 143 */ "TEXT 143",
        /* 144 */ "TEXT 144",
        /* 145 */ "TEXT 145",
        /* 146 */ "TEXT 146",
        /* 147 */ "MAIN MENU",
        /* 148 */ "QUICK RACE",
        /* 149 */ "CAREER",
        /* 150 */ "OPTIONS",
        /* 151 */ "HELP",
        /* 152 */ "ABOUT",
        /* 153 */ "EXIT",
        /* 154 */ "EXTRAS",
        /* 155 */ "NEWS",
        /* 156 */ "TEXT 156",
        /* 157 */ "GARAGE",
        /* 158 */ "CHAPTERS",
        /* 159 */ "CARS",
        /* 160 */ "SELECT EVENT",
        /* 161 */ "TEXT 161",
        /* 162 */ "BONUS ITEMS",
        /* 163 */ "TUNING",
        /* 164 */ "TEXT 164",
        /* 165 */ "ENTER YOUR NAME",
        /* 166 */ "TEXT 166",
        /* 167 */ "RESULTS",
        /* 168 */ "STATS",
        /* 169 */ "RACE",
        /* 170 */ "LEVEL",
        /* 171 */ "COMPLETION:",
        /* 172 */ "SOUND: ",
        /* 173 */ "VIBRATION: ",
        /* 174 */ "UNITS: ",
        /* 175 */ "ON",
        /* 176 */ "OFF",
        /* 177 */ "RESET PROGRESS",
        /* 178 */ "NEXT",
        /* 179 */ "A 3D STREET RACING GAME.\nWIN EVENTS, EARN MONEY AND BUILD YOUR DREAM GARAGE.",
        /* 180 */ "VERSION 1.0",
        /* 181 */ "STREET COUPE",
        /* 182 */ "TEXT 182",
        /* 183 */ "CITY HATCH",
        /* 184 */ "TEXT 184",
        /* 185 */ "DUSTRUNNER",
        /* 186 */ "BLACK BOLT V8",
        /* 187 */ "STORMLINE RS",
        /* 188 */ "ROADSTER GT",
        /* 189 */ "SKYDART X",
        /* 190 */ "DIFFICULTY",
        /* 191 */ "EASY",
        /* 192 */ "MEDIUM",
        /* 193 */ "HARD",
        /* 194 */ "EXPERT",
        /* 195 */ "EXTREME",
        /* 196 */ "TEXT 196",
        /* 197 */ "OLD HARBOR",
        /* 198 */ "SUNSET BAY",
        /* 199 */ "RED CANYON",
        /* 200 */ "NEON DISTRICT",
        /* 201 */ "FROST PASS",
        /* 202 */ "SKYLINE CITY",
        /* 203 */ "NITRO EXPERT",
        /* 204 */ "CASH SPONSOR",
        /* 205 */ "RACE COACH",
        /* 206 */ "YOUR NITRO IS READY RIGHT FROM THE START.",
        /* 207 */ "A SPONSOR WHO PAYS A BONUS AT THE FINISH.",
        /* 208 */ "EARN 20% MORE EXPERIENCE IN EVERY EVENT.",
        /* 209 */ "TEXT 209",
        /* 210 */ "CIRCUIT RACE",
        /* 211 */ "TAKEDOWN",
        /* 212 */ "TIME ATTACK",
        /* 213 */ "PURSUIT",
        /* 214 */ "CHECKPOINT RUN",
        /* 215 */ "DUEL",
        /* 216 */ " LAPS",
        /* 217 */ "BEST:",
        /* 218 */ "TEXT 218",
        /* 219 */ "LOCKED",
        /* 220 */ "ARE YOU SURE?",
        /* 221 */ "TEXT 221",
        /* 222 */ "TEXT 222",
        /* 223 */ "TOTAL",
        /* 224 */ "PAINT",
        /* 225 */ "BODY KIT",
        /* 226 */ "ENGINE",
        /* 227 */ "TURBO",
        /* 228 */ "GEARBOX",
        /* 229 */ "TIRES",
        /* 230 */ "BRAKES",
        /* 231 */ "SUSPENSION",
        /* 232 */ "NITRO",
        /* 233 */ "STOCK",
        /* 234 */ "STAGE",
        /* 235 */ "COLOR",
        /* 236 */ "TEXT 236",
        /* 237 */ "TEXT 237",
        /* 238 */ "TEXT 238",
        /* 239 */ "TEXT 239",
        /* 240 */ "NEW UNLOCKS",
        /* 241 */ "LOADING...",
        /* 242 */ "UPGRADE YOUR CAR IN THE GARAGE TO STAY AHEAD OF YOUR RIVALS.",
        /* 243 */ "WIN EVENTS TO EARN MONEY AND EXPERIENCE.",
        /* 244 */ "NEW CHAPTERS AND EVENTS OPEN AS YOUR LEVEL RISES.",
        /* 245 */ "STYLISH DRIVING FILLS YOUR NITRO BAR.",
        /* 246 */ "EVERY CRASH COSTS YOU SPEED. WATCH THE TRAFFIC!",
        /* 247 */ "EQUIP A BONUS ITEM IN THE GARAGE FOR AN EXTRA EDGE.",
        /* 248 */ "NEW CARS GO ON SALE AS YOU COMPLETE CHAPTERS.",
        /* 249 */ "IN A TIME ATTACK EVERY HIT ADDS PENALTY SECONDS.",
        /* 250 */ "UNLOCKS AT LEVEL ",
        /* 251 */ "CONGRATULATIONS!",
        /* 252 */ "NEW CHAPTERS:",
        /* 253 */ "NEW EVENTS:",
        /* 254 */ "NEW CARS FOR SALE:",
        /* 255 */ "NEW UPGRADES:",
        /* 256 */ "NEW BONUS ITEMS:",
        /* 257 */ "EVENT COMPLETE!",
        /* 258 */ "EVENT FAILED",
        /* 259 */ "1ST PLACE",
        /* 260 */ "2ND PLACE",
        /* 261 */ "3RD PLACE",
        /* 262 */ "HITS",
        /* 263 */ "FINAL LAP!",
        /* 264 */ "TEXT 264",
        /* 265 */ "NEW RECORD!",
        /* 266 */ "TEXT 266",
        /* 267 */ "WRONG WAY!",
        /* 268 */ "CHECKPOINT!",
        /* 269 */ "TIME BONUS!",
        /* 270 */ "PERFECT START!",
        /* 271 */ "NITRO FULL!",
        /* 272 */ "NEW LEADER!",
        /* 273 */ "TEXT 273",
        /* 274 */ "FINISH FIRST!",
        /* 275 */ "TAKE THEM DOWN!",
        /* 276 */ "BEAT THE CLOCK!",
        /* 277 */ "DRIVE CLEAN!",
        /* 278 */ "STOP THE TARGET!",
        /* 279 */ "WIN THE DUEL!",
        /* 280 */ "TEXT 280",
        /* 281 */ "TEXT 281",
        /* 282 */ "TEXT 282",
        /* 283 */ "EXPERIENCE",
        /* 284 */ "LEVEL UP!",
        /* 285 */ "YOUR BONUS ITEM GIVES YOU 20% MORE EXPERIENCE!",
        /* 286 */ "YOUR RANK",
        /* 287 */ "ROOKIE",
        /* 288 */ "STREET RACER",
        /* 289 */ "CONTENDER",
        /* 290 */ "PRO DRIVER",
        /* 291 */ "ACE",
        /* 292 */ "LEGEND",
        /* 293 */ "FOR SALE",
        /* 294 */ "TEXT 294",
        /* 295 */ "USE KEYS 1-9 TO TYPE YOUR NAME. LEFT DELETES A LETTER.",
        /* 296 */ "1ST PLACE",
        /* 297 */ "2ND PLACE",
        /* 298 */ "3RD PLACE",
        /* 299 */ "4TH PLACE",
        /* 300 */ "PRIZE MONEY",
        /* 301 */ "TAKEDOWNS",
        /* 302 */ "CAR HITS",
        /* 303 */ "OVERTAKES",
        /* 304 */ "DRIFTS",
        /* 305 */ "NEAR MISSES",
        /* 306 */ "BIG JUMPS",
        /* 307 */ "STUNTS",
        /* 308 */ "BONUS",
        /* 309 */ "WAGER WON",
        /* 310 */ "$",
    };
    // /3 entry 1 (race bank): the same table with the pause menu's readings of these ids
    static final int[] RACE_IDS = {3, 5, 7, 8, 9, 10};
    static final String[] RACE_TEXTS = {"PAUSED", "QUIT RACE?", "UNITS: ", "RESTART", "MAIN MENU", "EXIT GAME"};
}
