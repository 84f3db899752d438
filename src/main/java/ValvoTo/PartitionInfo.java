package ValvoTo;

/** One partition: where it is stored and how many bytes it takes. */
class PartitionInfo {
    public final String location;
    public final long size;

    PartitionInfo(String location, long size) {
        this.location = location;
        this.size = size;
    }
}
