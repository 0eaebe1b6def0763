import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Packs, texts, random numbers, the sine table and the sound front end. One pack is open at a
 * time, with a read cursor inside it. Pack file "/N": u16 count; count x {u8 type; u32 length};
 * then the entries back to back. All values are little-endian.
 */
final class Resources {
    private static final String[] MIME_TYPES = {"application/octet-stream", "image/png", "audio/midi", "audio/x-wav"};
    private static final Random rng = new Random();

    /** Type code of the entry readEntry returned last. */
    static int lastDataType;
    /**
     * The game's sine table, read with its zero a quarter turn on: entry a is round(4096 * cos(a)),
     * a full turn in 2048 steps, and 512 - a gives the sine. The road, camera and needle all read
     * it so (a straight flat road only gains depth this way).
     */
    static final short[] sinTable = new short[2048];
    static int[] stats = new int[1];
    /** Clip last started on each channel; pauseGame stops instead of pausing from clip 7 up. */
    static int[] channelClips = new int[SoundPlayer.SOUND_CHANNELS];

    private static byte[] pack;
    private static String packName;
    private static int pos;
    private static String[] texts;

    static {
        // CLDC has no Math.round.
        for (int i = 0; i < 2048; i++) sinTable[i] = (short) Math.floor(4096 * Math.cos(Math.PI * i / 1024) + 0.5);
    }

    // ---- Packs ----

    /** Little-endian unsigned value of n bytes at b[p]. */
    private static int le(byte[] b, int p, int n) {
        int v = 0;
        while (--n >= 0) v = v << 8 | b[p + n] & 255;
        return v;
    }

    /** Offset of entry n's first byte in the pack. */
    private static int entryStart(int n) {
        int count = le(pack, 0, 2), p = 2 + 5 * count;
        if (n < 0 || n >= count) throw new ArrayIndexOutOfBoundsException(n);
        for (int i = 0; i < n; i++) p += le(pack, 3 + 5 * i, 4);
        return p;
    }

