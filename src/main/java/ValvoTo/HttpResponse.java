package ValvoTo;

public class HttpResponse {
}
