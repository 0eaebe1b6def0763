/**
 * Colours of the HUD's nitro bar: [0] the empty track, one RGB value per row of the 9-row slanted
 * bar, light at the top.
 */
final class Config {
    static final int[][] barColors = {
        {0x505050, 0x484848, 0x404040, 0x383838, 0x303030, 0x282828, 0x202020, 0x181818, 0x101010}
    };
}
