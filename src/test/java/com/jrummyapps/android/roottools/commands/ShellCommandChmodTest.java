package com.jrummyapps.android.roottools.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class ShellCommandChmodTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void chmodSetsTheModeOfAFolderAndRecursivelyItsFiles() throws Exception {
        File dir = folder.newFolder("dir");
        File file = new File(dir, "file.txt");
        assertTrue(file.createNewFile());
        assertTrue(ShellCommand.chmod("0750", true, dir));
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.toPath())));
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
        assertTrue(ShellCommand.chmod("0604", file));
        assertEquals("rw----r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
    }
}
