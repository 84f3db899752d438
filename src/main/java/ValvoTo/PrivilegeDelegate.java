package ValvoTo;

/**
 * Decides the table-scope privileges of a user, for example from the grants of a database.
 */
public interface PrivilegeDelegate {
    boolean hasPrivilege(String user, Privilege privilege) throws Exception;
}
