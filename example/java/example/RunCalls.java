package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the call file named by the system property "calls" on a new host. */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {
    @Test
    public void run() throws Exception {
        // Each run builds a new host, so modules and the log start empty.
        new UniHost(System.out).runFile(System.getProperty("calls"));
    }
}
