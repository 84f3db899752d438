package ValvoTo;

public class ConnectionContext2 {
}
