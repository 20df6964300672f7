/*
 * Two static helpers read an input's bytes as text: one picks a starting encoding from the first
 * two bytes, the other decodes the whole input into a static document. Each opens its own stream
 * and closes it when done.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.impl.StaticTextDocument;

import java.io.IOException;
import java.io.InputStream;

/**
 * The text of an input, read with an encoding that can be switched: the encoding to start with,
 * and the document of the text in an encoding.
 */
public class SwitchableTextFragment {
    /**
     * @return UTF-16 for an input starting with its byte order mark, else UTF-8
     */
    public static String determineInitialEncoding(IInput input) {
        try(InputStream in = input.getStream()) {
            byte[] h = in.readNBytes(2);
            // Both byte orders count: FE FF or FF FE gives UTF-16, while a one-byte or empty input
            // never matches.
            if(h.length == 2 && (h[0] == (byte)0xFE && h[1] == (byte)0xFF || h[0] == (byte)0xFF && h[1] == (byte)0xFE)) {
                return "UTF-16";
            }
        }
        catch(IOException e) {
            // unreadable: the default
        }
        return "UTF-8";
    }

    /**
     * @return a document of the input's text in the encoding; an input that cannot be read, or an
     *         unknown encoding, gives an empty document
     */
    public static ITextDocument buildDocument(IInput input, String encoding) {
        String text;
        try(InputStream in = input.getStream()) {
            // An unknown encoding name throws UnsupportedEncodingException, which is an
            // IOException, so it lands in the same catch and gives an empty document.
            text = new String(in.readAllBytes(), encoding);
        }
        catch(IOException e) {
            text = "";
        }
        return new StaticTextDocument(null, text);
    }
}
