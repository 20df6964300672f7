// Stand-in for the analysis engine: the kinds of unit notifications.
package com.callerio.jeb.core.units;

public enum NotificationType {
    INFO,
    WARNING,
    CORRUPTION
}
