package ValvoTo;

/** A source of feeds: it fetches the feed a request names into the request's response. */
interface FeedHandler {
    void setQuery(String query);

    void fetch(FeedRequest request, boolean isPreferred) throws SqlException;

    FeedInfo getInfo(FeedRequest request) throws SqlException;
}
