/*
 * Searches the binary representation behind a text viewer's document for a byte pattern typed by
 * the user. getFindTextOptions(true) records the caret as the starting coordinate. findText
 * converts that coordinate to a byte offset, parses the search string into bytes and an optional
 * mask, and asks the representation for the next match forward or backward. processFindResult
 * moves the caret to the match and stores where the caret actually landed, so the next search can
 * step one byte past the previous hit instead of finding it again. Reverse search is supported;
 * case-insensitive, regex and wrap-around search are not.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.core.output.text.IBinaryRepresentation;
import com.callerio.jeb.core.output.text.ICoordinates;
import com.callerio.jeb.rcpclient.extensions.search.FindTextOptions;
import com.callerio.jeb.rcpclient.extensions.search.IFinder;
import com.callerio.jeb.rcpclient.iviewers.text.ITextDocumentViewer;
import com.callerio.jeb.rcpclient.iviewers.text.InteractiveTextFindResult;
import com.callerio.jeb.util.base.Couple;
import com.callerio.jeb.util.format.Charsets;
import com.callerio.jeb.util.format.Formatter;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.nio.charset.Charset;
import java.text.ParseException;

public class BinaryCodeFinder implements IFinder<InteractiveTextFindResult> {
    private static final ILogger logger = GlobalLog.getLogger(BinaryCodeFinder.class);

    private ITextDocumentViewer viewer;

    private FindTextOptions lastFindOptions;
    /**
     * The start coordinate is only refreshed by getFindTextOptions(true); it is cleared by
     * resetFindTextOptions.
     */
    private ICoordinates lastCoord;

    private Long lastSuccessAddress;
    /**
     * This holds the caret position read back after the last hit was shown, and is compared
     * against lastCoord to detect that the caret was not moved.
     */
    private ICoordinates lastSuccessSetActualCoord;

    public BinaryCodeFinder(ITextDocumentViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean supportCaseInsensitive() {
        return false;
    }

    @Override
    public boolean supportRegex() {
        return false;
    }

    @Override
    public boolean supportReverseSearch() {
        return true;
    }

    @Override
    public boolean supportWrapAround() {
        return false;
    }

    @Override
    public void resetFindTextOptions() {
        this.lastFindOptions = null;
        this.lastCoord = null;
    }

    @Override
    public void setFindTextOptions(FindTextOptions options) {
        this.lastFindOptions = options;
    }

    @Override
    public FindTextOptions getFindTextOptions(boolean update) {
        // Default options are created lazily, so this method never returns null.
        if(lastFindOptions == null) {
            lastFindOptions = new FindTextOptions();
        }
        if(update) {
            lastCoord = viewer.getCaretCoordinates();
        }
        return lastFindOptions;
    }

    @Override
    public InteractiveTextFindResult findText(FindTextOptions options) {
        IBinaryRepresentation bindoc = viewer.getDocument().getBinaryRepresentation();
        if(bindoc == null) {
            return InteractiveTextFindResult.EOS;
        }

        // A null argument falls back to the options set earlier. With neither available the search
        // ends at once.
        if(options == null) {
            options = lastFindOptions;
            if(options == null) {
                return InteractiveTextFindResult.EOS;
            }
        }
        boolean reverse = options.isReverseSearch();  // single shot, starting at lastCoord: no wrap-around policy possible

        ICoordinates coord = lastCoord;
        if(coord == null) {
            return InteractiveTextFindResult.EOS;
        }

        long offset;

        // continue right after (or before) the last match if the caret was not moved since
        if(lastSuccessSetActualCoord != null && lastSuccessSetActualCoord.equals(coord)) {
            // Example: the last hit was at offset 0x100, so a forward search resumes at 0x101 and
            // a reverse one at 0xFF. This skips the match the caret already sits on.
            offset = lastSuccessAddress;
            offset += reverse ? -1 : +1;
        }
        else {
            offset = bindoc.convertCoordinatesToOffset(coord);
            // A result of -1 means the caret coordinate has no byte offset, so there is nothing to
            // search from.
            if(offset == -1) {
                return InteractiveTextFindResult.EOS;
            }
        }

        Couple<byte[], byte[]> pair = parseBinstring(options.getSearchString());
        if(pair == null) {
            return InteractiveTextFindResult.EOS;
        }
        byte[] bin = pair.getFirst();
        byte[] mask = pair.getSecond();

        // Reverse searches are bounded by offset 0, and forward searches pass -1 as the bound.
        long last = reverse ? 0 : -1;
        long found = bindoc.find(offset, last, bin, mask);
        if(found == -1) {
            return InteractiveTextFindResult.EOS;
        }

        ICoordinates foundCoord = bindoc.convertOffsetToCoordinates(found);
        // If the hit cannot be mapped back to coordinates, lastSuccessAddress is not updated, so
        // the next search starts from the same place as before.
        if(foundCoord == null) {
            return InteractiveTextFindResult.EOS;
        }
        lastSuccessAddress = found;
        return new InteractiveTextFindResult(foundCoord, foundCoord, false, reverse);
    }

    @Override
    public void processFindResult(InteractiveTextFindResult r) {
        if(r.isEndOfSearch()) {
            return;
        }
        // The caret position is stored only when the move succeeds, and it is read back from the
        // viewer rather than taken from r.getBegin(), because findText compares it with the caret
        // as the viewer reports it.
        if(viewer.setCaretCoordinates(r.getBegin(), null, false)) {
            lastSuccessSetActualCoord = viewer.getCaretCoordinates();
        }
    }

    @Override
    public void clearFindResult() {
    }

    private Couple<byte[], byte[]> parseBinstring(String input) {
        byte[] bin = null;
        byte[] mask = null;

        // formats:
        // hex value: "01 02 03 04"
        // hex value with substitution: "01 0.03 04"
        // binary string: "hello world"
        // binary string with explicit charset: "hello world/utf-8"

        // special case: encoding name specified
        int pos = input.lastIndexOf('/');
        // The last slash separates the text from the charset name, so "a/b/utf-8" encodes "a/b".
        // The text part is encoded untrimmed with no mask, and an unknown charset makes the search
        // end.
        if(pos >= 0) {
            String charsetName = input.substring(pos + 1);
            String str = input.substring(0, pos);
            Charset charset;
            if(Strings.isBlank(charsetName)) {
                charset = Charset.defaultCharset();
            }
            else {
                charset = Charsets.findCharset(charsetName);
            }
            if(charset == null) {
                return null;
            }
            bin = str.getBytes(charset);
            return new Couple<>(bin, mask);
        }

        // Whitespace is removed and letters are uppercased before any hex parsing, for example "01
        // 0. 03" becomes "010.03".
        String str = input.trim().replaceAll("\\s", "").toUpperCase();

        // hex strings with substitution character are parsed here
        if(str.indexOf('.') >= 0 || str.indexOf('?') >= 0) {
            StringBuilder strbin = new StringBuilder();
            StringBuilder strmask = new StringBuilder();
            boolean good = true;
            for(char c: str.toCharArray()) {
                // Each hex digit gets a mask nibble of F, and each wildcard gives a 0 digit with a
                // 0 mask nibble. For example "0.3F" gives the bytes 00 3F with the mask 0F FF.
                if((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
                    strbin.append(c);
                    strmask.append('F');
                }
                else if(c == '.' || c == '?') {
                    strbin.append('0');
                    strmask.append('0');
                }
                else {
                    // Any other character leaves bin null, so the input is then treated as a text
                    // string.
                    good = false;
                    break;
                }
            }
            if(good) {
                bin = Formatter.hexStringToByteArray(strbin.toString());
                mask = Formatter.hexStringToByteArray(strmask.toString());
            }
        }
        else {
            // plain hex strings
            bin = Formatter.hexStringToByteArray(str);
            mask = null;
        }

        // default binary string
        if(bin == null) {
            try {
                bin = Strings.encodeBinary(Formatter.unescapeString(input));
            }
            catch(ParseException e) {
                return null;
            }
        }

        return new Couple<>(bin, mask);
    }
}
