package ValvoTo;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

class JavaLogSink extends LogSinkBase {
    private Logger logger;

    public JavaLogSink(String s, String s1, Vector vector) {
        super(s, s1, vector);
        // substring drops as many leading characters as the prefix has, without checking that they
        // match it.
        String s2 = s1.substring("JAVALOG://".length());
        if (s2.length() == 0) {
            s2 = "CData";
        }
        logger = Logger.getLogger(s2);
    }

    @Override
    protected void write(int i, String s, boolean flag) throws Exception {
        // Each message is logged with source class "driver" and the sink's source name as source
        // method; the flag is not used.
        Level level = toJavaLevel(i);
        logger.logp(level, "driver", getSourceName(), s);
    }

    @Override
    protected void flush() throws Exception {
    }

    @Override
    protected void close() throws Exception {
    }

    /**
     * Maps 0 to WARNING through 5 to FINEST, each step one level finer; any other value gives
     * Level.OFF.
     */
    private Level toJavaLevel(int i) {
        Level level = Level.OFF;
        switch (i) {
            case 0:
                level = Level.WARNING;
                break;
            case 1:
                level = Level.INFO;
                break;
            case 2:
                level = Level.CONFIG;
                break;
            case 3:
                level = Level.FINE;
                break;
            case 4:
                level = Level.FINER;
                break;
            case 5:
                level = Level.FINEST;
                break;
            default:
                level = Level.OFF;
        }
        return level;
    }
}
