package com.jrummyapps.android.roottools.commands;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The reboot goes through su, which hands device commands to the device log (the su stand-in's
 * log file) instead of running them.
 */
@RunWith(RobolectricTestRunner.class)
public class RebootCommandTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rebootToBootloaderReachesTheDeviceLog() throws Exception {
        // The mark is taken before the run, so only lines logged from here on are read back.
        long start = DeviceLog.mark();
        assertTrue(DeviceLog.run(RebootCommand.REBOOT_BOOTLOADER, folder.getRoot()));
        // Earlier lines may sit in the log, so only the end of what was logged since the mark is
        // checked.
        assertTrue(DeviceLog.since(start).endsWith("reboot bootloader"));
    }
}
