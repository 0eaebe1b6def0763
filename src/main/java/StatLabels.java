/**
 * Text ids of the stats screen's five counted rows and of the four car stats.
 */
final class StatLabels {
    static final int[] labelIds = {115, 116, 117, 118, 119};
    static final int[] carStatLabels = {120, 121, 122, 123};
}
