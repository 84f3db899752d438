package ValvoTo;

public class AlterOptions {
}
