/*
 * Loads logging settings once at class load and builds loggers by name on demand. Each logger is
 * linked to the logger for its name minus the last dot-separated segment, and the chain ends at
 * the root. Each new logger reads its level, formatter and printer from keys derived from its own
 * name, so settings apply per logger and fall back through the parent chain. Lookups of other
 * properties fall back to the JVM system properties.
 */
package oni.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LogManager {
    private static final Properties properties = new Properties(System.getProperties());

    private static Log rootLog;
    private static final Map loggers;

    static {
        InputStream in = null;
        try {
            // Only the first source found is loaded: the file named by this system property, then
            // the classpath resource, then the file in the working directory. If the named file
            // cannot be opened, the IOException skips the other two as well.
            String file = System.getProperty("oni.log.properties");
            if (file != null) {
                in = new FileInputStream(file);
            }
            if (in == null) {
                in = ClassLoader.getSystemResourceAsStream("oni_log.properties");
            }
            if (in == null) {
                File f = new File("oni_log.properties");
                if (f.exists() && f.canRead()) {
                    in = new FileInputStream(f);
                }
            }
            if (in != null) properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        rootLog = new Log();
        configureLog(rootLog, properties);

        loggers = new HashMap();
        loggers.put(rootLog.getName(), rootLog);

        // Log クラスへの参照を保持し続けるデーモンスレッド
        Thread thread = new Thread(new ClassHolder(), "Log Class Holder");
        // As a daemon, the thread does not keep the JVM running, and it stays blocked in wait
        // until interrupted.
        thread.setDaemon(true);
        thread.start();
    }

    private static void configureLog(Log log, Properties props) {
        {
            String levelProp = props.getProperty(getPropertyKey(log, "level"));
            if (levelProp != null) {
                // A value that matches no level name, e.g. "warning", leaves TRACE, so that logger
                // lets everything through.
                Log.Level level = Log.TRACE;
                for (int i = 0; i < Log.LEVELS.length; ++i) {
                    if (levelProp.equalsIgnoreCase(Log.LEVELS[i].toString())) {
                        level = Log.LEVELS[i];
                        break;
                    }
                }
                log.setLevel(level);
            }
        }
        {
            String key = getPropertyKey(log, "formatter");
            String formatterName = props.getProperty(key);
            if (formatterName != null) {
                try {
                    Class formatterClass = Class.forName(formatterName, true, Thread.currentThread().getContextClassLoader());
                    Log.Formatter formatter = (Log.Formatter) formatterClass.newInstance();
                    // The formatter gets its own key plus a dot as its prefix, e.g.
                    // oni.log.formatter. for the root; any failure is reported at FATAL through
                    // the root logger.
                    formatter.configure(key + ".");
                    log.setFormatter(formatter);
                } catch (Exception e) {
                    rootLog.fatal("Cannot create specified System Formatter", e);
                }
            }
        }
        {
            String key = getPropertyKey(log, "printer");
            String printerName = props.getProperty(key);
            if (printerName != null) {
                try {
                    Class printerClass = Class.forName(printerName, true, Thread.currentThread().getContextClassLoader());
                    Log.Printer printer = (Log.Printer) printerClass.newInstance();
                    printer.configure(key + ".");
                    log.setPrinter(printer);
                } catch (Exception e) {
                    rootLog.fatal("Cannot create specified System Printer", e);
                }
            }
        }
    }

    private static String getPropertyKey(Log log, String suffix) {
        // The root reads oni.log.level, and logger lane.net.TunnelRegistry reads
        // oni.log.lane.net.TunnelRegistry.level.
        return log.getName().length() == 0 ? "oni.log." + suffix : "oni.log." + log.getName() + "." + suffix;
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String prop = getProperty(key);
        // Only "true", in any case, counts as true; a present "yes" gives false, not the default.
        return prop != null ? "true".equalsIgnoreCase(prop) : defaultValue;
    }

    public static Log getLogger(String name) {
        // The lock is held through the recursive parent lookups, which works because Java monitors
        // are reentrant; e.g. lane.net.X creates lane.net, then lane, then reuses the root stored
        // under "".
        synchronized (loggers) {
            Log log = (Log) loggers.get(name);
            if (log == null) {
                int index = name.lastIndexOf('.');
                log = getLogger(index>0 ? name.substring(0, index) : "");
                log = new Log(name, log);
                configureLog(log, properties);
                loggers.put(name, log);
            }
            return log;
        }
    }

    private static class ClassHolder implements Runnable {
        private Class heldClass;

        public void run() {
            try {
                heldClass = Log.class;
                synchronized (this) {
                    wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
