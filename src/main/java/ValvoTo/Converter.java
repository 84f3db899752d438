package ValvoTo;

public class Converter {
}
