/*
 * Lays out a filter field above a table or tree in a one-column grid. The field fills the width
 * and the main element takes all the remaining space. Subclasses supply the element and its
 * columns through two factory methods, which the constructor calls in that order.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.rcpclient.extensions.UIUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

/**
 * A table or tree (the main element) under a filter field.
 *
 * @param <T> the main element's type
 * @param <C> its columns' type
 * @param <I> its items' type
 */
public abstract class AbstractFilteredView<T extends Composite, C extends Item, I extends Item> extends Composite {
    private FilterText filterText;
    private T element;

    /**
     * @param style style of the main element
     * @param headers the column titles, or null for an element without columns
     */
    public AbstractFilteredView(Composite parent, int style, String[] headers) {
        super(parent, SWT.NONE);
        UIUtil.setStandardLayout(this, 1, 0, 0);
        filterText = new FilterText(this);
        filterText.setLayoutData(UIUtil.createGridDataFillHorizontally());
        // This call runs inside the superclass constructor, before any subclass field
        // initializers, so buildElement implementations cannot rely on their own fields.
        element = buildElement(style);
        element.setLayoutData(UIUtil.createGridDataFill(true, true));
        if(headers != null) {
            for(String header : headers) {
                // Columns are built in header order, and only after the element exists, so
                // buildColumn can reach it through getMainElement.
                buildColumn(header);
            }
        }
    }

    protected abstract T buildElement(int style);

    protected abstract C buildColumn(String header);

    public T getMainElement() {
        return element;
    }

    /**
     * @return the element shadowing the main one, null since this view has none
     */
    public T getShadowElement() {
        return null;
    }

    public FilterText getFilterText() {
        return filterText;
    }

    public void setFilterVisibility(boolean visible) {
        ((GridData)filterText.getLayoutData()).exclude = !visible;
        filterText.setVisible(visible);
        layout();
    }
}
