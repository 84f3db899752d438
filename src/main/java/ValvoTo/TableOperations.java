package ValvoTo;

public interface TableOperations {
}
