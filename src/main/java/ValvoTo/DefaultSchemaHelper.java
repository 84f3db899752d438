package ValvoTo;

public class DefaultSchemaHelper {
}
