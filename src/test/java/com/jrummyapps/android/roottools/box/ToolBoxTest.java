/*
 * Checks that ToolBox.newInstance takes as applets the symlinks in the binary's folder that point
 * at the binary: ls and cat link to toolbox and count as applets, while sh links to another file
 * and does not.
 */
package com.jrummyapps.android.roottools.box;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ToolBoxTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appletsAreTheLinksToTheBinary() throws Exception {
        File toolbox = folder.newFile("toolbox");
        File other = folder.newFile("other");
        Files.createSymbolicLink(new File(folder.getRoot(), "ls").toPath(), toolbox.toPath());
        Files.createSymbolicLink(new File(folder.getRoot(), "cat").toPath(), toolbox.toPath());
        Files.createSymbolicLink(new File(folder.getRoot(), "sh").toPath(), other.toPath());
        ToolBox box = ToolBox.newInstance(toolbox.getPath());
        // TreeSet makes the comparison independent of order, since set equality compares only
        // contents.
        assertEquals(new TreeSet<>(Arrays.asList("cat", "ls")), box.getApplets());
        assertEquals(true, box.containsApplet("ls"));
        // An applet command is the binary path, a space, then the applet name.
        assertEquals(toolbox.getPath() + " ls", box.getApplet("ls"));
    }
}
