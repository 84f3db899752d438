package ValvoTo;

public class ColumnInfo3 {
}
