// Stand-in for the analysis engine: what an action computes, filled by
// IInteractiveUnit.prepareExecution.
package com.callerio.jeb.core.actions;

public interface IActionData {
}
