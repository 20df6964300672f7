package com.callerio.jeb.rcpclient.util;

import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Searches the memory of the running processes whose name {@link #filterProcessName(String)}
 * accepts: each readable memory region is handed to {@link #examineBuffer}. On Windows the
 * processes are read through the Windows API; elsewhere through /proc (the process name is then
 * the file name of its executable).
 */
public abstract class WinProcessMemSearch {
    private static final ILogger logger = GlobalLog.getLogger(WinProcessMemSearch.class);

    private static final int READABLE = WinNT.PAGE_READONLY | WinNT.PAGE_READWRITE | WinNT.PAGE_WRITECOPY
            | WinNT.PAGE_EXECUTE_READ | WinNT.PAGE_EXECUTE_READWRITE;

    /**
     * @return true to search the memory of a process of that name
     */
    public abstract boolean filterProcessName(String name);

    /**
     * @param b the contents of a memory region of the process
     * @param processRegionAddress the address of the region in the process
     */
    public abstract void examineBuffer(ByteBuffer b, long processRegionAddress, int processID, String processName);

    /**
     * @return false if the processes could not be listed
     */
    public boolean search() {
        return Platform.isWindows() ? searchWindows() : searchProc();
    }

    private boolean searchWindows() {
        Kernel32 k = Kernel32.INSTANCE;
        WinNT.HANDLE snapshot = k.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));
        if(WinBase.INVALID_HANDLE_VALUE.equals(snapshot)) {
            return false;
        }
        try {
            Tlhelp32.PROCESSENTRY32 pe = new Tlhelp32.PROCESSENTRY32();
            for(boolean more = k.Process32First(snapshot, pe); more; more = k.Process32Next(snapshot, pe)) {
                String name = Native.toString(pe.szExeFile);
                if(filterProcessName(name)) {
                    searchWindowsProcess(k, pe.th32ProcessID.intValue(), name);
                }
            }
        }
        finally {
            k.CloseHandle(snapshot);
        }
        return true;
    }

    private void searchWindowsProcess(Kernel32 k, int pid, String name) {
        WinNT.HANDLE h = k.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION | WinNT.PROCESS_VM_READ, false, pid);
        if(h == null) {
            logger.warn("Cannot open process %d (%s)", pid, name);
            return;
        }
        try {
            WinNT.MEMORY_BASIC_INFORMATION mbi = new WinNT.MEMORY_BASIC_INFORMATION();
            long addr = 0;
            while(k.VirtualQueryEx(h, new Pointer(addr), mbi, new BaseTSD.SIZE_T(mbi.size())).longValue() != 0) {
                long size = mbi.regionSize.longValue();
                int protect = mbi.protect.intValue();
                if(mbi.state.intValue() == WinNT.MEM_COMMIT && (protect & READABLE) != 0
                        && (protect & WinNT.PAGE_GUARD) == 0 && size <= Integer.MAX_VALUE) {
                    Memory mem = new Memory(size);
                    IntByReference read = new IntByReference();
                    if(k.ReadProcessMemory(h, new Pointer(addr), mem, (int)size, read)) {
                        examineBuffer(mem.getByteBuffer(0, read.getValue()), addr, pid, name);
                    }
                }
                addr = Pointer.nativeValue(mbi.baseAddress) + size;
            }
        }
        finally {
            k.CloseHandle(h);
        }
    }

    private boolean searchProc() {
        File[] dirs = new File("/proc").listFiles();
        if(dirs == null) {
            return false;
        }
        for(File dir : dirs) {
            if(!dir.getName().matches("[0-9]+")) {
                continue;
            }
            try {
                Path exe = Files.readSymbolicLink(new File(dir, "exe").toPath());
                String name = exe.getFileName().toString();
                if(filterProcessName(name)) {
                    searchProcProcess(dir, Integer.parseInt(dir.getName()), name);
                }
            }
            catch(IOException e) {
                // a process of the kernel, or one that has ended
            }
        }
        return true;
    }

    /**
     * Reads the readable regions listed in the process's maps file from its mem file; a region
     * that cannot be read is skipped.
     */
    private void searchProcProcess(File dir, int pid, String name) throws IOException {
        List<String> maps = Files.readAllLines(new File(dir, "maps").toPath());
        try(RandomAccessFile mem = new RandomAccessFile(new File(dir, "mem"), "r")) {
            for(String line : maps) {
                String[] elts = line.split("\\s+");
                String[] range = elts[0].split("-");
                long start = Long.parseUnsignedLong(range[0], 16);
                long size = Long.parseUnsignedLong(range[1], 16) - start;
                if(elts[1].charAt(0) != 'r' || start < 0 || size > Integer.MAX_VALUE) {
                    continue;
                }
                byte[] data = new byte[(int)size];
                try {
                    mem.seek(start);
                    mem.readFully(data);
                }
                catch(IOException e) {
                    continue;
                }
                examineBuffer(ByteBuffer.wrap(data), start, pid, name);
            }
        }
    }
}
