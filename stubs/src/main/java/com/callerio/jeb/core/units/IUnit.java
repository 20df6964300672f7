// Stand-in for the analysis engine: a unit, what the engine made of an input or of a parent unit.
package com.callerio.jeb.core.units;

import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.output.IUnitFormatter;
import com.callerio.jeb.util.events.IEventSource;

import java.util.List;

/**
 * A unit's listeners receive its events ({@code J.UnitProcessed}, {@code J.UnitCreated} for a new
 * child, {@code J.UnitChange}, {@code J.UnitDisposed}), which then go to its parents, its project
 * and the engine's context.
 */
public interface IUnit extends IUnitCreator, IEventSource {
    @Override
    String getName();

    /** The name the unit was created with (units are not renamed in this stand-in). */
    String getRealName();

    /** A short text on what the unit holds. */
    String getDescription();

    /** The user's notes on the unit; empty when there are none. */
    String getNotes();

    /** A short name of the unit's kind: unknown, folder, zip, jbc (Java bytecode), jdec, java. */
    String getFormatType();

    /** The artifact for a top-level unit, else the parent unit. */
    IUnitCreator getParent();

    List<? extends IUnit> getChildren();

    boolean isProcessed();

    /**
     * Analyze the unit's input, once. Fires {@code J.UnitProcessed}.
     * 
     * @return true if the unit is processed
     */
    boolean process();

    /** The unit's presentations (documents); a new formatter on each call. */
    IUnitFormatter getFormatter();

    IUnitNotificationManager getNotificationManager();

    boolean isDisposed();

    /** Dispose the unit and its children, firing {@code J.UnitDisposed} for each. */
    void dispose();
}
