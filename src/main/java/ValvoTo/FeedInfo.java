package ValvoTo;

/** What a feed source tells about a feed: its name and description. */
class FeedInfo {
    public final String name;
    public final String description;

    public FeedInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
