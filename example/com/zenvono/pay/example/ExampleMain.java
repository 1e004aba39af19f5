/*
 * Runs ExampleScript once through JUnit, prints every failure's stack trace to standard error,
 * then exits with status 0 on success or 1 otherwise.
 */
package com.zenvono.pay.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the example game under Robolectric (ExampleScript) and ends the JVM when it is done. */
public final class ExampleMain {
    public static void main(String[] args) {
        // JUnitCore honours the RobolectricTestRunner named on ExampleScript, so run() executes
        // inside a simulated Android environment.
        Result result = new JUnitCore().run(ExampleScript.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric leaves a non-daemon main thread running: exit explicitly.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
