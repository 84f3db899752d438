/*
 * Row source type declaring nothing beyond what Resultable declares.
 */
package ValvoTo;

public interface RowSource extends Resultable
{

}
