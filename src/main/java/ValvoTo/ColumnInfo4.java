package ValvoTo;

public class ColumnInfo4 {
}
