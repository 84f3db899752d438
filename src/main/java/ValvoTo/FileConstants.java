/*
 * Holds shared string constants: entry types (file, dir, all, unknown), the access modes r, w and
 * +, the direction codes f and b, an empty string and the name of the UTF-8 encoding.
 */
package ValvoTo;

public class FileConstants {
    public static final String TYPE_FILE = "file";
    public static final String TYPE_DIR = "dir";
    public static final String TYPE_ALL = "all";
    public static final String TYPE_UNKNOWN = "unknown";
    
    public static final String MODE_READ = "r";
    public static final String MODE_WRITE = "w";
    public static final String MODE_UPDATE = "+";
    
    public static final String DIRECTION_FORWARD = "f";
    public static final String DIRECTION_BACKWARD = "b";
    
    public static final String EMPTY = "";
    
    public static final String ENCODING_UTF8 = "utf-8";
    
    public FileConstants() {
    }
}
