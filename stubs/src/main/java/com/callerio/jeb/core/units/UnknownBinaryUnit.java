// Stand-in for the analysis engine: the unit of an input that no parser recognizes: its bytes,
// shown as a hex dump, and as text when the content is text.
package com.callerio.jeb.core.units;

import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.output.impl.UnitFormatter;
import com.callerio.jeb.core.output.text.impl.HexDumpDocument;
import com.callerio.jeb.core.output.text.impl.StaticTextDocument;
import com.callerio.jeb.core.units.impl.AbstractUnit;
import com.callerio.jeb.util.encoding.MimeType;
import com.callerio.jeb.util.events.EventSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class UnknownBinaryUnit extends AbstractUnit implements IBinaryUnit {
    private final IInput input;
    private String mimeType;

    public UnknownBinaryUnit(String name, IInput input, IUnitCreator parent, EventSource parentSource) {
        super(name, parent, parentSource);
        this.input = input;
    }

    @Override
    protected boolean processInternal() {
        getMimeType();
        return true;
    }

    @Override
    public IInput getInput() {
        return input;
    }

    @Override
    public synchronized String getMimeType() {
        if(mimeType == null) {
            String type = MimeType.determineFromContent(input);
            mimeType = type == null ? "application/octet-stream" : type;
        }
        return mimeType;
    }

    /** Whether the content is text that a text document can show. */
    public boolean isText() {
        String type = getMimeType();
        return type.startsWith("text/") || type.equals("application/json") || type.equals("application/xml")
                || type.equals("image/svg+xml");
    }

    /**
     * The unit that replaces this one once a parser recognizes its input; no parser does in this
     * stand-in, so it is null.
     */
    public IUnit getKnownUnit() {
        return null;
    }

    @Override
    public String getFormatType() {
        return "unknown";
    }

    @Override
    public String getDescription() {
        return String.format("Binary data: %d bytes, MIME type %s", input.getCurrentSize(), getMimeType());
    }

    private byte[] readAll() {
        try(InputStream in = input.getStream()) {
            return in.readAllBytes();
        }
        catch(IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void addPresentations(UnitFormatter formatter) {
        if(isText()) {
            formatter.add("Text", () -> new StaticTextDocument(this, new String(readAll(), StandardCharsets.UTF_8)));
        }
        // an image's own representation is its picture, which the client draws: its hex dump is
        // no default one
        boolean image = getMimeType().startsWith("image/") && !isText();
        formatter.add("Hex Dump", () -> new HexDumpDocument(this, readAll()), !isText() && !image);
    }
}
