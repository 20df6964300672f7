// Stand-in for the engine's library: MIME type detection from content.
package com.callerio.jeb.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class MimeType {
    private static final int HEADER_SIZE = 512;

    /**
     * Determine a MIME type from the first bytes of a content: the images, HTML, and the text types
     * the client tells apart; other binary data is "application/octet-stream".
     * 
     * @param input the content: a byte array, an InputStream (read but not closed), or an input
     *            object with a public getStream() method giving an InputStream (such as the
     *            engine's inputs)
     * @return the type, "application/octet-stream" for unknown binary data, or null if the
     *         content is empty or cannot be read
     */
    public static String determineFromContent(Object input) {
        byte[] h;
        try {
            h = readHeader(input);
        }
        catch(IOException | ReflectiveOperationException | ClassCastException e) {
            return null;
        }
        if(h == null || h.length == 0) {
            return null;
        }
        if(startsWith(h, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) {
            return "image/png";
        }
        if(startsWith(h, 0, 0xFF, 0xD8, 0xFF)) {
            return "image/jpeg";
        }
        if(startsWith(h, 0, 'G', 'I', 'F', '8')) {
            return "image/gif";
        }
        if(startsWith(h, 0, 'B', 'M') && h.length >= 14) {
            return "image/bmp";
        }
        if(startsWith(h, 0, 'R', 'I', 'F', 'F') && startsWith(h, 8, 'W', 'E', 'B', 'P')) {
            return "image/webp";
        }
        if(startsWith(h, 0, 0, 0, 1, 0)) {
            return "image/x-icon";
        }
        String text = asText(h);
        if(text == null) {
            return "application/octet-stream";
        }
        String t = text.stripLeading().toLowerCase();
        if(t.startsWith("<?xml")) {
            return t.contains("<svg") ? "image/svg+xml" : "application/xml";
        }
        if(t.startsWith("<svg")) {
            return "image/svg+xml";
        }
        if(t.startsWith("<!doctype html") || t.startsWith("<html")) {
            return "text/html";
        }
        if(t.startsWith("{") || t.startsWith("[")) {
            return "application/json";
        }
        return "text/plain";
    }

    private static byte[] readHeader(Object input) throws IOException, ReflectiveOperationException {
        if(input instanceof byte[]) {
            return (byte[])input;
        }
        if(input instanceof InputStream) {
            return ((InputStream)input).readNBytes(HEADER_SIZE);
        }
        if(input == null) {
            return null;
        }
        Method m = input.getClass().getMethod("getStream");
        m.setAccessible(true);
        try(InputStream in = (InputStream)m.invoke(input)) {
            return in == null ? null : in.readNBytes(HEADER_SIZE);
        }
    }

    private static boolean startsWith(byte[] h, int offset, int... sig) {
        if(offset + sig.length > h.length) {
            return false;
        }
        for(int i = 0; i < sig.length; i++) {
            if((h[offset + i] & 0xFF) != sig[i]) {
                return false;
            }
        }
        return true;
    }

    /** The bytes as UTF-8 text, or null if they hold control characters other than blanks. */
    private static String asText(byte[] h) {
        for(byte b : h) {
            int c = b & 0xFF;
            if(c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f') {
                return null;
            }
        }
        return new String(h, StandardCharsets.UTF_8);
    }
}
