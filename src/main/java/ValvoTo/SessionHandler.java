package ValvoTo;

public interface SessionHandler {
}
