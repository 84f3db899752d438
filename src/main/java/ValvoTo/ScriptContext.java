package ValvoTo;

import java.util.Hashtable;

/**
 * The state a script runs in: its named row groups (settings and variables) and the format its
 * output is written in.
 */
public class ScriptContext {
    /** How the script's output is written: a format name and its options. */
    public static class OutputSettings {
        public String outputFormat, outputFormatOptions;
    }

    public final OutputSettings outputSettings = new OutputSettings();
    private final Hashtable<String, RowGroup> rowGroups = new Hashtable<String, RowGroup>();

    /** The row group of this name, or null. */
    public RowGroup getRowGroup(String name) { return rowGroups.get(name); }

    public void setRowGroup(String name, RowGroup group) {
        if (group == null) rowGroups.remove(name);
        else rowGroups.put(name, group);
    }

    public Hashtable<String, RowGroup> getRowGroups() { return rowGroups; }
}
