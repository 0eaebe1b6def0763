/**
 * Colours of the HUD's nitro bar: [0] the empty track, [1] the charge still to come, [2] the
 * charge being used; one RGB value per row of the 9-row slanted bar, light at the top.
 */
final class Config {
    static final int[][] barColors = {
        {0x505050, 0x484848, 0x404040, 0x383838, 0x303030, 0x282828, 0x202020, 0x181818, 0x101010},
        {0xFFF080, 0xFFE060, 0xFFD040, 0xFFC020, 0xFFB000, 0xF0A000, 0xE09000, 0xD08000, 0xC07000},
        {0x80E0FF, 0x60D0FF, 0x40C0FF, 0x20B0FF, 0x00A0FF, 0x0090F0, 0x0080E0, 0x0070D0, 0x0060C0}
    };
}
