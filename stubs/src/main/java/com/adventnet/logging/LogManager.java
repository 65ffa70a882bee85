// Stand-in, written for this project, for the outside logging library's LogManager: only the
// System.out redirection the boot part calls.
package com.adventnet.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Logger;

public class LogManager {

    private static PrintStream console;

    /**
     * true sends System.out to the log (logger "stdout", a record a line); false gives it back to
     * the console.
     */
    public static synchronized void reDirectSystemOut(boolean toLog) {
        if (console == null) {
            console = System.out;
        }
        System.setOut(toLog ? new PrintStream(new LogStream(), true) : console);
    }

    private static class LogStream extends ByteArrayOutputStream {
        private final Logger log = Logger.getLogger("stdout");

        public synchronized void flush() {
            String line = toString().trim();
            reset();
            if (line.length() > 0) {
                log.info(line);
            }
        }
    }
}
