/**
 * Byte offsets of the one saved record. Offsets up to 156 are fixed by saveRecords itself: the
 * header, places from 6, times from 36, then nine bytes per car from 156. Integers are big-endian.
 */
final class SaveLayout {
    static final int carFlagsOffset = 219;
    static final int carFlagsLength = 7;
    static final int carTuningOffset = 226;
    static final int unlockFlagsOffset = 262;
    static final int extraFlagsOffset = 292;
    static final int extraFlagsLength = 3;
    static final int experienceOffset = 295;
    static final int cashOffset = 299;
    static final int spentOffset = 303;
    static final int raceCountOffset = 307;
    static final int nameOffset = 311;
    static final int profileOffset = 320;
    static final int recordSize = 326;
}
