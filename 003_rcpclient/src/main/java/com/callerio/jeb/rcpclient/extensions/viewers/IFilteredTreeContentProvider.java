package com.callerio.jeb.rcpclient.extensions.viewers;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Nodes of a {@link FilteredTreeViewer}.
 */
public interface IFilteredTreeContentProvider extends ITreeContentProvider {
}
