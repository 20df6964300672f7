// Stand-in for the analysis engine: what interactive units share: comments by address.
package com.callerio.jeb.core.units.impl;

import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.util.events.EventSource;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractInteractiveUnit extends AbstractUnit implements IInteractiveUnit {
    private final AbstractCommentManager<IInteractiveUnit, String> commentManager = new AbstractCommentManager<>(
            this) {
    };

    protected AbstractInteractiveUnit(String name, IUnitCreator parent, EventSource parentSource) {
        super(name, parent, parentSource);
    }

    @Override
    public AbstractCommentManager<IInteractiveUnit, String> getCommentManager() {
        return commentManager;
    }

    @Override
    public String getInlineComment(String address) {
        Comment c = commentManager.getComment(address);
        return c == null ? null : c.getInline();
    }

    @Override
    public Map<String, String> getInlineComments() {
        Map<String, String> r = new LinkedHashMap<>();
        commentManager.getComments().forEach((address, c) -> {
            if(c.getInline() != null) {
                r.put(address, c.getInline());
            }
        });
        return r;
    }

    @Override
    public Map<String, String> getFullComments() {
        Map<String, String> r = new LinkedHashMap<>();
        commentManager.getComments().forEach((address, c) -> {
            StringBuilder sb = new StringBuilder();
            for(String s : new String[] {c.getPre(), c.getInline()}) {
                if(s != null) {
                    sb.append(sb.length() > 0 ? "\n" : "").append(s);
                }
            }
            if(sb.length() > 0) {
                r.put(address, sb.toString());
            }
        });
        return r;
    }
}
