// Stand-in for the analysis engine: a notice on a unit, such as a part of its input that could not
// be read.
package com.callerio.jeb.core.units;

public interface IUnitNotification {
    NotificationType getType();

    String getDescription();

    /** The unit address it concerns, or null. */
    String getAddress();
}
