/*
 * Implements the parts of IContentAssistProcessor that a completion-only processor does not use by
 * returning null, leaving computeCompletionProposals to subclasses. To JFace content assist, these
 * nulls mean no context information, no automatic activation on typed characters and no error
 * message.
 */
package com.callerio.jeb.rcpclient.extensions.controls.autocomplete2;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;

/**
 * A content assist processor that gives completion proposals only: no context information, no
 * activation characters of its own, no error message.
 */
public abstract class AbstractCAProcessor implements IContentAssistProcessor {
    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        return null;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        return null;
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }
}
