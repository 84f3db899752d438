package ValvoTo;

/**
 * Listens to a result set handed on by another (a ProxyResultSet): told of each row read and of
 * the end of the rows, as an Observer is.
 */
interface ResultListener extends Observer {
}
