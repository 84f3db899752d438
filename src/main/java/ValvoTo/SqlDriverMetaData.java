package ValvoTo;

public class SqlDriverMetaData {
}
