package ValvoTo;

/**
 * Maps an item to an integer rank.
 */
public interface Ranker<T extends Rankable> {
   int rank(T cmd);
}
