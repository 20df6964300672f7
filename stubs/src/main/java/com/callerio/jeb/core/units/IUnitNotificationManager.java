// Stand-in for the analysis engine: a unit's notifications.
package com.callerio.jeb.core.units;

import java.util.List;

public interface IUnitNotificationManager {
    List<IUnitNotification> getNotifications();

    void addNotification(IUnitNotification notification);
}
