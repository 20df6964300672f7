/*
 * Turns raw content bytes into a page for a browser view. The MIME type is taken from the bytes,
 * not from the name. HTML and SVG are kept as UTF-8 text, another image type is embedded in a
 * generated HTML page, and anything else is rejected with an IOException. For WebP, the header
 * gives the pixel size used as the width and height hints.
 */
package com.callerio.jeb.rcpclient.extensions.webbrowser;

import com.callerio.jeb.util.encoding.MimeType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A page made from a content's bytes: HTML and SVG are rendered as they are, another image is
 * shown in a page of its own. A WebP image gets its size as width and height hints.
 */
public class WebBrowserSource implements IWebBrowserSource {
    private static final String DEFAULT_BACKGROUND = "#FFFFFF";

    private String name;
    private String text;
    private boolean image;
    private int widthHint = -1;
    private int heightHint = -1;
    private String background;

    public WebBrowserSource(String name, byte[] data) throws IOException {
        this(name, data, DEFAULT_BACKGROUND);
    }

    /**
     * @param background the page's background color, as "#RRGGBB"
     * @throws IOException if there is no data, or none that a browser shows
     */
    public WebBrowserSource(String name, byte[] data, String background) throws IOException {
        if(data == null) {
            throw new IOException("No content: " + name);
        }
        this.name = name;
        this.background = background;
        String mimeType = MimeType.determineFromContent(data);
        if("text/html".equals(mimeType)) {
            text = new String(data, StandardCharsets.UTF_8);
        }
        else if("image/svg+xml".equals(mimeType)) {
            text = new String(data, StandardCharsets.UTF_8);
            image = true;
        }
        else if(mimeType != null && mimeType.startsWith("image/")) {
            // readWebpSize runs before the page is built, so a WebP header it cannot read makes
            // the constructor throw.
            if(mimeType.equals("image/webp")) {
                readWebpSize(data);
            }
            // A base64 data URI carries the image inside the page itself. The 100% limits keep it
            // within the view, on the chosen background.
            text = "<html><body style=\"margin:0;background-color:" + background + "\"><img src=\"data:" + mimeType
                    + ";base64," + Base64.getEncoder().encodeToString(data)
                    + "\" style=\"max-width:100%;max-height:100%\"></body></html>";
            image = true;
        }
        else {
            throw new IOException("Not a content for a browser: " + name);
        }
    }

    /**
     * Reads the canvas size from the header of a WebP image: extended (VP8X), lossy (VP8) or
     * lossless (VP8L) format.
     */
    private void readWebpSize(byte[] d) throws IOException {
        // Indexes up to 29 are read, so shorter data gets an empty tag and fails as unknown. The
        // four ASCII bytes at offset 12 name the first chunk.
        String chunk = d.length >= 30 ? new String(d, 12, 4, StandardCharsets.US_ASCII) : "";
        if(chunk.equals("VP8X")) {
            // Each value is a 24-bit little-endian field holding the size minus one: bytes 0x7F
            // 0x02 0x00 give 0x027F = 639, so the width is 640.
            widthHint = 1 + (d[24] & 0xFF | (d[25] & 0xFF) << 8 | (d[26] & 0xFF) << 16);
            heightHint = 1 + (d[27] & 0xFF | (d[28] & 0xFF) << 8 | (d[29] & 0xFF) << 16);
        }
        else if(chunk.equals("VP8 ")) {
            // Each value is a 16-bit little-endian field; only its low 14 bits are kept, with no
            // minus-one.
            widthHint = (d[26] & 0xFF | (d[27] & 0xFF) << 8) & 0x3FFF;
            heightHint = (d[28] & 0xFF | (d[29] & 0xFF) << 8) & 0x3FFF;
        }
        else if(chunk.equals("VP8L")) {
            // Reads one 32-bit little-endian word. Bits 0 to 13 hold the width minus one and bits
            // 14 to 27 the height minus one; each mask keeps 14 bits.
            int bits = d[21] & 0xFF | (d[22] & 0xFF) << 8 | (d[23] & 0xFF) << 16 | (d[24] & 0xFF) << 24;
            widthHint = 1 + (bits & 0x3FFF);
            heightHint = 1 + (bits >> 14 & 0x3FFF);
        }
        else {
            throw new IOException("Unknown WebP format: " + name);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return false: this source is a text
     */
    @Override
    public boolean isUrl() {
        return false;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public boolean isImage() {
        return image;
    }

    @Override
    public int getWidthHint() {
        return widthHint;
    }

    @Override
    public int getHeightHint() {
        return heightHint;
    }

    @Override
    public String getBackground() {
        return background;
    }
}
