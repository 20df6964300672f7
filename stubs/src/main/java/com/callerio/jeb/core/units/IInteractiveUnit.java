// Stand-in for the analysis engine: a unit whose items can be commented on and acted upon.
package com.callerio.jeb.core.units;

import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.IActionData;
import com.callerio.jeb.core.units.impl.AbstractCommentManager;

import java.util.Map;

public interface IInteractiveUnit extends IAddressableUnit {
    /** The address of an item shown in the unit's documents, or null. */
    String getAddressOfItem(long itemId);

    AbstractCommentManager<?, ?> getCommentManager();

    String getInlineComment(String address);

    /** Address to inline comment. */
    Map<String, String> getInlineComments();

    /** Address to all the comment text there, the header comment first. */
    Map<String, String> getFullComments();

    /**
     * Compute what an action needs (see {@link com.callerio.jeb.core.actions.Actions}) into its
     * data object.
     * 
     * @return false if the action does not apply to the context's item or address
     */
    boolean prepareExecution(ActionContext context, IActionData data);
}
