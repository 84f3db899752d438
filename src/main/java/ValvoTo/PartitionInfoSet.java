/*
 * Keeps partitions in the order they are added; the number add returns is the list index that
 * getPartition takes back.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/** The partitions of a stream by number. */
class PartitionInfoSet {
    private final List<PartitionInfo> partitions = new ArrayList<>();

    public int add(PartitionInfo info) {
        partitions.add(info);
        return partitions.size() - 1;
    }

    public PartitionInfo getPartition(int n) {
        return partitions.get(n);
    }
}
