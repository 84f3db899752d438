package ValvoTo;

public interface BulkTransfer {
}
