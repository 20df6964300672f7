/*
 * Lays out, top to bottom, an optional row of toolbar controls and the graph that a subclass makes
 * in createGraph, which takes the remaining space. The toolbar methods add a help button, a mode
 * box kept in step with the graph's SWT.Modify events, and check boxes that the caller wires
 * itself. They need a placeholder built with withToolbar true, since toolbar stays null otherwise.
 */
package com.callerio.jeb.rcpclient.extensions.graph;

import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.graph.fast.XYGraph;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Holds a graph, made by {@link #createGraph}, below a toolbar of controls for it.
 */
public abstract class GraphPlaceholder<T extends XYGraph> extends Composite {
    private Composite toolbar;
    private T graph;

    /**
     * @param withToolbar true to have a toolbar above the graph
     * @param focusGraph true to give the graph the keyboard focus each time its shell is activated
     */
    public GraphPlaceholder(Composite parent, int style, boolean withToolbar, boolean focusGraph) {
        super(parent, style);
        setLayout(new GridLayout(1, false));
        if(withToolbar) {
            toolbar = new Composite(this, SWT.NONE);
            toolbar.setLayout(new RowLayout());
        }
        // createGraph runs inside this constructor, before any field of a subclass has been
        // assigned.
        graph = createGraph(this, null);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // These hints set the preferred size when the shell is packed; the graph still grows and
        // shrinks with the window.
        data.widthHint = 800;
        data.heightHint = 600;
        graph.setLayoutData(data);
        if(focusGraph) {
            // The listener stays on the shell, so it checks whether the graph has already been
            // disposed.
            getShell().addListener(SWT.Activate, e -> {
                if(!graph.isDisposed()) {
                    graph.setFocus();
                }
            });
        }
    }

    /**
     * @param previousGraph the graph made before in the placeholder: null, since it makes one
     */
    protected abstract T createGraph(GraphPlaceholder<T> gp, T previousGraph);

    public T getGraph() {
        return graph;
    }

    /** Adds a button showing the message. */
    public void addHelpButtonToToolbar(String helpMessage) {
        Button b = new Button(toolbar, SWT.PUSH);
        b.setText("?");
        b.setToolTipText("Help");
        b.addListener(SWT.Selection, e -> UI.info(getShell(), "Help", helpMessage));
    }

    /** Adds a box choosing the graph's mode, which follows the mode however it changes. */
    public void addModesBoxToToolbar() {
        Combo box = new Combo(toolbar, SWT.READ_ONLY);
        List<GraphMode> modes = graph.getSupportedModes();
        for(GraphMode m: modes) {
            box.add(m.getName());
        }
        // Selects the entry whose mode id matches the graph's current mode; if none matches, the
        // box keeps its previous selection.
        Runnable show = () -> {
            for(int i = 0; i < modes.size(); i++) {
                if(modes.get(i).getId() == graph.getModeId()) {
                    box.select(i);
                }
            }
        };
        show.run();
        // setMode sends SWT.Modify, so mode changes from keys or cycleMode also update the box.
        graph.addListener(SWT.Modify, e -> show.run());
        // Entries were added in getSupportedModes order, so the box index maps back to the same
        // mode.
        box.addListener(SWT.Selection, e -> graph.setMode(modes.get(box.getSelectionIndex()).getId()));
    }

    public Button addCheckbox(String text, boolean selected) {
        Button b = new Button(toolbar, SWT.CHECK);
        b.setText(text);
        b.setSelection(selected);
        return b;
    }
}
