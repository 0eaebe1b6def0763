/**
 * Stand-in for a profiling library's hooks around text drawing; nothing in the game reads them.
 */
final class Profiler {
    static void begin(String section) {
    }

    static void end() {
    }
}
