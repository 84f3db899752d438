package ValvoTo;

public class Options {
}
