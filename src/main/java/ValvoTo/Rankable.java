package ValvoTo;

/**
 * Item that a Ranker can order.
 */
public interface Rankable {
}
