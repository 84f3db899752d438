package ValvoTo;

public class SessionManager {
}
