package ValvoTo;

public class DialectFeatures {
}
