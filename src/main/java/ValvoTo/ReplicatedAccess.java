package ValvoTo;

public class ReplicatedAccess {
}
