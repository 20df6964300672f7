// Stand-in for the analysis engine: a list of presentations.
package com.callerio.jeb.core.output.impl;

import com.callerio.jeb.core.output.IGenericDocument;
import com.callerio.jeb.core.output.IUnitDocumentPresentation;
import com.callerio.jeb.core.output.IUnitFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class UnitFormatter implements IUnitFormatter {
    private final List<IUnitDocumentPresentation> presentations = new ArrayList<>();

    /** Add a presentation; its id is its index. The first one added is the default. */
    public void add(String label, Supplier<? extends IGenericDocument> documentMaker) {
        add(label, documentMaker, presentations.isEmpty());
    }

    public void add(String label, Supplier<? extends IGenericDocument> documentMaker, boolean isDefault) {
        long id = presentations.size();
        presentations.add(new IUnitDocumentPresentation() {
            @Override
            public long getId() {
                return id;
            }

            @Override
            public String getLabel() {
                return label;
            }

            @Override
            public boolean isDefaultRepresentation() {
                return isDefault;
            }

            @Override
            public IGenericDocument getDocument() {
                return documentMaker.get();
            }
        });
    }

    @Override
    public int getPresentationCount() {
        return presentations.size();
    }

    @Override
    public List<IUnitDocumentPresentation> getPresentations() {
        return new ArrayList<>(presentations);
    }
}
