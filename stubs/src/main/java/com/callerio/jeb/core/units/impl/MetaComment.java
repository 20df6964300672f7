// Stand-in for the analysis engine: a note attached to an address, apart from the user's
// comments.
package com.callerio.jeb.core.units.impl;

public class MetaComment {
    private final String text;

    public MetaComment(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
