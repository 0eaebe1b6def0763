/**
 * Fixed game tables: the bonus items, the garage hub, the wager prices and the stat names.
 */
final class GameData {
    /**
     * Bonus items, one row each: {name text id, sprite slot, description text id, level required}.
     * playerSetup[4] picks the equipped row; the sprite also serves as the loading-screen backdrop.
     */
    static final int[][] bonusItems = {
        {203, 24, 206, 1},
        {204, 25, 207, 5},
        {205, 26, 208, 10}
    };
    static final int flagCount = bonusItems.length;
    /** Sprites 24 and up, one per bonus item. */
    static final int extraSpriteCount = bonusItems.length;
    /** The career hub: cars, tuning, bonus items and race (text ids), and their sprite 29 icons. */
    static final int[] menuItems = {159, 163, 162, 169};
    static final int[] menuIcons = {28, 29, 30, 31};
    /** Wagers of the price-select event type: GameCanvas's rewardSteps, set by its static block. */
    static int[] unitPrices;
    static final String[] statNames = {"SPEED", "NITRO", "ACCEL", "GRIP"};
}
