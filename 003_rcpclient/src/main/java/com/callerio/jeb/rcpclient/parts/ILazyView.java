/*
 * Marks a fragment whose building UnitPartManager defers until its tab is first selected;
 * lazyInitialization runs once per fragment.
 */
package com.callerio.jeb.rcpclient.parts;

/**
 * A view that builds its contents only when it is first shown.
 */
public interface ILazyView {
    void lazyInitialization();
}
