package ValvoTo;

public class ConnectionOption {
}
