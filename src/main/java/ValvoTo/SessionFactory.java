package ValvoTo;

public class SessionFactory {
}
