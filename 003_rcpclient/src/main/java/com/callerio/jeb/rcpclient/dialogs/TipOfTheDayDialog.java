/*
 * Shows numbered HTML tip pages from a local directory in an embedded browser, with backward,
 * forward, random and close buttons and a start-up preference checkbox. The constructor calls
 * collect to find the directory and the tip numbers. createContents then snaps idx to an existing
 * number and loads that page, and each button moves idx through sanitizeIndex or
 * generateRandomIndex before calling loadTip. A location listener records pending navigations so
 * isSuccessful can tell whether they finished. Callers should check hasTips before opening,
 * because sanitizeIndex reads the first or last element of the index set, which throws on an empty
 * TreeSet.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.client.Licensing;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.base.Couple;
import com.callerio.jeb.util.encoding.Conversion;
import com.callerio.jeb.util.io.IO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * JEB's Tip of the Day dialog. It is simply a browser allowing navigation
 * through a collection of local HTML pages. If the tips files cannot be found
 * at their expected location, no tips are available.
 */
public class TipOfTheDayDialog extends JebDialog {
    private RcpClientContext ctx;
    private Browser browser;
    private Button btnDoNotShow;
    /**
     * Null means the caller gave no preference, so createContents asks the widget manager instead.
     */
    private Boolean doNotShow;
    /**
     * Holds a tip number to show, not a list position; numbers start at 1, since collect drops
     * anything below 1.
     */
    private int idx = 1;
    private Random prng = new Random();

    // base location containing the tips files
    private String base;
    /**
     * The sorted set serves nearest-neighbour lookups in sanitizeIndex; the list copy gives
     * positional access for random picks.
     */
    private TreeSet<Integer> indicesSet = new TreeSet<>();
    private List<Integer> indicesList = new ArrayList<>();

    // list out pending loads for detecting completion
    private List<String> loadingPages = new ArrayList<>();

    public TipOfTheDayDialog(Shell parent, RcpClientContext context) {
        super(parent, "Tip of the Day", true, true, null);
        this.ctx = context;

        // check files immediately
        checkTips();
    }

    private void checkTips() {
        Couple<String, Set<Integer>> couple = collect(ctx);
        // With no tips directory the fields keep their empty defaults and base stays null, so
        // hasTips reports false.
        if(couple == null) {
            return;
        }
        this.base = couple.getFirst();
        this.indicesSet = new TreeSet<>(couple.getSecond());
        this.indicesList = new ArrayList<>(indicesSet);
    }

    /**
     * Collect the tips files: returns the base directory and the set of tip
     * indices found there, or null if no tips directory exists.
     */
    public static Couple<String, Set<Integer>> collect(RcpClientContext ctx) {
        String base;
        // Release builds look under the client's base directory; other builds use a directory from
        // an environment variable. Either way, null is returned when the root is unavailable.
        if(Licensing.isReleaseBuild()) {
            if(ctx == null) {
                return null;
            }
            base = ctx.getBaseDirectory() + File.separator + "doc" + File.separator + "manual" + File.separator;
        }
        else {
            base = System.getenv("JEB_DEVHOME");
            if(base == null) {
                return null;
            }
            base = base + "/jeb-manual/site/";
        }
        base += "tips_collection" + File.separator;

        if(!new File(base).isDirectory()) {
            return null;
        }

        Set<Integer> set = new TreeSet<>();
        for(File f : IO.listFiles(base)) {
            String name = f.getName();
            if(name.endsWith(".html")) {
                // The five characters of ".html" are stripped, so "12.html" gives 12; only results
                // of 1 or more are kept.
                int index = Conversion.stringToInt(name.substring(0, name.length() - 5));
                if(index >= 1) {
                    set.add(index);
                }
            }
        }

        return new Couple<>(base, set);
    }

    public boolean hasTips() {
        return !indicesSet.isEmpty();
    }

    public int getCountOfTips() {
        return indicesSet.size();
    }

    public void setTipIndex(int idx) {
        // Non-positive values become 1. An index that has no page is corrected later by
        // sanitizeIndex when the contents are built.
        if(idx <= 0) {
            idx = 1;
        }
        this.idx = idx;
    }
    
    public int getTipIndex() {
        return idx;
    }

