package host;

import org.junit.After;
import org.junit.Before;

/** Base of the app's tests: each test is one run of the app, as a fresh process. */
public abstract class AppRun {
    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    @After
    public void shutDown() throws Exception {
        Host.shutDown();
    }
}
