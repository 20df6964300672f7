/*
 * Caches, per unit, the plain text of its formatter's text-document presentations, so repeated
 * searches need not regenerate documents. generate fills a unit's list with one TextBuffer for
 * each text presentation whose ID is not yet present. get returns that list, or an empty list for
 * units never generated, and clear and remove drop entries so that the next generate rebuilds
 * them.
 */
package com.callerio.jeb.rcpclient.omnibox;

import com.callerio.jeb.core.output.IGenericDocument;
import com.callerio.jeb.core.output.IUnitDocumentPresentation;
import com.callerio.jeb.core.output.IUnitFormatter;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.TextDocumentUtil;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.util.collect.WeakIdentityHashMap;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class UnitContentsCache {
    private static final ILogger logger = GlobalLog.getLogger(UnitContentsCache.class);

    /**
     * Text copy of one presentation with its ID, label and first anchor; generate matches presId
     * to skip work.
     */
    static class TextBuffer {
        long presId; // unique presentation ID
        String presLabel; // presentation label
        long firstAnchor;
        String text;
    }

    private WeakIdentityHashMap<IUnit, List<TextBuffer>> contentsCache = new WeakIdentityHashMap<>();

    public UnitContentsCache() {
        super();
    }

    /**
     * Returns the cached list itself, so later generate calls on the same unit change what callers
     * hold.
     */
    public List<TextBuffer> get(IUnit unit) {
        List<TextBuffer> buflist = contentsCache.get(unit);
        if(buflist == null) {
            return Collections.emptyList();
        }
        return buflist;
    }

    public void clear() {
        contentsCache.clear();
    }

    public void remove(IUnit unit) {
        contentsCache.remove(unit);
    }

    public void generate(IUnit unit) {
        generate(unit, false);
    }

    public void generate(IUnit unit, boolean forceRefresh) {
        // For example, if presentations 1 and 2 exist and 1 is cached, only 2 is fetched;
        // forceRefresh empties the list first, so both are rebuilt.
        List<TextBuffer> buflist = contentsCache.get(unit);
        if(buflist == null) {
            buflist = new ArrayList<>();
            contentsCache.put(unit, buflist);
        }
        else if(forceRefresh) {
            buflist.clear(); // and regenerate
        }

        IUnitFormatter formatter = unit.getFormatter();

        for(IUnitDocumentPresentation pres: formatter.getPresentations()) {
            long presId = pres.getId();

            // look for that ID in the cache
            boolean cached = false;
            for(TextBuffer buf: buflist) {
                if(buf.presId == presId) {
                    cached = true;
                    break;
                }
            }
            if(cached) {
                continue;
            }

            // cache miss: generate and convert the document contents into text buffers
            IGenericDocument _doc = pres.getDocument();
            try {
                // Non-text documents add no buffer, so they are fetched and disposed again on
                // every generate call.
                if(_doc instanceof ITextDocument) {
                    ITextDocument doc = (ITextDocument)_doc;
                    String text = TextDocumentUtil.getText(doc);

                    TextBuffer buf = new TextBuffer();
                    buf.presId = presId;
                    buf.presLabel = pres.getLabel();
                    buf.firstAnchor = doc.getFirstAnchor();
                    buf.text = text;
                    buflist.add(buf);
                }
            }
            finally {
                // The text is already copied, so the document is disposed whether or not the
                // conversion succeeded.
                _doc.dispose();
            }
        }
    }
}
