/*
 * Checks, from a package outside the SDK's, that each full-device switch reports its new state to
 * the callback passed with it. Switching on and then off records true and then false, and the list
 * is read only after the SDK stops.
 */
package io.quarara.app;

import static org.junit.Assert.assertEquals;

import io.quarara.QuararaIO;
import io.quarara.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** An app, from its own package, passes its own callback to a session. */
@RunWith(RobolectricTestRunner.class)
public class SessionCallbackTest {
    @Test
    public void appCallbackHearsTheFullDeviceSwitch() {
        QuararaIO quarara = QuararaIO.start(RuntimeEnvironment.getApplication());
        Session session = quarara.startSession();
        List<Boolean> told = new ArrayList<>();
        session.fullDevice(true, (s, fullDevice) -> told.add(fullDevice));
        session.fullDevice(false, (s, fullDevice) -> told.add(fullDevice));
        quarara.stop();
        assertEquals(List.of(true, false), told);
    }
}
