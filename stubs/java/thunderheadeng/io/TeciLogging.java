// Stand-in for the outside library thunderheadeng.io (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.io;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Logging set-up and formatted logging helpers over java.util.logging. */
public final class TeciLogging
{
    private static boolean s_inited;

    private TeciLogging() {}

    /**
     * Sends the root logger's output to stderr as one line per record (level, logger, message),
     * with stack traces. Calling it again does nothing.
     */
    public static synchronized void init()
    {
        if (s_inited)
            return;
        s_inited = true;
        final Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers())
            root.removeHandler(h);
        final ConsoleHandler console = new ConsoleHandler();
        console.setLevel(Level.ALL);
        console.setFormatter(new Formatter()
        {
            @Override
            public String format(LogRecord r)
            {
                final StringBuilder sb = new StringBuilder()
                    .append(r.getLevel()).append(" [").append(r.getLoggerName()).append("] ")
                    .append(formatMessage(r)).append(System.lineSeparator());
                if (r.getThrown() != null) {
                    final java.io.StringWriter sw = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
                    sb.append(sw);
                }
                return sb.toString();
            }
        });
        root.addHandler(console);
        if (root.getLevel() == null || root.getLevel().intValue() > Level.INFO.intValue())
            root.setLevel(Level.INFO);
    }

    /** Logs String.format(fmt, args) at level; formats only if the level is enabled. */
    public static void log(Logger logger, Level level, String fmt, Object... args)
    {
        if (logger.isLoggable(level))
            logger.log(level, args.length == 0 ? fmt : String.format(fmt, args));
    }

    /** Logs t, with its stack trace, as a warning. */
    public static void log(Logger logger, Throwable t)
    { logger.log(Level.WARNING, String.valueOf(t.getMessage() != null ? t.getMessage() : t), t); }

    public static void log(Logger logger, Level level, Throwable t)
    { logger.log(level, String.valueOf(t.getMessage() != null ? t.getMessage() : t), t); }
}
