/*
 * Reads text, splits it into lines and parses each block of lines bracketed by a ">" line and a
 * "<" line into one SudokuGrid, kept in input order. parseFile decodes the file as UTF-8 and hands
 * the text to parseData; lines outside blocks are skipped.
 */
package com.callerio.jeb.rcpclient.util.minigames.sudoku;

import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.io.IO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SudokuUtils {
    public static List<SudokuGrid> parseFile(File file) throws IOException {
        String buffer = Strings.decodeUTF8(IO.readFile(file));
        return parseData(buffer);
    }

    public static List<SudokuGrid> parseData(String buffer) throws IOException {
        List<SudokuGrid> grids = new ArrayList<>();
        String[] lines = Strings.splitLines(buffer);
        int i = 0;
        // each grid is enclosed between a ">" line and a "<" line
        while(true) {
            int start = -1;
            int end = -1;
            while(i < lines.length) {
                String line = lines[i];
                if(line.trim().equals(">")) {
                    // A second ">" before the closing "<" is rejected.
                    if(start >= 0) {
                        throw new RuntimeException();
                    }
                    start = i + 1;
                    ++i;
                    continue;
                }
                if(!line.trim().equals("<")) {
                    ++i;
                    continue;
                }
                // A "<" with no open ">" also throws.
                if(end >= 0 || start < 0) {
                    throw new RuntimeException();
                }
                end = i;
                break;
            }
            // Stops when no full block remains, so empty input yields an empty list and a trailing
            // ">" without "<" is dropped.
            if(start < 0 || end < 0) {
                break;
            }
            // Moves past the "<" line so the next scan starts after it.
            ++i;
            // For lines ">", "a", "b", "<", start is 1 and end is 3, so "a\nb" is parsed.
            String gridText = Strings.join("\n", Arrays.asList(lines).subList(start, end));
            SudokuGrid grid = SudokuGrid.parse(gridText);
            grids.add(grid);
        }
        return grids;
    }
}
