/**
 * Stand-in for the phone provider's feature query behind the same promotional menu entries as
 * Device: none is available here.
 */
final class Features {
    static boolean isAvailable() {
        return false;
    }

    static boolean isUnlocked() {
        return false;
    }
}
