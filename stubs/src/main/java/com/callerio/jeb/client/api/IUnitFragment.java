// Stand-in for the client API: a fragment of a unit's view.
package com.callerio.jeb.client.api;

public interface IUnitFragment {
}
