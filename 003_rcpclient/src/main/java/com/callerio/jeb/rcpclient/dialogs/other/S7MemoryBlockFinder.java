/*
 * Scans the memory of processes whose executable name starts with "s7" and ends with ".exe" for
 * serialized S7 blocks. filterProcessName decides which process names qualify. examineBuffer scans
 * a region's bytes for a size-checksum pattern, parses each match into an S7InternalBlock and
 * keeps one block per name. getBlocks exposes what was collected.
 */
package com.callerio.jeb.rcpclient.dialogs.other;

import com.callerio.jeb.rcpclient.util.WinProcessMemSearch;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class finds code blocks (OB, FC, CFC, DB, ...) in the memory of the Step7 editor.
 */
public class S7MemoryBlockFinder extends WinProcessMemSearch {
	private static final ILogger logger = GlobalLog.getLogger(S7MemoryBlockFinder.class);

	/**
	 * The map is sorted by name, so getBlocks yields blocks in name order. A later find with the
	 * same name replaces the kept block only if it is newer.
	 */
	private Map<String, S7InternalBlock> map = new TreeMap<>();  // block name -> block instance

	public Collection<S7InternalBlock> getBlocks() {
		return Collections.unmodifiableCollection(map.values());
	}

	@Override
	public boolean filterProcessName(String name) {
		// Only the file name is kept, split on either separator. For example,
		// "C:\\tools\\S7ABC.EXE" becomes "s7abc.exe" and is accepted.
		int i = name.lastIndexOf('/');
		if(i >= 0) {
			name = name.substring(i + 1);
		}
		i = name.lastIndexOf('\\');
		if(i >= 0) {
			name = name.substring(i + 1);
		}
		name = name.toLowerCase();
		return name.startsWith("s7") && name.endsWith(".exe");
	}

	@Override
	public void examineBuffer(ByteBuffer b, long processRegionAddress, int processID, String processName) {
		b.order(ByteOrder.LITTLE_ENDIAN);

		int bs, s1, s2, s3;
		// Every byte offset is tried; the 8 bytes before i and the 80 bytes from i on must lie
		// inside the buffer. Reads are absolute, so moving the position for the copy below does
		// not disturb the scan.
		for(int i = 8; i <= b.limit() - 80; ++i) {
			// looking for dwords (bs, s1, s2, s3) with bs = 0x4E + s1 + s2 + s3
			bs = b.getInt(i);
			s1 = b.getInt(i + 4);
			s2 = b.getInt(i + 8);
			s3 = b.getInt(i + 12);
			// For example, s1 = 10, s2 = 20 and s3 = 30 match only if bs = 0x4E + 60 = 138. bs is
			// then taken as the total block length, counted from 8 bytes before i.
			if(bs > 0x4E && bs < 0xFFFFFF
					&& s1 < 0xFFFFFF
					&& s2 < 0xFFFFFF
					&& s3 < 0xFFFFFF
					&& bs == (0x4E + s1 + s2 + s3)) {

				int off0 = i - 8;
				int off1 = off0 + bs;
				if(off1 > b.limit()) {
					continue;
				}
				int lang = b.get(off0) & 0xFF;
				int blktype = b.get(off0 + 2) & 0xFF;
				if(lang < 1 || lang > 10 || blktype < 8 || blktype > 0xF) {
					continue;
				}

				b.position(off0);
				byte[] data = new byte[bs];
				b.get(data);
				S7InternalBlock blk;
				try {
					blk = new S7InternalBlock(data);
				}
				catch(Exception e) {
					continue;
				}

				String name = blk.getName();
				S7InternalBlock blk0 = map.get(name);
				// For a duplicate name the block with the later tsMod is kept; on a tie the first
				// one found stays.
				if(blk0 == null || blk0.tsMod < blk.tsMod) {
					map.put(name, blk);
				}
			}
		}
	}
}
