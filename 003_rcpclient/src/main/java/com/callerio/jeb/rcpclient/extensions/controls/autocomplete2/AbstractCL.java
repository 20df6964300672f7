/*
 * Gives empty bodies to every method of ICompletionListener and ICompletionListenerExtension2, so
 * a subclass overrides only the events it handles. The session and selection events come from the
 * first interface and applied comes from the second.
 */
package com.callerio.jeb.rcpclient.extensions.controls.autocomplete2;

import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionListenerExtension2;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * A completion listener that does nothing: subclasses override the events they need, such as
 * {@link #applied(ICompletionProposal)}, called once a proposal is inserted.
 */
public abstract class AbstractCL implements ICompletionListener, ICompletionListenerExtension2 {
    @Override
    public void assistSessionStarted(ContentAssistEvent event) {
    }

    @Override
    public void assistSessionEnded(ContentAssistEvent event) {
    }

    @Override
    public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
    }

    @Override
    public void applied(ICompletionProposal proposal) {
    }
}
