package ValvoTo;

public class BaseWrapper {
}
