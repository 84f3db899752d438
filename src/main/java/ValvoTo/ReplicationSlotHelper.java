package ValvoTo;

public class ReplicationSlotHelper {
}
