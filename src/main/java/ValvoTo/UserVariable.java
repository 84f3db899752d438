package ValvoTo;

/**
 * A procedure argument given as a server user variable (@name), passed through by name.
 */
public class UserVariable extends ParamInfo {
    public UserVariable(String name) {
        super(name, null);
    }
}
