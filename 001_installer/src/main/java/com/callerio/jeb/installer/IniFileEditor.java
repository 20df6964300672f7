/*
 * Keeps an .ini file in memory as a list of raw lines and edits it by line index. The constructor
 * loads every line. getSection finds the half-open range of lines under a "[name]" header, and the
 * content and value accessors read or rewrite that range. Nothing reaches disk until update or
 * write saves the whole list. Key/value lookups split a line at the first occurrence of a
 * delimiter, "=" by default.
 */
package com.callerio.jeb.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An .ini file editor. This class provides basic .ini editing functionalities:
 * reading and changing a section's contents and adding a new section or
 * value. Inline comment are not supported, the ; is interpreted as a non-empty
 * character.
 * <p>
 * Not optimized, not suitable for large files or large number of writes.
 *
 */
public class IniFileEditor {

    File file;
    /**
     * Every line of the file in order. Section ranges are indexes into this list, and each insert
     * or removal shifts all later indexes.
     */
    List<String> lines;

    public IniFileEditor(File file) throws IOException {
        this.file = file;
        load();
    }

    private void load() throws IOException {
        // Reads with the platform default charset, the same one write uses.
        this.lines = IO.readLines(new FileInputStream(file), Charset.defaultCharset());
    }

    public void update() throws IOException {
        write(this.file);
    }

    /**
     * Saves the current lines to any file; the loaded file changes only when update is called.
     */
    public void write(File newFile) throws IOException {
        IO.writeLines(new FileOutputStream(newFile), this.lines, Charset.defaultCharset());
    }

    public List<String> getSectionNames() {
        List<String> r = new ArrayList<>();
        for(int i = 0; i < this.lines.size(); ++i) {
            String line = this.lines.get(i).trim();
            // A header is any trimmed line wrapped in brackets, and the name keeps inner spaces,
            // so "[ a ]" yields " a ".
            if(line.startsWith("[") && line.endsWith("]")) {
                r.add(line.substring(1, line.length() - 1));
            }
        }
        return r;
    }

    // returns list of lines from section
    public List<String> getSectionContents(String sectionName) {
        // A missing section gives an empty list and is not created, so reading never changes the
        // lines.
        int[] linenums = getSection(sectionName, false);
        if(linenums == null) {
            return Collections.emptyList();
        }

        List<String> r = new ArrayList<>();
        for(String line: this.lines.subList(linenums[0], linenums[1])) {
            line = line.trim();
            if(!line.isEmpty()) {
                r.add(line);
            }
        }
        return r;
    }

    // takes list of lines, writes to section
    public void setSectionContents(String sectionName, List<String> contents) {
        // Passing true appends the section at the end when absent, so linenums is never null here.
        int[] linenums = getSection(sectionName, true);
        int start = linenums[0];  // line number in lines where the section contents begin
        int end = linenums[1];  // line number in lines that marks the end of the section

        // first delete existing lines
        if(start < lines.size()) {
            int cnt = end - start;
            // Removing at the fixed start index drops the whole old block, since each removal
            // shifts the next line down to start.
            while(cnt-- > 0) {
                this.lines.remove(start);
            }
        }

        // then write new lines
        for(String line: contents) {
            line = line.trim();
            if(line.isEmpty()) {
                continue;
            }
            // Inserting at the advancing start keeps the contents in their given order ahead of
            // the next header.
            this.lines.add(start, line);
            ++start;
        }
        // The old range ran up to the next header and so included its trailing blank line;
        // re-adding one blank line keeps a single separator. For example, "a=1","" before "[b]" is
        // removed as two lines and written back as the same two.
        this.lines.add(start, "");
    }

    // returns a line number range [start:end) suitable for subscripting
    // lines corresponding to a section's contents
    private int[] getSection(String sectionName, boolean createIfNotExist) {
        // Each file line is trimmed and compared exactly with this header, and the first match
        // wins.
        String target = '[' + sectionName + ']';
        int start = -1;
        int end = -1;
        int i;
        for(i = 0; i < this.lines.size(); ++i) {
            String line = this.lines.get(i).trim();
            if(line.equals(target)) {
                start = i + 1;
                break;
            }
        }
        if(start < 0) {
            if(!createIfNotExist) {
                return null;
            }
            // A missing section gets a header at the list end with no blank line before it. start
            // then equals the size, giving the empty range [size, size).
            this.lines.add(target);
            start = this.lines.size();
        }
        for(i = start; i < this.lines.size(); ++i) {
            String line = this.lines.get(i).trim();
            // The section ends at the next line starting with "[" or at the list end, so the range
            // includes the blank lines before the next header.
            if(line.startsWith("[")) {
                end = i;
                break;
            }
        }
        if(end < 0) {
            end = this.lines.size();
        }
        return new int[]{start, end};
    }

    public String getValue(String sectionName, String keyName) {
        return getValue(sectionName, keyName, "=");
    }

    /**
     * Returns the first matching key's value, trimmed, or null when the section or key is missing.
     * For example, with "=" the line "a = b=c" gives key "a" and value "b=c".
     */
    public String getValue(String sectionName, String keyName, String delimiter) {
        for(String line: getSectionContents(sectionName)) {
            int pos = line.indexOf(delimiter);
            if(pos >= 0) {
                String key = line.substring(0, pos).trim();
                if(key.equals(keyName)) {
                    String value = line.substring(pos + delimiter.length()).trim();
                    return value;
                }
            }
        }
        return null;
    }

    public boolean setValue(String sectionName, String keyName, String value) {
        return setValue(sectionName, keyName, value, "=");
    }

    public boolean setValue(String sectionName, String keyName, String value, String delimiter) {
        // The result is copied because an absent section yields an immutable empty list and
        // because the edited list is written back whole.
        List<String> contents = new ArrayList<>(getSectionContents(sectionName));
        int i;
        for(i = 0; i < contents.size(); ++i) {
            String line = contents.get(i);
            int pos = line.indexOf(delimiter);
            if(pos >= 0) {
                String key = line.substring(0, pos).trim();
                if(key.equals(keyName)) {
                    String currentValue = line.substring(pos + delimiter.length()).trim();
                    // An equal value returns false without touching the lines, so callers can tell
                    // whether a save is needed.
                    if(currentValue.equals(value)) {
                        return false;
                    }
                    // The rewritten line drops spacing around the delimiter, so "a = 1" becomes
                    // "a=2".
                    contents.set(i, keyName + delimiter + value);
                    break;
                }
            }
        }
        // i reaches the size only when no key matched, and the new pair is then appended at the
        // section's end.
        if(i >= contents.size()) {
            contents.add(keyName + delimiter + value);
        }
        // Rewrites the whole block, creating the section if it was missing.
        setSectionContents(sectionName, contents);
        return true;
    }
}
