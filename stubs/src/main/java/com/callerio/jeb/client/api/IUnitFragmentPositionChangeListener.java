// Stand-in for the client API: told when the caret or the active item of a unit fragment moves.
package com.callerio.jeb.client.api;

public interface IUnitFragmentPositionChangeListener {
    void onUpdate(UnitFragmentPosition e);
}
