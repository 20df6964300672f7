/*
 * Describes what a browser view loads: a URL to navigate to, or markup to render, chosen by isUrl.
 * Each source also carries size hints, an image flag and a background color.
 */
package com.callerio.jeb.rcpclient.extensions.webbrowser;

/**
 * What a browser view shows: a page given as text, or a URL.
 */
public interface IWebBrowserSource {
    String getName();

    /**
     * @return true if the source is a URL to navigate to, false if it is a text to render
     */
    boolean isUrl();

    String getUrl();

    /**
     * @return the page's text: HTML or SVG markup
     */
    String getText();

    /**
     * @return true if the page shows an image, which the view sizes itself
     */
    boolean isImage();

    /**
     * @return the width that the content needs, -1 if not known
     */
    int getWidthHint();

    /**
     * @return the height that the content needs, -1 if not known
     */
    int getHeightHint();

    /**
     * @return the page's background color, as "#RRGGBB"
     */
    String getBackground();
}
