/*
 * Three fill levels: empty, partial and full.
 */
package ValvoTo;

enum FillState {
    Empty,

    Partial,

    Full;

}
