package ValvoTo;

public class SessionImpl {
}
