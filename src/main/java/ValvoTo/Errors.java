package ValvoTo;

public class Errors {
}
