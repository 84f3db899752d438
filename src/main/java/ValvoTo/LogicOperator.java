/*
 * Joins two conditions; And and Or become AND and OR in SQL.
 */
package ValvoTo;

public enum LogicOperator 
{
	Unknown, And, Or
}
