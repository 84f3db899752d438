/*
 * Decides whether a user may run a given kind of SQL command. It first sorts the command into
 * system or table scope, then asks the matching authority. System-scope commands are checked
 * against the rights held in the account store. Table-scope commands go to an optional delegate,
 * and without one they are refused. Both paths take the required privilege from static tables that
 * are filled once at class load and shared by every instance, which can only be built through the
 * create factory.
 */
package ValvoTo;

import java.util.HashMap;

class PrivilegeChecker {
    /**
     * Maps a command kind to its scope; scopeOf treats any kind absent here as system scope.
     */
    private static final HashMap<SqlCommandType, Scope> scopeByCommand = new HashMap<>();
    /**
     * Maps a command kind to its required privilege. It lists the same 22 kinds as the scope map,
     * so a kind missing from one is missing from both.
     */
    private static final HashMap<SqlCommandType, Privilege> privByCommand = new HashMap<>();
    private final AccountStore accounts;
    /**
     * Handles table-scope checks. It may be null, and then every table-scope check fails.
     */
    private PrivilegeDelegate delegate;

    private PrivilegeChecker(AccountStore accounts) {
        this.accounts = accounts;
    }

    /**
     * This lookup is protected and non-static, so it can be overridden. It returns null for a kind
     * that is not in the table.
     */
    protected Privilege getPrivilege(SqlCommandType cmdType) {
        return privByCommand.get(cmdType);
    }

