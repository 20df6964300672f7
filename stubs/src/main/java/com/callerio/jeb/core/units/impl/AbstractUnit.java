// Stand-in for the analysis engine: what all units share: name, parent, children, processing
// state, notifications and events.
package com.callerio.jeb.core.units.impl;

import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.Perflog;
import com.callerio.jeb.core.events.J;
import com.callerio.jeb.core.events.JebEvent;
import com.callerio.jeb.core.output.IUnitFormatter;
import com.callerio.jeb.core.output.impl.UnitFormatter;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.IUnitNotification;
import com.callerio.jeb.core.units.IUnitNotificationManager;
import com.callerio.jeb.core.units.NotificationType;
import com.callerio.jeb.util.events.EventSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractUnit extends EventSource implements IUnit {
    private final String name;
    private final IUnitCreator parent;
    private final List<IUnit> children = new CopyOnWriteArrayList<>();
    private final NotificationManager notificationManager = new NotificationManager();
    private volatile boolean processed;
    private volatile boolean disposed;

    /**
     * @param parentSource where the unit's events go next: the parent unit or the project
     */
    protected AbstractUnit(String name, IUnitCreator parent, EventSource parentSource) {
        super(parentSource);
        this.name = name;
        this.parent = parent;
    }

    /**
     * Analyze the unit's input.
     * 
     * @return true if the unit could be processed
     */
    protected abstract boolean processInternal();

    /** Add the unit's presentations to a new formatter. */
    protected abstract void addPresentations(UnitFormatter formatter);

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRealName() {
        return name;
    }

    /** Nothing in the client writes notes, so no unit has any. */
    @Override
    public String getNotes() {
        return "";
    }

    @Override
    public IUnitCreator getParent() {
        return parent;
    }

    @Override
    public List<? extends IUnit> getChildren() {
        return children;
    }

    /** Add a child unit and fire {@code J.UnitCreated}. */
    public void addChild(IUnit child) {
        children.add(child);
        notifyListeners(new JebEvent(J.UnitCreated, child));
    }

    /** Remove a child unit, which the caller disposes. */
    protected void removeChild(IUnit child) {
        children.remove(child);
    }

    @Override
    public boolean isProcessed() {
        return processed;
    }

    @Override
    public synchronized boolean process() {
        if(!processed && !disposed) {
            processed = processInternal();
            // each unit processed is counted under its format
            Perflog.count("unit.process", getFormatType());
            if(processed) {
                notifyListeners(new JebEvent(J.UnitProcessed, this));
            }
        }
        return processed;
    }

    @Override
    public IUnitFormatter getFormatter() {
        UnitFormatter formatter = new UnitFormatter();
        addPresentations(formatter);
        return formatter;
    }

    @Override
    public IUnitNotificationManager getNotificationManager() {
        return notificationManager;
    }

    /** Record a notification about this unit. */
    protected void notify(NotificationType type, String description, String address) {
        notificationManager.addNotification(new IUnitNotification() {
            @Override
            public NotificationType getType() {
                return type;
            }

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public String getAddress() {
                return address;
            }

            @Override
            public String toString() {
                return type + ": " + description;
            }
        });
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        if(disposed) {
            return;
        }
        for(IUnit child : children) {
            child.dispose();
        }
        disposed = true;
        notifyListeners(new JebEvent(J.UnitDisposed, this));
    }

    @Override
    public String toString() {
        return name;
    }

    static class NotificationManager implements IUnitNotificationManager {
        private final List<IUnitNotification> notifications = new CopyOnWriteArrayList<>();

        @Override
        public List<IUnitNotification> getNotifications() {
            return new ArrayList<>(notifications);
        }

        @Override
        public void addNotification(IUnitNotification notification) {
            notifications.add(notification);
        }
    }
}
