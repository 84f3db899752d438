package ValvoTo;

public interface Provider {
}
