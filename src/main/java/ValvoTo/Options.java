package ValvoTo;

/**
 * Options of a connection or session, as public fields the owner sets: the properties that tell
 * two connections apart, and how results are read.
 */
public class Options {
  /** Messages are localized (MessageUtil); off when the process-wide setting localize_messages is false. */
  public static final boolean ENABLED = !"false".equalsIgnoreCase(ComponentConfig.get("localize_messages"));

  /** The properties that identify a connection, e.g. server and sid. */
  public String[] connectionKeys = new String[0];
  /** Connections are told apart by connectionKeys only instead of by all their properties. */
  public boolean useConnectionKeys;
  /** Rows are read as they arrive instead of all at once. */
  public boolean streaming;
  /** Results may be kept and served again. */
  public boolean cacheable;

  public Options copy() {
    Options o = new Options();
    o.connectionKeys = connectionKeys.clone();
    o.useConnectionKeys = useConnectionKeys;
    o.streaming = streaming;
    o.cacheable = cacheable;
    return o;
  }
}
