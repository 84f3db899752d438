package ValvoTo;

/** Something whose rows are read as a DataSet: next, the columns and values, close. */
public interface Resultable extends DataSet {
}
