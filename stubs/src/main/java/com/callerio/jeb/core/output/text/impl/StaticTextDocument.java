// Stand-in for the analysis engine: a text document built line by line, each line with its
// address and items.
package com.callerio.jeb.core.output.text.impl;

import com.callerio.jeb.core.output.text.ITextItem;
import com.callerio.jeb.core.units.IUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaticTextDocument extends AbstractTextDocument {
    private final List<String> texts = new ArrayList<>();
    private final List<String> addresses = new ArrayList<>();
    private final List<List<? extends ITextItem>> items = new ArrayList<>();
    private final Map<String, Integer> firstLines = new HashMap<>();

    public StaticTextDocument(IUnit unit) {
        super(unit);
    }

    /** A document of the given text's lines, which have no address. */
    public StaticTextDocument(IUnit unit, CharSequence text) {
        super(unit);
        for(String line : text.toString().split("\r?\n", -1)) {
            addLine(line, null, null);
        }
        // a final line break ends the last line instead of starting an empty one
        if(texts.size() > 1 && texts.get(texts.size() - 1).isEmpty()) {
            texts.remove(texts.size() - 1);
            addresses.remove(addresses.size() - 1);
            items.remove(items.size() - 1);
        }
    }

    public void addLine(String text, String address, List<? extends ITextItem> lineItems) {
        if(address != null) {
            firstLines.putIfAbsent(address, texts.size());
        }
        texts.add(text);
        addresses.add(address);
        items.add(lineItems == null ? Collections.emptyList() : lineItems);
    }

    @Override
    protected int getLineCount() {
        return texts.size();
    }

    @Override
    protected String getLineText(int index) {
        return texts.get(index);
    }

    @Override
    protected List<? extends ITextItem> getLineItems(int index) {
        return items.get(index);
    }

    @Override
    protected String getLineAddress(int index) {
        return addresses.get(index);
    }

    @Override
    protected int findLine(String address) {
        Integer index = firstLines.get(address);
        return index == null ? -1 : index;
    }
}