    private void setDelegate(PrivilegeDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean check(String user, SqlCommandType cmdType) throws Exception {
        // Example: CREATE_USER is system scope, so the user's account rights must hold
        // Create_user_priv. SELECT is table scope, so it goes to the delegate with Select_priv.
        if (scopeOf(cmdType) == Scope.SYSTEM) {
            AccountRights accountRights = this.accounts.findUser(user);
            // An unknown user is refused outright; no error is raised.
            if (null == accountRights) {
                return false;
            } else {
                Privilege systemPriv = this.getPrivilege(cmdType);
                return accountRights.hasPrivilege(systemPriv);
            }
        } else if (null == this.delegate) {
            return false;
        } else {
            Privilege systemPriv = this.getPrivilege(cmdType);
            return this.delegate.hasPrivilege(user, systemPriv);
        }
    }

    /**
     * The constructor and the delegate setter are private, so this is the only way to obtain a
     * configured checker.
     */
    public static PrivilegeChecker create(AccountStore accounts, PrivilegeDelegate delegate) throws Exception {
        PrivilegeChecker checker = new PrivilegeChecker(accounts);
        checker.setDelegate(delegate);
        return checker;
    }

    private static Scope scopeOf(SqlCommandType cmdType) {
        // An unmapped kind, or a null kind, falls back to SYSTEM, which sends it to the account
        // store.
        return scopeByCommand.containsKey(cmdType) ? scopeByCommand.get(cmdType) : Scope.SYSTEM;
    }

    static {
        scopeByCommand.put(SqlCommandType.ALTER, Scope.SYSTEM);
        // COM_FIELD_LIST, DESCRIBE, EXEC and the data-changing kinds are table scope and go to the
        // delegate.
        scopeByCommand.put(SqlCommandType.COM_FIELD_LIST, Scope.TABLE);
        scopeByCommand.put(SqlCommandType.CREATE_DATABASE, Scope.SYSTEM);
        scopeByCommand.put(SqlCommandType.CREATE_USER, Scope.SYSTEM);
        scopeByCommand.put(SqlCommandType.CREATE_TABLE, Scope.SYSTEM);
        scopeByCommand.put(SqlCommandType.DROP, Scope.SYSTEM);
        scopeByCommand.put(SqlCommandType.DELETE, Scope.TABLE);
        scopeByCommand.put(SqlCommandType.GRANT, Scope.SYSTEM);
        scopeByCommand.put(SqlCommandType.INSERT, Scope.TABLE);
        scopeByCommand.put(SqlCommandType.REVOKE, Scope.SYSTEM);
        scopeByCommand.put(SqlCommandType.SHOW_COLUMNS, Scope.TABLE);
        scopeByCommand.put(SqlCommandType.SHOW_TABLES, Scope.TABLE);
        scopeByCommand.put(SqlCommandType.SHOW_OTHERS, Scope.SYSTEM);
        scopeByCommand.put(SqlCommandType.SELECT, Scope.TABLE);
        // SELECT_VARIABLE is system scope but needs Select_priv, so it is checked against account
        // rights, not the delegate.
        scopeByCommand.put(SqlCommandType.SELECT_VARIABLE, Scope.SYSTEM);
        scopeByCommand.put(SqlCommandType.SET, Scope.SYSTEM);
        scopeByCommand.put(SqlCommandType.UPSERT, Scope.TABLE);
        scopeByCommand.put(SqlCommandType.UPDATE, Scope.TABLE);
        scopeByCommand.put(SqlCommandType.USE, Scope.SYSTEM);
        scopeByCommand.put(SqlCommandType.EXEC, Scope.TABLE);
        scopeByCommand.put(SqlCommandType.OTHERS, Scope.SYSTEM);
        scopeByCommand.put(SqlCommandType.DESCRIBE, Scope.TABLE);
        privByCommand.put(SqlCommandType.ALTER, Privilege.Alter_priv);
        privByCommand.put(SqlCommandType.COM_FIELD_LIST, Privilege.Select_priv);
        // Some kinds share a privilege: CREATE_DATABASE and CREATE_TABLE both need Create_priv,
        // and UPSERT needs Update_priv like UPDATE.
        privByCommand.put(SqlCommandType.CREATE_DATABASE, Privilege.Create_priv);
        privByCommand.put(SqlCommandType.CREATE_USER, Privilege.Create_user_priv);
        privByCommand.put(SqlCommandType.CREATE_TABLE, Privilege.Create_priv);
        privByCommand.put(SqlCommandType.DROP, Privilege.Drop_priv);
        privByCommand.put(SqlCommandType.DELETE, Privilege.Delete_priv);
        privByCommand.put(SqlCommandType.GRANT, Privilege.Grant_priv);
        privByCommand.put(SqlCommandType.INSERT, Privilege.Insert_priv);
        // REVOKE is gated by the same Grant_priv as GRANT.
        privByCommand.put(SqlCommandType.REVOKE, Privilege.Grant_priv);
        privByCommand.put(SqlCommandType.SHOW_COLUMNS, Privilege.Select_priv);
        privByCommand.put(SqlCommandType.SHOW_TABLES, Privilege.Select_priv);
        privByCommand.put(SqlCommandType.SHOW_OTHERS, Privilege.Show_db_priv);
        privByCommand.put(SqlCommandType.SELECT, Privilege.Select_priv);
        privByCommand.put(SqlCommandType.SELECT_VARIABLE, Privilege.Select_priv);
        privByCommand.put(SqlCommandType.SET, Privilege.Super_priv);
        privByCommand.put(SqlCommandType.UPSERT, Privilege.Update_priv);
        privByCommand.put(SqlCommandType.UPDATE, Privilege.Update_priv);
        // USE, SHOW_OTHERS and OTHERS all fall under Show_db_priv.
        privByCommand.put(SqlCommandType.USE, Privilege.Show_db_priv);
        privByCommand.put(SqlCommandType.EXEC, Privilege.Execute_priv);
        privByCommand.put(SqlCommandType.OTHERS, Privilege.Show_db_priv);
        privByCommand.put(SqlCommandType.DESCRIBE, Privilege.Select_priv);
    }

    /**
     * Chooses which authority check consults: SYSTEM uses the account store, TABLE uses the
     * delegate.
     */
    static enum Scope {
        SYSTEM,
        TABLE
    }
}
