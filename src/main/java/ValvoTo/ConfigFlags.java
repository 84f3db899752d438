package ValvoTo;

public class ConfigFlags {
}
