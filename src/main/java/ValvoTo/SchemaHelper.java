package ValvoTo;

public class SchemaHelper {
}