    /** Loads the whole pack; opening the pack that is already open keeps it and its cursor. */
    static void openPack(String name) throws IOException {
        if (name.equals(packName)) return;
        closePack();
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) throw new IOException(name);
        try {
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedByte();
            count |= data.readUnsignedByte() << 8;
            byte[] head = new byte[2 + 5 * count];
            head[0] = (byte) count;
            head[1] = (byte) (count >> 8);
            data.readFully(head, 2, head.length - 2);
            int size = head.length;
            for (int i = 0; i < count; i++) size += le(head, 3 + 5 * i, 4);
            byte[] all = new byte[size];
            System.arraycopy(head, 0, all, 0, head.length);
            data.readFully(all, head.length, size - head.length);
            pack = all;
            packName = name;
            pos = 0;
        } finally {
            in.close();
        }
    }

    static void closePack() {
        pack = null;
        packName = null;
        pos = 0;
    }

    /** Puts the cursor at byte 0 of entry n (an entry number, not a byte offset). */
    static void selectEntry(int n) {
        pos = entryStart(n);
    }

    static int readByte() {
        return pack[pos++] & 255;
    }

    /** Unsigned; callers cast to short where they want a signed value. */
    static int readShort() {
        pos += 2;
        return le(pack, pos - 2, 2);
    }

    static void skip(int n) {
        pos += n;
    }

    static void readBytes(byte[] b, int off, int len) {
        System.arraycopy(pack, pos, b, off, len);
        pos += len;
    }

    /** Copy of entry n; the cursor does not move. */
    static byte[] readEntry(int n) {
        int p = entryStart(n);
        byte[] b = new byte[le(pack, 3 + 5 * n, 4)];
        System.arraycopy(pack, p, b, 0, b.length);
        lastDataType = pack[2 + 5 * n] & 255;
        return b;
    }

    static Image loadImage(int n) {
        int p = entryStart(n);
        return Image.createImage(pack, p, le(pack, 3 + 5 * n, 4));
    }

    static String contentType(int type) {
        return MIME_TYPES[type];
    }

    /** Drops a pack a loader left open. The texts stay: result screens read them after unloading. */
    static void clearCache() {
        closePack();
        freeMemory();
    }

    static void freeMemory() {
        System.gc();
    }

    // ---- Texts ----

    /**
     * Loads entry bank of pack /3 (u16 n; n x u16 length; the n UTF-8 strings) as the text table.
     * The pack and cursor open before the call are kept. lang is unused: /3 holds one language.
     */
    static void loadText(int bank, int lang) throws Exception {
        byte[] savedPack = pack;
        String savedName = packName;
        int savedPos = pos;
        try {
            openPack("/3");
            int p = entryStart(bank), n = le(pack, p, 2), s = p + 2 + 2 * n;
            String[] table = new String[n];
            for (int i = 0; i < n; i++) {
                int len = le(pack, p + 2 + 2 * i, 2);
                table[i] = new String(pack, s, len, "UTF-8");
                s += len;
            }
            texts = table;
        } finally {
            pack = savedPack;
            packName = savedName;
            pos = savedPos;
        }
    }

    static String getString(int id) {
        return texts[id];
    }

    /** UTF-8 bytes of text id. */
    static byte[] getBytes(int id) {
        try {
            return texts[id].getBytes("UTF-8");
        } catch (IOException e) {
            return texts[id].getBytes();
        }
    }

    // ---- Numbers ----

    /** lo..hi, hi included. */
    static int random(int lo, int hi) {
        return lo + rng.nextInt(hi - lo + 1);
    }

    /** lo..hi-1, hi excluded; returns lo when the range is empty. */
    static int randomInt(int lo, int hi) {
        return hi > lo ? lo + rng.nextInt(hi - lo) : lo;
    }

    // Fixed-point conversion: v with s fractional bits (v << s).
    static int scale(int v, int s) {
        return v << s;
    }

    static void updateStats() {
        stats[0]++;
    }

    // ---- Sound (clips are the entries of pack /6) ----

    static void setupSounds(int clips, int volume) throws Exception {
        SoundPlayer.init(clips);
        SoundPlayer.setMasterVolume(volume);
    }

    /**
     * Keeps the clip's bytes and prefetches a player. Audio the device cannot play is ignored, so it
     * never ends the loader.
     */
    static void loadSound(int n) {
        try {
            SoundPlayer.loadClip("/6", n);
        } catch (Exception e) {
        }
    }

    static void unloadSound(int n) throws Exception {
        SoundPlayer.releaseClip(n);
    }

    /**
     * The channel plays at full level and the master volume scales it. Priority: smaller wins,
     * music 0, effects 1.
     */
    private static void start(int channel, int clip, int loops, int priority) {
        channelClips[channel] = clip;
        SoundPlayer.queuePlayVolume(channel, clip, loops, SoundPlayer.MAX_VOLUME, priority);
    }

    /** Music on channel 0; loops 0 repeats forever. */
    static void playMusic(int clip, int loops) {
        start(0, clip, loops, 0);
    }

    static void playSound(int clip, int channel, int loops) {
        start(channel, clip, loops, 1);
    }

    static void stopSound(int channel) {
        SoundPlayer.stopChannel(channel);
    }

    static void pauseSound(int channel) {
        SoundPlayer.queueOp(channel, SoundPlayer.COMMAND_PAUSE);
    }

    static void resumeSound(int channel) {
        SoundPlayer.queueOp(channel, SoundPlayer.COMMAND_RESUME);
    }

    /** Closes the channel's player. */
    static void resetChannel(int channel) {
        SoundPlayer.queueOp(channel, SoundPlayer.COMMAND_RELEASE);
    }

    static boolean isPlaying(int channel) throws Exception {
        return SoundPlayer.isChannelPlaying(channel);
    }

    /** There is one volume for all channels, so channel is unused. */
    static void setVolume(int channel, int volume) throws Exception {
        SoundPlayer.setMasterVolume(volume);
    }
}
