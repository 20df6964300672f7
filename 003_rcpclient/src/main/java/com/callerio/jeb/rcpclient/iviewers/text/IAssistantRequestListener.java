package com.callerio.jeb.rcpclient.iviewers.text;

/**
 * A single-method callback invoked when the text viewer's assistant is requested.
 */
public interface IAssistantRequestListener {
    /**
     * Called when the assistant is requested.
     */
    public void onAssistantRequested();
}
