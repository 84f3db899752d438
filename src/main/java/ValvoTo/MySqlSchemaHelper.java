package ValvoTo;

public class MySqlSchemaHelper {
}
