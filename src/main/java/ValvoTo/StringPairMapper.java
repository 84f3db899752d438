/*
 * Single-method interface that maps two strings to one string result.
 */
package ValvoTo;

public interface StringPairMapper {
   String map(String first, String second);
}
