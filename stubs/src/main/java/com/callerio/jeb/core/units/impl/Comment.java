// Stand-in for the analysis engine: the comments at an address: an inline one, a header one
// (shown above) and meta-comments.
package com.callerio.jeb.core.units.impl;

import java.util.ArrayList;
import java.util.List;

public class Comment {
    private String inline;
    private String pre;
    private final List<MetaComment> metaComments = new ArrayList<>();

    public Comment(String inline, String pre) {
        this.inline = inline;
        this.pre = pre;
    }

    public String getInline() {
        return inline;
    }

    public String getPre() {
        return pre;
    }

    public List<MetaComment> getMetaComments() {
        return metaComments;
    }

    /** Whether it holds no comment at all. */
    public boolean isEmpty() {
        return inline == null && pre == null && metaComments.isEmpty();
    }
}
