// Stand-in for the analysis engine: an input given to a project, the creator of a top-level unit.
package com.callerio.jeb.core;

import com.callerio.jeb.core.input.IInput;

public interface IArtifact extends IUnitCreator {
    IInput getInput();
}
