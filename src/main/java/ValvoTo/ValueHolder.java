/*
 * Marker interface that adds no members to Holder.
 */
package ValvoTo;

public interface ValueHolder extends Holder {
}
