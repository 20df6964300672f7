package com.callerio.jeb.rcpclient.dialogs.other;

import static com.callerio.jeb.rcpclient.DialogDriver.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.DialogDriver;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.util.format.TimeFormatter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

/**
 * The blocks found in the memory of processes named s7*.exe: one that holds blocks (a program
 * built here), one that holds none.
 */
class S7BlkAcqDialogTest extends ClientTestBase {
    static final long DAY = 86400000L;
    static final long EPOCH_1984 = 441763200000L;

    /** A block laid out as the Step7 editor keeps it, modified at noon, days after 1984-01-01. */
    static byte[] block(int type, int number, String name, int days) {
        int[] sections = {6, 10, 4};
        ByteBuffer b = ByteBuffer.allocate(0x4E + 20).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0, (byte)1).put(2, (byte)type).putShort(4, (short)number);
        b.putInt(8, b.capacity()).putInt(12, sections[0]).putInt(16, sections[1]).putInt(20, sections[2]);
        b.putInt(24, (int)(DAY / 2)).putShort(28, (short)days).putShort(34, (short)(days - 1));
        b.position(36);
        for(String s : new String[] {name, "PUMPS", "ANNA"}) {
            b.put(Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), 8));
        }
        for(int i = 0x4E; i < b.capacity(); i++) {
            b.put(i, (byte)0x11);
        }
        return b.array();
    }



    @Test
    void blocksInMemoryAreListedAndSaved() throws Exception {
        byte[] fcOld = block(0x0C, 1, "MOTOR", 14000);
        byte[] fc = block(0x0C, 1, "MOTOR", 14001);
        byte[] db = block(0x0A, 2, "VALUES", 14001);
        // the sizes add up, but the name is no text: no block
        byte[] bad = block(0x0E, 3, "X\u0007", 14001);
        StringBuilder c = new StringBuilder("#include <unistd.h>\nunsigned char mem[] = {");
        for(byte[] blk : new byte[][] {fcOld, fc, db, bad, new byte[100]}) {
            for(byte x : blk) {
                c.append(x & 0xFF).append(',');
            }
        }
        c.append("0};\nint main(void) { pause(); return mem[0]; }\n");
        Path sim = elf("s7sim.exe", c.toString()).toPath();
        Path dir = sim.getParent();
        Path idle = Files.copy(Path.of("/bin/sleep"), dir.resolve("S7idle.EXE"));
        List<Process> processes = new ArrayList<>();
        File one = dir.resolve("one.s7blk").toFile();
        File all = dir.resolve("all.s7zip").toFile();
        List<String> seen = new ArrayList<>();
        try {
            // opened before the processes run: no block yet, then Refresh
            S7BlkAcqDialog dlg = new S7BlkAcqDialog(mainShell, RcpClientContext.getInstance());
            later(() -> {
                Table table = find(dlg.getShell(), Table.class);
                assertEquals(0, table.getItemCount());
                try {
                    processes.add(new ProcessBuilder(sim.toString()).start());
                    processes.add(new ProcessBuilder(idle.toString(), "600").start());
                    Thread.sleep(300);
                }
                catch(Exception e) {
                    throw new RuntimeException(e);
                }
                press(dlg, 805306368);
                assertTrue(table.getClientArea().height >= 2 * table.getItemHeight());
                String mod = TimeFormatter.formatTimestampLocal(EPOCH_1984 + 14001 * DAY + DAY / 2);
                String imod = TimeFormatter.formatTimestampLocal(EPOCH_1984 + 14000 * DAY);
                assertEquals(List.of("DB2|VALUES|ANNA|PUMPS|" + mod + "|" + imod + "|STL",
                        "FC1|MOTOR|ANNA|PUMPS|" + mod + "|" + imod + "|STL"), rows(table));

                table.setSelection(1);
                DialogDriver.fileChooser(display, one.getPath());
                DialogDriver.shell(display, "Success", null, "OK", seen);
                press(dlg, 1342177280);

                DialogDriver.fileChooser(display, all.getPath());
                DialogDriver.shell(display, "Success", null, "OK", seen);
                press(dlg, 1073741824);
                press(dlg, SWT.CANCEL);
            });
            dlg.open();
        }
        finally {
            processes.forEach(Process::destroy);
        }
        assertEquals(List.of("1 block were collected.", "2 blocks were collected."), seen);
        assertArrayEquals(fc, Files.readAllBytes(one.toPath()));
        try(ZipFile zip = new ZipFile(all)) {
            List<String> names = new ArrayList<>();
            for(ZipEntry e : zip.stream().toList()) {
                names.add(e.getName());
            }
            assertEquals(List.of("DB2.s7blk", "FC1.s7blk"), names);
            assertArrayEquals(db, zip.getInputStream(zip.getEntry("DB2.s7blk")).readAllBytes());
        }
    }
}
