/*
 * Tests the ini handler on a temporary folder. A counted value and an argument with its value are
 * added, written and read back by a new handler. The value is then counted down to removal and the
 * argument removed, and the file text is checked after each update().
 */
package com.callerio.jeb.installer;

import static com.callerio.jeb.installer.TestFiles.read;
import static com.callerio.jeb.installer.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JebIniHandlerTest {
    @TempDir
    File tmp;

    /** Values with a run count, and argument/value pairs, kept in jeb.ini. */
    @Test
    void valuesAndArguments() throws Exception {
        write(new File(tmp, "jeb.ini"), "-vmargs\n-Xmx2g\n");
        JebIniHandler ini = new JebIniHandler(tmp.getPath());
        assertTrue(ini.addValue("-clearPersistedState", 2));
        // Adding a value that is already present gives false.
        assertFalse(ini.addValue("-clearPersistedState", 2));
        ini.setArgument("-data", "/ws");
        ini.update();
        // The argument pair comes first, then the count in a # line just before its value, then
        // the lines that were there before.
        assertEquals("-data\n/ws\n#JEB/RC2\n-clearPersistedState\n-vmargs\n-Xmx2g\n", read(new File(tmp, "jeb.ini")));

        ini = new JebIniHandler(tmp.getPath());
        assertEquals("/ws", ini.getArgument("-data"));
        ini.decrementValue("-clearPersistedState");
        // Each decrement lowers the count by one; at zero the value is removed, as the next check
        // shows.
        assertEquals(1, ini.getValueRunCount("-clearPersistedState"));
        ini.decrementValue("-clearPersistedState");
        assertFalse(ini.hasValue("-clearPersistedState"));
        assertTrue(ini.removeArgument("-data"));
        ini.update();
        assertEquals("-vmargs\n-Xmx2g\n", read(new File(tmp, "jeb.ini")));
    }
}
