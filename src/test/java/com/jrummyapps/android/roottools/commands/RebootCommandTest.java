package com.jrummyapps.android.roottools.commands;

import static org.junit.Assert.assertTrue;

import com.jrummyapps.android.storage.Storage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
        // a reboot tool on the PATH, as devices have; su logs the command and never runs it
        File reboot = folder.newFile("reboot");
        reboot.setExecutable(true);
        String[] path = Storage.PATH.clone();
        Storage.PATH[Storage.PATH.length - 1] = folder.getRoot().getPath();
        long start = DeviceLog.mark();
        boolean[] result = new boolean[1];
        try {
            RebootCommand.REBOOT_BOOTLOADER.getCommand(successful -> result[0] = successful).run();
        } finally {
            System.arraycopy(path, 0, Storage.PATH, 0, path.length);
        }
        assertTrue(result[0]);
        assertTrue(DeviceLog.since(start).endsWith("reboot bootloader"));
    }
}
