/*
 * Callback that receives a long and an int in a single call.
 */
package ValvoTo;

interface LongIntListener {
    void accept(long first, int second);
}
