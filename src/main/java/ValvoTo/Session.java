package ValvoTo;

public interface Session {
}
