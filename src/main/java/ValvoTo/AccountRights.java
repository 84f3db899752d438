package ValvoTo;

/**
 * The privileges an account holds.
 */
public interface AccountRights {
    boolean hasPrivilege(Privilege privilege);
}
