/**
 * Stand-in for the phone provider's hook that reports optional promotional main-menu entries
 * (text ids 154 and 155). No such provider exists here: there are none, so the plain menu shows.
 */
final class Device {
    static boolean hasBonusItem() {
        return false;
    }

    static boolean hasSecondBonusItem() {
        return false;
    }

    static boolean bonusItemSeen() {
        return true;
    }

    static boolean secondBonusItemSeen() {
        return true;
    }
}
