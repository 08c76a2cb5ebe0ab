package example;

import com.alibaba.fastjson.JSON;
import com.ixlerex.pluginamap.AMapUtil;
import com.ixlerex.pluginamap.SettingCheckUtils;
import com.ralvodex.locationalive.Constance;
import com.ralvodex.locationalive.LocationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.io.PrintStream;

/** Runs the plug-ins through the example host, each test on a new one. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected UniHost host;
    private static int tests;

    @Before
    public void startHost() throws Exception {
        // The plug-ins keep process-wide state; a new process would start without it.
        ReflectionHelpers.setStaticField(LocationUtils.class, "locationUtils", null);
        // These are the defaults that stopUpdatingLocation restores.
        Constance.locationTimeout = 5000;
        Constance.locationInterval = 10000;
        SettingCheckUtils.isOnceNoAsk = false;
        // The SDK remembers its last fix across tests; later tests' fixes must come later.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofHours(++tests));
        // Printed output is thrown away; tests read host.log instead.
        host = new UniHost(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void stopClients() {
        // The client is null when updates were never started or were stopped.
        if (LocationUtils.init().locationClient != null) {
            LocationUtils.init().locationClient.onDestroy();
        }
        // Stopping the other plug-in's location too keeps its fixes out of the next test.
        AMapUtil.getInstance(host.activity).stopLocation();
    }

    /**
     * Only the result of the last line is returned, or null when no lines are given.
     */
    protected Object run(String... lines) throws Exception {
        Object result = null;
        for (String line : lines) {
            result = host.run(line);
        }
        return result;
    }

    /** The last log line that starts with the prefix, or null. */
    protected String last(String prefix) {
        // Searching from the end finds the newest matching line.
        for (int i = host.log.size() - 1; i >= 0; i--) {
            if (host.log.get(i).startsWith(prefix)) {
                return host.log.get(i);
            }
        }
        return null;
    }

    /** The JSON after the prefix on the last line that starts with it. */
    @SuppressWarnings("unchecked")
    protected <T> T answer(String prefix) {
        String line = last(prefix);
        // The cast is unchecked, so a wrong T fails at the caller with a ClassCastException.
        return line == null ? null : (T) JSON.parse(line.substring(prefix.length()));
    }

    protected long count(String prefix) {
        // This counts matching lines from the whole test, not just since the last call.
        return host.log.stream().filter(l -> l.startsWith(prefix)).count();
    }
}
