package ValvoTo;

public interface ResponseHandler {
}
