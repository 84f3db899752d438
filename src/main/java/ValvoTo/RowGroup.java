package ValvoTo;

public class RowGroup {
}
