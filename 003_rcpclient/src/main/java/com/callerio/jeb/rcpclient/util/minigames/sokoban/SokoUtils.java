package com.callerio.jeb.rcpclient.util.minigames.sokoban;

import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.io.IO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SokoUtils {
    /**
     * Parse a file as a collection of Sokoban grids.
     * 
     * @param file
     * @return a list of SokoGrid
     * @throws IOException
     */
    public static List<SokoGrid> parseFile(File file) throws IOException {
        String buffer = Strings.decodeUTF8(IO.readFile(file));
        return parseData(buffer);
    }

    /**
     * Parse a string data as a collection of Sokoban grids.
     * 
     * @param buffer
     * @return a list of SokoGrid
     * @throws IOException
     */
    public static List<SokoGrid> parseData(String buffer) throws IOException {
        // Each maximal run of lines whose trimmed form starts with '#' is one grid. Any other
        // line, blank or not, ends a run and is skipped, so a blank line inside a grid splits it
        // in two. Empty input gives an empty list, and one malformed run makes SokoGrid.parse
        // throw, discarding all grids.
        List<SokoGrid> grids = new ArrayList<>();

        // note: the code below tolerates non-grid lines
        String[] lines = Strings.splitLines(buffer);
        int lineIndex = 0;
        while(true) {
            int start = -1;
            int end = -1;
            while(true) {
                if(lineIndex >= lines.length) {
                    if(start >= 0) {
                        // the last grid ends with the data
                        end = lines.length;
                    }
                    break;
                }
                String line = lines[lineIndex];
                if(line.trim().startsWith("#")) {
                    if(start < 0) {
                        start = lineIndex;
                    }
                    lineIndex++;
                    continue;
                }
                if(start < 0) {
                    lineIndex++;
                    continue;
                }
                // lineIndex stays on the line that ended the block; the next pass skips it as a
                // non-grid line.
                end = lineIndex;
                break;
            }
            if(start < 0 || end < 0) {
                break;
            }
            String block = Strings.join("\n", Arrays.asList(lines).subList(start, end));
            grids.add(SokoGrid.parse(block));
        }
        return grids;
    }
}
