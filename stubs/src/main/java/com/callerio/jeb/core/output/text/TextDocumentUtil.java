// Stand-in for the analysis engine: helpers over text documents.
package com.callerio.jeb.core.output.text;

public class TextDocumentUtil {
    /** The whole text of a document, each line ended by '\n'. */
    public static String getText(ITextDocument doc) {
        StringBuilder sb = new StringBuilder();
        long first = doc.getFirstAnchor();
        ITextDocumentPart part = doc.getDocumentPart(first, (int)Math.min(Integer.MAX_VALUE, doc.getAnchorCount()));
        for(ILine line : part.getLines()) {
            sb.append(line.getText()).append('\n');
        }
        return sb.toString();
    }
}
