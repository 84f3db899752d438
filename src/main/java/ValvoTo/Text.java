package ValvoTo;

public class Text {
}
