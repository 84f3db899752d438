/*
 * Enum with three constants, DATABASE, USER and NONE, and no members.
 */
package ValvoTo;

enum ScopeKind {
   DATABASE,
   USER,
   NONE;
}
