package ValvoTo;

public class Config implements ConnectionProperties4 {
}
