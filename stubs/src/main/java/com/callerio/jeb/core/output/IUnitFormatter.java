// Stand-in for the analysis engine: a unit's presentations.
package com.callerio.jeb.core.output;

import java.util.List;

public interface IUnitFormatter {
    int getPresentationCount();

    List<IUnitDocumentPresentation> getPresentations();
}
