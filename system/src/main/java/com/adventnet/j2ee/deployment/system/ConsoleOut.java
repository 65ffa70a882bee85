package com.adventnet.j2ee.deployment.system;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Writes to the real console, even while System.out is sent to the log.
 */
public class ConsoleOut {

    private static final PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    public static void println(String line) {
        console.println(line);
    }
}
