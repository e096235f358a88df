/*
 * Turns one log call into a text record with an optional date, the level, an optional thread name
 * and logger name, the message and any stack trace. Class-wide defaults are read from LogManager
 * properties once at class load. Each new instance copies those defaults, and configure then
 * overrides them with keys under a given prefix. format reads only the instance fields, so a
 * changed setting applies from the next record on.
 */
package oni.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultFormatter implements Log.Formatter {
    protected static boolean defaultShowDateTime = false;
    protected static boolean defaultShowLogName = true;
    protected static boolean defaultShowShortLogName = true;
    protected static boolean defaultShowThreadName = true;
    protected static String defaultDateTimePattern;

    static {
        // The second argument is the built-in default and is used only when the property is
        // absent; a present value other than "true", in any case, turns the flag off.
        defaultShowDateTime = LogManager.getBooleanProperty("oni.log.DefaultFormatter.showDateTime", defaultShowDateTime);
        defaultDateTimePattern = LogManager.getProperty("oni.log.DefaultFormatter.dateTimePattern");
        defaultShowLogName = LogManager.getBooleanProperty("oni.log.DefaultFormatter.showLogName", defaultShowLogName);
        defaultShowShortLogName = LogManager.getBooleanProperty("oni.log.DefaultFormatter.showShortLogname", defaultShowShortLogName);
        defaultShowThreadName = LogManager.getBooleanProperty("oni.log.DefaultFormatter.showThreadName", defaultShowThreadName);
    }

    protected boolean showDateTime = false;
    protected boolean showLogName = true;
    protected boolean showShortLogName = true;
    protected boolean showThreadName = true;

    protected String dateTimePattern;
    protected DateFormat dateFormat;

    public DefaultFormatter() {
        this.showDateTime = defaultShowDateTime;
        this.dateTimePattern = defaultDateTimePattern;
        this.showLogName = defaultShowLogName;
        this.showShortLogName = defaultShowShortLogName;
        this.showThreadName = defaultShowThreadName;

        // A pattern that SimpleDateFormat rejects is printed and then replaced by the locale's
        // default date-time format below, so dateFormat is never null once construction ends.
        if (this.dateTimePattern != null) {
            try {
                this.dateFormat = new SimpleDateFormat(dateTimePattern);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.dateFormat == null) {
            this.dateFormat = DateFormat.getDateTimeInstance();
        }
    }

    public void configure(String keyPrefix) {
        this.showDateTime = LogManager.getBooleanProperty(keyPrefix + "showDateTime", this.showDateTime);
        // A missing key sets dateTimePattern to null but keeps the current dateFormat, and a
        // rejected pattern likewise keeps the old format.
        this.dateTimePattern = LogManager.getProperty(keyPrefix + "dateTimePattern");
        this.showLogName = LogManager.getBooleanProperty(keyPrefix + "showLogName", this.showLogName);
        this.showShortLogName = LogManager.getBooleanProperty(keyPrefix + "showShortLogname", this.showShortLogName);
        this.showThreadName = LogManager.getBooleanProperty(keyPrefix + "showThreadName", this.showThreadName);

        if (this.dateTimePattern != null) {
            try {
                this.dateFormat = new SimpleDateFormat(dateTimePattern);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Object format(Log log, Log.Level level, Object message, Throwable throwable) {
        StringBuffer sb = new StringBuffer(80);

        if (this.showDateTime) {
            // a copy per record: one formatter serves every thread that logs
            sb.append(((DateFormat) this.dateFormat.clone()).format(new Date()));
            sb.append(' ');
        }
        // With the defaults and a thread named main, an ERROR call from logger
        // lane.net.TunnelRegistry comes out as: [ERROR] "main" <TunnelRegistry> followed by the
        // message.
        sb.append('[').append(level).append(']');
        sb.append(' ');

        if (this.showThreadName) {
            sb.append('"');
            sb.append(Thread.currentThread().getName());
            sb.append('"').append(' ');
        }

        if (this.showLogName) {
            String name = log.getName();
            sb.append('<');
            if (this.showShortLogName) {
                // With no dot, lastIndexOf gives -1, so the whole name is used; the root logger's
                // empty name gives <>.
                sb.append(name.substring(name.lastIndexOf('.') + 1));
            } else {
                sb.append(name);
            }
            sb.append('>').append(' ');
        }

        sb.append(message);
        if (throwable != null) {
            if (sb.length() > 0) sb.append('\n');
            StringWriter sw = new StringWriter(1024);
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.close();
            // The stack trace follows on a new line and is trimmed, so the record has no trailing
            // line break.
            sb.append(sw.toString().trim());
        }

        return sb.toString();
    }
}
