/*
 * A data statement that can be attached to a session, report whether it is open, and carry a
 * PropertyPath.
 */
package ValvoTo;

public abstract interface SessionBinding extends DataStatement
{
    public abstract void setSession(HandlerDispatcher session);

    public abstract HandlerDispatcher getSession();

    public abstract boolean isOpen();

    public abstract void setPath(PropertyPath path);

    public abstract PropertyPath getPath();
}
