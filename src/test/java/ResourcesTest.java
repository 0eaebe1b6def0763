/*
 * Reads each of packs /1 to /7 twice, once with the test's own parse and once through the static
 * Resources methods, and checks that the two agree byte for byte and type for type. parse reads a
 * whole pack into memory and splits it by its index. Each test opens one pack, moves the shared
 * cursor with selectEntry, reads through it with readByte, readShort, readBytes, skip or
 * readEntry, and then closes the pack. Further tests check the text bank that is loaded from /3
 * and the ranges of the two random helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The resource layer read without the emulator: packs /1 to /7 come from the classpath and are
 * checked against the container format parsed here (u16 count; count x {u8 type; u32 length};
 * the entries back to back; little-endian).
 */
public class ResourcesTest {
    /** A pack parsed by the test: entry types and the entries' bytes. */
    static final class Pack {
        /**
         * Entry i's type byte, which is compared with Resources.lastDataType after readEntry(i).
         */
        int[] types;
        byte[][] entries;
    }

    static Pack parse(String name) throws Exception {
        InputStream in = ResourcesTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        byte[] b = out.toByteArray();
        Pack pack = new Pack();
        // The data starts after the 2-byte count and the 5-byte index records: bytes 03 00 give
        // count 3, so the first entry begins at byte 17.
        int count = b[0] & 255 | (b[1] & 255) << 8, p = 2 + 5 * count;
        pack.types = new int[count];
        pack.entries = new byte[count][];
        for (int i = 0; i < count; i++) {
            int h = 2 + 5 * i;
            pack.types[i] = b[h] & 255;
            // The & 255 masks stop sign extension, so a byte of 0x80 adds 128 rather than -128 to
            // the length.
            int len = b[h + 1] & 255 | (b[h + 2] & 255) << 8 | (b[h + 3] & 255) << 16 | (b[h + 4] & 255) << 24;
            pack.entries[i] = new byte[len];
            // Entries lie back to back in index order, so each entry starts where the previous one
            // ended.
            System.arraycopy(b, p, pack.entries[i], 0, len);
            p += len;
        }
        assertEquals(name + " ends after its last entry", b.length, p);
        return pack;
    }

    @Before
    public void closeAnyPack() {
        // Runs before every test, so a pack that an earlier test left open, for example after a
        // failed assertion, does not carry over.
        Resources.closePack();
    }

    /**
     * Bytes 34 12 must read as 0x1234, and bytes ff 80 must read as 33023 rather than a negative
     * value.
     */
    @Test
    public void readShortIsLittleEndianAndUnsigned() throws Exception {
        boolean high = false, mixed = false;
        for (int n = 1; n <= 7; n++) {
            Pack pack = parse("/" + n);
            Resources.openPack("/" + n);
            for (int e = 0; e < pack.entries.length; e++) {
                byte[] b = pack.entries[e];
                Resources.selectEntry(e);
                // An odd final byte is left unread, and selecting the next entry resets the cursor
                // anyway.
                for (int i = 0; i + 1 < b.length; i += 2) {
                    int expected = b[i] & 255 | (b[i + 1] & 255) << 8;
                    assertEquals("/" + n + " entry " + e + " at " + i, expected, Resources.readShort());
                    // These flags check that the data really exercises the rules: without a short
                    // of 0x8000 or more, a signed read would pass, and without two differing
                    // bytes, a reversed byte order would pass.
                    high |= expected >= 0x8000;
                    mixed |= b[i] != b[i + 1];
                }
            }
            Resources.closePack();
        }
        assertTrue("the packs hold a short >= 0x8000", high);
        assertTrue("the packs hold a short whose two bytes differ", mixed);
    }

    @Test
    public void readByteIsUnsigned() throws Exception {
        boolean high = false;
        for (int n = 1; n <= 7; n++) {
            Pack pack = parse("/" + n);
            Resources.openPack("/" + n);
            for (int e = 0; e < pack.entries.length; e++) {
                byte[] b = pack.entries[e];
                Resources.selectEntry(e);
                for (int i = 0; i < b.length; i++) {
                    assertEquals("/" + n + " entry " + e + " at " + i, b[i] & 255, Resources.readByte());
                    // A negative Java byte is one of 128 or more that readByte must return
                    // unmasked, for example 0xff as 255.
                    high |= b[i] < 0;
                }
            }
            Resources.closePack();
        }
        assertTrue("the packs hold a byte >= 128", high);
    }

