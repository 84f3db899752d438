package ValvoTo;

/**
 * A named account and the level at which it holds each privilege; ALL grants every privilege.
 */
public abstract class AccountBase implements AccountRights, Cloneable {
    private final String name;

    protected AccountBase(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public abstract void setLevel(Privilege privilege, PrivilegeLevel level);

    public abstract PrivilegeLevel getLevel(Privilege privilege);

    @Override
    public boolean hasPrivilege(Privilege privilege) {
        return privilege != null && privilege != Privilege.Unknown_priv
                && (getLevel(Privilege.All_priv) != PrivilegeLevel.NO || getLevel(privilege) != PrivilegeLevel.NO);
    }

    @Override
    public abstract Object clone();
}
