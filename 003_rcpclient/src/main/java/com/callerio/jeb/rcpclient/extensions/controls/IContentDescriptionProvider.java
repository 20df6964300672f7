package com.callerio.jeb.rcpclient.extensions.controls;

/**
 * Describes a proposal of a content-assisted text.
 */
public interface IContentDescriptionProvider {
    /**
     * @return the description of the proposed content, or null for none
     */
    String generate(String content);
}
