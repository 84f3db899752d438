/*
 * Callbacks for reporting errors, warnings, info, trace and debug messages, plus a status code,
 * flushing and raw log records.
 */
package ValvoTo;

public interface StatusListener2 {
   void error(String cid, String text, String title);

   void errorAt(String cid, String text, int sfCode, String title);

   void warnAt(String text, String cid, int sfCode, String title);

   void warn(String id, String cid, String text);

   void info(String id, String text);

   void trace(String id, String text, String title);

   void debug(String id, String text, String title, String message);

   void debugDetail(String id, String text, String title, String message);

   void setCode(int code, String msg);

   void flush();

   void log(String text);

   /**
    * Receives one log record with its level, source location, method, message, level name and
    * logger name, plus an extra integer.
    */
   void logEvent(int level, String srcFile, int srcLineNo, String methodName, String message, String logLevelName, String loggerName, int v);

}
