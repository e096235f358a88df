/*
 * Named loggers form a tree in which each logger either holds its own level, formatter and printer
 * or borrows them from its parent. A log call compares the message level with the effective level,
 * and only if it passes does the effective formatter build a record that is handed to the
 * effective printer. The root logger is its own parent and sets all three, which ends every lookup
 * chain; LogManager creates loggers and links each one to its parent.
 */
package oni.log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * ログを出力するためのログクラスです
 */
public class Log {
    /**
     * A higher priority means more severe, and a logger set to a level passes that level and every
     * higher one.
     */
    public static final Level TRACE = new Level("TRACE", 5);
    public static final Level DEBUG = new Level("DEBUG", 10);
    public static final Level INFO = new Level("INFO", 15);
    public static final Level WARN = new Level("WARN", 20);
    public static final Level ERROR = new Level("ERROR", 25);
    public static final Level FATAL = new Level("FATAL", 30);
    
    static final Level[] LEVELS = new Level[]{ TRACE, DEBUG, INFO, WARN, ERROR, FATAL};

    private String name;

    private Level level;
    private Formatter formatter;
    private Printer printer;

    private Log parent;

    public void debug(Object message) {
        log(DEBUG, message, null);
    }

    public void debug(Object message, Throwable throwable) {
        log(DEBUG, message, throwable);
    }

    public void info(Object message, Throwable throwable) {
        log(INFO, message, throwable);
    }

    public void warn(Object message) {
        log(WARN, message, null);
    }

    public void warn(Object message, Throwable throwable) {
        log(WARN, message, throwable);
    }

    public void error(Object message) {
        log(ERROR, message, null);
    }

    public void error(Object message, Throwable throwable) {
        log(ERROR, message, throwable);
    }

    public void fatal(Object message, Throwable throwable) {
        log(FATAL, message, throwable);
    }

    /**
     * The fully qualified class name is used, so a logger's parents follow its package path.
     */
    public static Log getLogger(Class clazz) {
        return LogManager.getLogger(clazz.getName());
    }

    protected Log(String name, Log parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void log(Level level, Object message, Throwable throwable) {
        // The level check comes first, so a disabled call is never formatted or printed.
        if (getLevel().isInclude(level)) {
            Object record = getFormatter().format(this, level, message, throwable);
            getPrinter().print(record);
        }
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    public Formatter getFormatter() {
        // Walks up the parents until one has a formatter set; the root must keep its formatter
        // non-null, because its parent is itself and the walk would never end otherwise.
        return this.formatter != null ? this.formatter : this.parent.getFormatter();
    }

    public void setPrinter(Printer printer) {
        this.printer = printer;
    }

    public Printer getPrinter() {
        return this.printer != null ? this.printer : this.parent.getPrinter();
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return this.level != null ? this.level : this.parent.getLevel();
    }

    public boolean isDebugEnabled() {
        return getLevel().isInclude(DEBUG);
    }

    public boolean isInfoEnabled() {
        return getLevel().isInclude(INFO);
    }

    public boolean isWarnEnabled() {
        return getLevel().isInclude(WARN);
    }

    public boolean isErrorEnabled() {
        return getLevel().isInclude(ERROR);
    }

    /**
     * The empty name is the key LogManager stores the root under, and it tells getPropertyKey to
     * use the unprefixed keys.
     */
    Log() {
        this.name = "";
        this.level = WARN;
        this.formatter = new DefaultFormatter();
        this.printer = new ConsolePrinter();
        this.parent = this;
    }

    public interface Formatter {
        public Object format(Log log, Level level, Object message, Throwable throwable);

        public void configure(String keyPrefix);
    }

    public interface Printer {
        public void print(Object record);

        public void configure(String keyPrefix);
    }

    public final static class Level implements Externalizable {
        private String name;
        private int priority;

        public Level(String name, int priority) {
            this.name = name;
            this.priority = priority;

        }

        /**
         * For deserialization; readExternal sets the name and priority.
         */
        public Level() {
        }

        public boolean isInclude(Level level) {
            // Priorities are compared rather than objects, so a Level read back by readExternal
            // still works; e.g. a WARN (20) logger passes ERROR (25) and rejects DEBUG (10).
            return this.priority <= level.priority;
        }

        @Override
        public String toString() {
            return name;
        }
        
        
		/**
		 * Reads priority before name, the same order writeExternal writes them in.
		 */
		public void readExternal(ObjectInput in) throws IOException {
			this.priority = in.readInt();
            this.name = in.readUTF();
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(this.priority);
            out.writeUTF(this.name);
		}
    }
}
