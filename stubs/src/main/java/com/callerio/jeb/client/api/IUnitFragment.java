// Stand-in for the client API: a fragment of a unit's view.
package com.callerio.jeb.client.api;

import com.callerio.jeb.core.output.IItem;

public interface IUnitFragment {
    /** The item at the fragment's position, null if there is none. */
    IItem getActiveItem();

    /** The address at the fragment's position, null if there is none. */
    String getActiveAddress();
}
