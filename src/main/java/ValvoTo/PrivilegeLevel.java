package ValvoTo;

/**
 * How an account holds a privilege: not at all, or granted (and whether it may grant it on).
 */
public enum PrivilegeLevel {
    NO, YES, WITH_GRANT_OPTION
}
