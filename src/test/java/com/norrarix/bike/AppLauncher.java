/*
 * Entry point for a hands-on session: it runs AppSession as a JUnit test and prints the trace of
 * each failure. The process exits with 0 on success and 1 otherwise.
 */
package com.norrarix.bike;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app in Robolectric as the launcher would, and lets a person use it from the
 * terminal (see AppSession for the commands):
 * mvn -q test-compile exec:java -Dexec.mainClass=com.norrarix.bike.AppLauncher [-Dbackend=URL]
 */
public class AppLauncher {
    public static void main(String[] args) {
        // Set before runClasses, since Robolectric reads it when the runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppSession.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