    public void setDoNotShow(Boolean doNotShow) {
        this.doNotShow = doNotShow;
    }

    public Boolean getDoNotShow() {
        return doNotShow;
    }

    @Override
    public Void open() {
        super.open();
        return null;
    }

    @Override
    public final void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent);

        // Browser
        browser = new Browser(parent, SWT.NONE);
        browser.addLocationListener(new LocationListener() {
            @Override
            public void changing(LocationEvent event) {
                // changing adds the target and changed removes one matching entry, so the list
                // holds navigations that have started but not completed.
                loadingPages.add(event.location);
            }

            @Override
            public void changed(LocationEvent event) {
                loadingPages.remove(event.location);
            }
        });

        GridData data = new GridData(640, 480);
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.grabExcessVerticalSpace = true;
        data.verticalAlignment = SWT.FILL;
        browser.setLayoutData(data);

        idx = sanitizeIndex(idx, 1);
        loadTip();

        // Do not show at start-up
        btnDoNotShow = UIUtil.createCheckbox(parent, "Do not display tips at start-up", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doNotShow = btnDoNotShow.getSelection();
            }
        });
        // An explicit doNotShow wins; otherwise the box shows the inverse of the manager's
        // should-show setting for this widget. Without a manager or widget name the box is
        // disabled.
        if(this.getStandardWidgetManager() != null && this.getWidgetName() != null) {
            if(doNotShow != null) {
                btnDoNotShow.setSelection(doNotShow);
            }
            else {
                btnDoNotShow.setSelection(!this.getStandardWidgetManager().getShouldShowDialog(this.getWidgetName()));
            }
        }
        else {
            btnDoNotShow.setEnabled(false);
        }

        // Buttons
        Composite btns = new Composite(parent, SWT.NONE);
        btns.setLayout(new RowLayout(SWT.HORIZONTAL));

        UIUtil.createPushbox(btns, "<<<", e -> {
            idx = sanitizeIndex(idx - 1, -1);
            loadTip();
        });
        UIUtil.createPushbox(btns, ">>>", e -> {
            idx = sanitizeIndex(idx + 1, +1);
            loadTip();
        });
        // Random is offered only when there are at least ten tips.
        if(getCountOfTips() >= 10) {
            UIUtil.createPushbox(btns, "Random", e -> {
                idx = generateRandomIndex();
                loadTip();
            });
        }
        // Made the default button and given focus so that Enter closes the dialog.
        Button btnClose = UIUtil.createPushbox(btns, " Close ", e -> shell.close());
        this.getShell().setDefaultButton(btnClose);
        btnClose.setFocus();
    }

    /**
     * Returns index if it exists, else the nearest existing number in the direction of delta,
     * wrapping around at the ends. With tips {1, 2, 5}: 3 forward gives 5, 6 forward wraps to 1, 4
     * backward gives 2, and 0 backward wraps to 5.
     */
    int sanitizeIndex(int index, int delta) {
        if(indicesSet.contains(index)) {
            return index;
        }
        if(delta >= 0) {
            Integer next = indicesSet.higher(index);
            if(next != null) {
                return next;
            }
            return indicesSet.first();
        }
        Integer prev = indicesSet.lower(index);
        if(prev != null) {
            return prev;
        }
        return indicesSet.last();
    }

    public int generateRandomIndex() {
        if(indicesList.isEmpty()) {
            // this should not happen
            throw new RuntimeException();
        }
        int count = getCountOfTips();
        // A single tip is returned directly because the loop below, which redraws until the pick
        // differs from the current idx, would never end with only one choice.
        if(count == 1) {
            return indicesList.get(0);
        }
        int nextIndex;
        do {
            nextIndex = indicesList.get(prng.nextInt(count));
        }while(nextIndex == idx);
        return nextIndex;
    }

    boolean loadTip() {
        // Returns false and leaves the browser unchanged when the page file does not exist;
        // otherwise navigates to its file URI.
        File f = new File(base, idx + ".html");
        if(!f.isFile()) {
            return false;
        }
        String url = f.toURI().toString();
        browser.setUrl(url);
        return true;
    }

    /**
     * Returns {@code true} if all pending browser page navigations have
     * completed.
     */
    public boolean isSuccessful() {
        return loadingPages.isEmpty();
    }
}