    @Test
    public void selectEntryPutsTheCursorAtTheStartOfThatEntry() throws Exception {
        // /2 holds the chapters, several entries with data.
        Pack pack = parse("/2");
        int a = -1, b = -1;
        for (int e = 0; e < pack.entries.length; e++) {
            // Entry a is read up to its byte 7 and entry b up to its byte 6, so both entries need
            // at least 8 bytes.
            if (pack.entries[e].length >= 8) {
                if (a < 0) a = e;
                else if (b < 0) b = e;
            }
        }
        assertTrue("/2 has two entries of 8 bytes or more", b > a && a >= 0);
        Resources.openPack("/2");
        // Reading entry b moves through it byte by byte, then selecting a restarts at a's byte 0.
        Resources.selectEntry(b);
        for (int i = 0; i < 5; i++) {
            assertEquals("entry " + b + " byte " + i, pack.entries[b][i] & 255, Resources.readByte());
        }
        Resources.selectEntry(a);
        for (int i = 0; i < 8; i++) {
            assertEquals("entry " + a + " byte " + i, pack.entries[a][i] & 255, Resources.readByte());
        }
        // Back to b: it starts over, not where the first reads left it.
        Resources.selectEntry(b);
        assertEquals(pack.entries[b][0] & 255, Resources.readByte());
        // skip and readBytes move the same cursor.
        Resources.skip(2);
        byte[] got = new byte[3];
        Resources.readBytes(got, 0, 3);
        assertArrayEquals(new byte[] {pack.entries[b][3], pack.entries[b][4], pack.entries[b][5]}, got);
        assertEquals(pack.entries[b][6] & 255, Resources.readByte());
    }

    @Test
    public void readEntryReturnsExactlyTheEntrysBytesAndType() throws Exception {
        for (int n = 1; n <= 7; n++) {
            Pack pack = parse("/" + n);
            Resources.openPack("/" + n);
            for (int e = 0; e < pack.entries.length; e++) {
                // readEntry is called with no selectEntry before it and must still return the
                // whole entry and set lastDataType for that entry.
                assertArrayEquals("/" + n + " entry " + e, pack.entries[e], Resources.readEntry(e));
                assertEquals("/" + n + " entry " + e + " type", pack.types[e], Resources.lastDataType);
            }
            Resources.closePack();
        }
    }

    @Test
    public void soundEntriesOfPack6AreMidi() throws Exception {
        Pack pack = parse("/6");
        // Content type 2 maps to MIDI, and every entry of /6 must have type 2 and begin with the
        // MThd header.
        assertEquals("audio/midi", Resources.contentType(2));
        Resources.openPack("/6");
        for (int e = 0; e < pack.entries.length; e++) {
            byte[] b = Resources.readEntry(e);
            assertEquals("entry " + e + " type", 2, Resources.lastDataType);
            assertEquals("entry " + e, "MThd", new String(b, 0, 4, "ISO-8859-1"));
        }
    }

    @Test
    public void textByIdIsTheUtf8OfItsString() throws Exception {
        // /3 entry 0, the menu bank: u16 n; n x u16 length; the n UTF-8 strings.
        byte[] bank = parse("/3").entries[0];
        // s skips the count and the table of n lengths: n = 2 gives s = 6.
        int n = bank[0] & 255 | (bank[1] & 255) << 8, s = 2 + 2 * n;
        // As the game's loader does: /3 open, the menu bank, then the pack closed.
        Resources.openPack("/3");
        Resources.loadText(0, 0);
        // The pack is closed before the reads, so the test expects loadText to keep the bank in
        // memory.
        Resources.closePack();
        for (int id = 0; id < n; id++) {
            int len = bank[2 + 2 * id] & 255 | (bank[3 + 2 * id] & 255) << 8;
            byte[] utf8 = new byte[len];
            System.arraycopy(bank, s, utf8, 0, len);
            // The strings follow one another, so each id's text starts where the previous one
            // ended.
            s += len;
            assertArrayEquals("id " + id, utf8, Resources.getBytes(id));
            assertEquals("id " + id, new String(utf8, "UTF-8"), Resources.getString(id));
        }
        // The main menu's last entry (menuItemsBase ends with 153).
        assertEquals("EXIT", Resources.getString(153));
    }

    /**
     * random includes both of its bounds: 2000 draws must reach both 3 and 5, and random(7, 7) has
     * only 7 to return.
     */
    @Test
    public void randomIncludesHi() {
        boolean lo = false, hi = false;
        for (int i = 0; i < 2000; i++) {
            int r = Resources.random(3, 5);
            assertTrue("random(3, 5) gave " + r, r >= 3 && r <= 5);
            lo |= r == 3;
            hi |= r == 5;
        }
        assertTrue("random(3, 5) reaches 3", lo);
        assertTrue("random(3, 5) reaches 5", hi);
        assertEquals(7, Resources.random(7, 7));
    }

    /**
     * randomInt excludes its upper bound: randomInt(3, 5) gives only 3 or 4, and randomInt(7, 8)
     * has only 7 to return.
     */
    @Test
    public void randomIntExcludesHi() {
        boolean lo = false, top = false;
        for (int i = 0; i < 2000; i++) {
            int r = Resources.randomInt(3, 5);
            assertTrue("randomInt(3, 5) gave " + r, r >= 3 && r < 5);
            lo |= r == 3;
            top |= r == 4;
        }
        assertTrue("randomInt(3, 5) reaches 3", lo);
        assertTrue("randomInt(3, 5) reaches 4", top);
        assertEquals(7, Resources.randomInt(7, 8));
    }
}
