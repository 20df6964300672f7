// Stand-in for the client API: a fragment of a unit's view that shows a text document.
package com.callerio.jeb.client.api;

public interface IUnitTextFragment extends IUnitFragment {
}
