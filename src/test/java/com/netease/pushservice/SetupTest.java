/*
 * Checks what ServiceManager.init reads and stores, and that the static logger settings decide
 * whether getInstance() writes DEBUG lines to the log that ShadowLog captures.
 */
package com.netease.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.netease.pushservice.core.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Setting up the SDK. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void initLoadsConfigurationAndMetaData() {
        AndroidHost host = new AndroidHost();
        ServiceManager manager = ServiceManager.getInstance();
        // Nothing listens on 7002: init is expected to succeed without a server.
        manager.init("127.0.0.1", 7002, host.app);

        assertEquals("push.example", manager.getDomain());
        assertEquals("1.0.0", manager.getProperty("NETEASE_SDK_VERSION"));
        assertEquals("127.0.0.1", manager.getProperty("NETEASE_POMELO_HOST"));
        assertEquals(7002, host.app.getSharedPreferences("NetEasePushService", 0)
                .getInt("NETEASE_POMELO_PORT", 0));
        // An unknown name yields this text, not null.
        assertEquals("value not exist.", manager.getProperty("NO_SUCH_PROPERTY"));
    }

    @Test
    public void loggerLevelFiltersDebugOutput() {
        ShadowLog.clear();
        ServiceManager.setLoggerLevel(Log.ERROR);
        ServiceManager.getInstance();
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.DEBUG));

        // Debug mode brings DEBUG output back though the level is still ERROR.
        ServiceManager.setDebugModel(true);
        ServiceManager.getInstance();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.DEBUG));
        // The level is static, so it is reset for the tests that run after this one.
        ServiceManager.setLoggerLevel(Log.INFO);
    }
}
