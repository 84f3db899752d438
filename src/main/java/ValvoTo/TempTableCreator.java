package ValvoTo;

public class TempTableCreator {
}
