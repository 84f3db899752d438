/*
 * Callback that takes one int status code and returns nothing.
 */
package ValvoTo;

interface IntCallback {
    void accept(final int statusCode);
}
