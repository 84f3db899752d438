package ValvoTo;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage counts kept per name and kind of event, such as rows read from a statement.
 */
public class ResultFlags {
  private final Map<String, Long> counts = new HashMap<>();

  public synchronized void record(String name, int kind, int count) {
    counts.merge(name + ":" + kind, (long) count, Long::sum);
  }
}
