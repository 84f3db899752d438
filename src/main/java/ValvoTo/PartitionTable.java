/*
 * Holds its own copy of the ids given at construction, so later changes to the caller's array
 * leave the fill order as it was; count and indexAt read it.
 */
package ValvoTo;

/** The order in which partitions are filled. */
class PartitionTable {
    public final IdList partitionIds;

    PartitionTable(int... ids) {
        partitionIds = new IdList(ids);
    }

    static final class IdList {
        private final int[] ids;

        IdList(int[] ids) {
            this.ids = ids.clone();
        }

        public int count() {
            return ids.length;
        }

        public int indexAt(int i) {
            return ids[i];
        }
    }
}
