/*
 * Tests IniFileEditor on a temporary file: a file with two sections is read, changed in place and
 * in a new section, written out with update(), then compared with the expected text and read back
 * by a new editor.
 */
package com.callerio.jeb.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniFileEditorTest {
    @TempDir
    File tmp;

    /** Read and set values of sections; a missing section is added at the end. */
    @Test
    void readAndSetValues() throws Exception {
        File file = new File(tmp, "a.ini");
        Files.writeString(file.toPath(), "[main]\nname = app\nsize=1\n\n[other]\nx=y\n");
        IniFileEditor ini = new IniFileEditor(file);
        assertEquals(List.of("main", "other"), ini.getSectionNames());
        assertEquals("app", ini.getValue("main", "name"));
        // Setting the value already held gives false, so the result tells whether anything
        // changed.
        assertFalse(ini.setValue("main", "size", "1"));
        assertTrue(ini.setValue("main", "size", "2"));
        // The fourth argument is the key/value separator; the new section goes after the last one,
        // as the k:v line in the expected text shows.
        assertTrue(ini.setValue("new", "k", "v", ":"));
        ini.update();

        assertEquals("[main]\nname = app\nsize=2\n\n[other]\nx=y\n[new]\nk:v\n\n", Files.readString(file.toPath()));
        assertEquals("v", new IniFileEditor(file).getValue("new", "k", ":"));
    }
}
