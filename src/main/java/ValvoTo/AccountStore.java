package ValvoTo;

import java.util.Map;
import java.util.TreeMap;

/**
 * The accounts known by user name (ignoring case).
 */
public class AccountStore {
    private final Map<String, AccountBase> accounts = new TreeMap<String, AccountBase>(String.CASE_INSENSITIVE_ORDER);

    public synchronized void add(AccountBase account) {
        accounts.put(account.getName(), account);
    }

    /** The account of a user, or null when there is none. */
    public synchronized AccountRights findUser(String user) {
        return user == null ? null : accounts.get(user);
    }
}
