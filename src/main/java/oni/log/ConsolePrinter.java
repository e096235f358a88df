/*
 * Prints each record to standard error, one call at a time, and takes no settings.
 */
package oni.log;

public final class ConsolePrinter implements Log.Printer {

    public void configure(String keyPrefix) {
    }

    synchronized public void print(Object record) {
        System.err.println(record);
    }
    
}
