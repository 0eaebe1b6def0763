/**
 * Rain and snow by intensity 0 to 4: how many drops fall (the drop arrays hold 120) and how many
 * splashes show (the splash arrays hold 15).
 */
final class WeatherTables {
    static final int[] dropCounts = {0, 30, 60, 90, 120};
    static final int[] splashCounts = {0, 4, 8, 12, 15};
}
