package com.callerio.jeb.rcpclient;

import com.callerio.jeb.client.Licensing;
import com.callerio.jeb.client.api.IUnitFragment;
import com.callerio.jeb.client.jebio.JebIoApiHelper;
import com.callerio.jeb.core.output.IItem;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.ITextDocumentPart;
import com.callerio.jeb.core.output.text.TextPartUtil;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.ISourceUnit;
import com.callerio.jeb.core.units.code.android.dex.IDexClass;
import com.callerio.jeb.core.units.code.android.dex.IDexField;
import com.callerio.jeb.core.units.code.android.dex.IDexMethod;
import com.callerio.jeb.core.units.code.asm.decompiler.INativeSourceUnit;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICElement;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICMethod;
import com.callerio.jeb.core.units.code.asm.items.INativeClassItem;
import com.callerio.jeb.core.units.code.asm.items.INativeFieldItem;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;
import com.callerio.jeb.core.units.code.java.IJavaClass;
import com.callerio.jeb.core.units.code.java.IJavaElement;
import com.callerio.jeb.core.units.code.java.IJavaMethod;
import com.callerio.jeb.core.units.code.java.IJavaSourceUnit;
import com.callerio.jeb.core.units.code.java.JavaOutputSink;
import com.callerio.jeb.rcpclient.dialogs.AssistantRenamerDialog;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;
import com.callerio.jeb.util.base.Couple;
import com.callerio.jeb.util.encoding.json.parser.JSONParser;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;
import com.callerio.jeb.util.net.Net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Generic Assistant Query Service.
 */
public class Assistant {
    private static final ILogger logger = GlobalLog.getLogger(Assistant.class);

    private static final int MAX_DECOMP_SOURCE_LENGTH = 10000;  // # chars

    private static final int MAX_REQUEST_FREQUENCY = 2;  // # sec(s)

    public static class Response {
        public String primaryName = null;
        /**
         * The pairs are (old name, new name) as parsed. For class queries, the first element is
         * rewritten to a signature before the dialog sees it.
         */
        public List<Couple<String, String>> deobmap = new ArrayList<>();

        @Override
        public String toString() {
            return Strings.ff("primaryName=%s / deobmap=%s", primaryName, deobmap);
        }
    }

    private static final Set<String> dexDNRMethodSet = new HashSet<>(Arrays.asList("<init>", "<clinit>", "hashCode", "equals", "toString"));

    private IRcpClientContext ctx;

    public Assistant(IRcpClientContext ctx) {
        this.ctx = ctx;
    }

    public boolean checkLimitations(IUnit unit) {
        return unit instanceof ISourceUnit;
    }

    public boolean request() {
        IUnit unit = null;
        IUnitFragment fragment = null;
        IItem item = null;
        String addr = null;

        IMPart part = ctx.getPartManager().getActivePart();
        if(part != null && PartManager.isUnitPart(part)) {
            UnitPartManager pman = (UnitPartManager)part.getManager();
            unit = pman.getUnit();
            fragment = pman.getActiveFragment();
            if(fragment != null) {
                item = fragment.getActiveItem();
                addr = fragment.getActiveAddress();
            }
        }
        return request(unit, fragment, item, addr);
    }

    /**
     * All exceptions are reported silently and turn into false, so callers only learn whether a
     * rename happened.
     */
    public boolean request(IUnit unit, IUnitFragment fragment, IItem item,
            String address) {
        if(!checkLimitations(unit)) {
            return false;
        }

        try {
            return requestInternal(unit, fragment, item, address);
        }
        catch(Exception e) {
            ctx.getErrorHandler().processThrowableSilent(e);
            return false;
        }
    }

    /**
     * Returns true only when at least one item was renamed.
     */
    public boolean requestInternal(IUnit unit, IUnitFragment fragment, IItem item, String address) {
        // Only one renamer dialog may exist. If it is already open, it is brought to front and no
        // new query is made.
        AssistantRenamerDialog dlg = JebDialog.getInstance(AssistantRenamerDialog.class);
        if(dlg != null) {
            dlg.setFocus();
            return false;
        }
        
        // The counters track stages: RunCount1 is any attempt, RunCount2 is a query actually sent,
        // RunCount3 is a reply with no rename, and RunCount4 is a run with at least one rename.
        incrStatCounter(".ui.assistant.RunCount1");

        if(!(unit instanceof ISourceUnit)) {
            return false;
        }

        int qtype = 0;
        Object o = null;
        List<String> decompilables = null;  // only for java
        String decompstr = null;
        ISourceUnit srcUnit = (ISourceUnit)unit;

        // first extract the data
        // two tasks: extract the element (feed to it later) and extract the code

        ITextDocument doc = srcUnit.getSourceDocument();
        try {
            ITextDocumentPart part = doc.getDocumentPart(doc.getFirstAnchor(), Integer.MAX_VALUE);
            if(part instanceof JavaOutputSink) {
                decompilables = ((JavaOutputSink)part).getDecompilables();
            }
            decompstr = TextPartUtil.buildRawTextFromPart(part);
        }
        finally {
            doc.dispose();
        }

        if(srcUnit instanceof INativeSourceUnit) {
            o = ((INativeSourceUnit)srcUnit).getNativeItem();
            ICElement elt = ((INativeSourceUnit)srcUnit).getASTItem();
            if(elt instanceof ICMethod) {
                qtype = 1;
            }
        }
        else if(srcUnit instanceof IJavaSourceUnit) {
            o = ((IJavaSourceUnit)srcUnit).getDexItem();
            IJavaElement elt = ((IJavaSourceUnit)srcUnit).getASTElement();
            if(elt instanceof IJavaMethod) {
                qtype = 1;
            }
            else if(elt instanceof IJavaClass) {
                qtype = 2;
            }
        }

        if(qtype == 0 || o == null || decompstr == null || qtype == 2 && decompilables == null) {
            return false;
        }
        // The limit counts characters of the raw text. A source of exactly 10000 characters is
        // already refused.
        if(decompstr.length() >= MAX_DECOMP_SOURCE_LENGTH) {
            logger.warn("The body of code is too long to be analyzed at the moment");
            return false;
        }

        if(!Net.isConnectedToInternet()) {
            logger.warn("The assistant requires an Internet connection");
            return false;
        }
        int ts = (int)(System.currentTimeMillis() / 1000);
        IPropertyManager pm = ctx.getPropertyManager();
        // Zero means the disclaimer was never accepted. Acceptance is stored as a timestamp, so
        // the prompt appears only once per property store, and declining sends nothing.
        if(pm.getInteger(".ui.assistant.DisclaimerShownTs") == 0) {
            String disclaimer = "The assistant will look at this code and attempt to provide better names.\n"
                    + "In order to do this, the decompiled output will be sent to our server.\n\n"
                    + "Please accept to continue.";
            if(!UI.confirm(null, "Assistant Disclaimer", disclaimer)) {
                return false;
            }
            pm.setInteger(".ui.assistant.DisclaimerShownTs", ts);
        }
        // rate limiting
        int lastReqTs = pm.getInteger(".ui.assistant.LastQueryTs");
        // Timestamps are in whole seconds. With a limit of 2, a request at ts=1001 after one at
        // ts=1000 is refused, and one at ts=1002 is allowed. Zero means no previous request.
        if(lastReqTs != 0 && (ts - lastReqTs) < MAX_REQUEST_FREQUENCY) {
            logger.warn("Assistant requests are being made too frequently");
            return false;
        }
        // The timestamp is stored before the network call, so a failed or timed-out request still
        // counts toward the rate limit.
        pm.setInteger(".ui.assistant.LastQueryTs", ts);
        incrStatCounter(".ui.assistant.RunCount2");

        int _qtype = qtype;
        String _data = decompstr;
        JebIoApiHelper helper = new JebIoApiHelper(ctx.getNetworkUtility(), null);
        // The task result is null both on IOException and when the network task gives up, so the
        // caller cannot tell a timeout from an I/O error.
        String respstr = ((RcpClientContext)ctx).executeNetworkTask(1000, new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    return helper.queryAssistant(_qtype, _data);
                }
                catch(IOException e) {
                    return null;
                }
            }
        });
        if(respstr == null) {  // possible timeout
            logger.debug("The assistant reported a failure");
            return false;
        }

        Response r = parseAssistantResponse(respstr);
        if(r == null) {
            logger.debug("The assistant response cannot be parsed");
            return false;
        }

        logger.debug("RESPONSE: %s", r);
        // apply nominal results and fill deobmap if needed

        int rencnt = 0;
        if(qtype == 1) {
            String suggname = r.primaryName;
            String curname = ((ICodeItem)o).getName();
            // A missing, empty or unchanged suggestion ends the request without prompting.
            if(suggname == null || suggname.isEmpty() || suggname.equals(curname)) {
                logger.debug("The assistant response is not useful at this time");
                return false;
            }
            logger.info("%s: Assistant suggestion: %s", curname, suggname);
            String newname = UI.ask(null, "Rename the method?", Strings.ff(
                    "The assistant is suggesting the following function name (instead of '%s'):\n%s",
                    curname, suggname), suggname);
            // A blank answer or a cancelled prompt renames nothing.
            if(Strings.isBlank(newname)) {
                return false;
            }
            else if(o instanceof IDexMethod) {
                ((IDexMethod)o).setName(newname);
                rencnt++;
            }
            else if(o instanceof INativeMethodItem) {
                ((INativeMethodItem)o).setName(newname);
                rencnt++;
            }
        }
        else if(qtype == 2) {
            ICodeUnit code = srcUnit.getDecompiler().getCodeUnit();
            List<Couple<String, String>> nameWithSigs = new ArrayList<>();
            for(String sig : decompilables) {
                ICodeItem it = code.getCodeItemByAddress(sig);
                if(it != null) {
                    nameWithSigs.add(new Couple<>(it.getName(), it.getSignature()));
                }
            }

            // we need to change the key (from names to signatures) in the response, using the default name resolution, in case the name is not valid at this point
            for(Couple<String, String> c: r.deobmap) {
                String curname = c.getFirst();
                int found = -1;
                for(int i = 0; i < nameWithSigs.size(); ++i) {
                    if(curname.equals(nameWithSigs.get(i).getFirst())) {
                        found = i;
                        break;
                    }
                }
                if(found >= 0) {
                    Couple<String, String> entry = nameWithSigs.remove(found);
                    String sig = entry.getSecond();
                    c.setFirst(sig);
                }
            }

            dlg = new AssistantRenamerDialog(ctx.getActiveShell(), srcUnit, r);
            if(!dlg.open()) {
                return false;
            }

            // Filtering happens in a first pass and renaming in a second. Lookups by signature
            // then all run before any item is renamed.
            List<Couple<ICodeItem, String>> deobmap2 = new ArrayList<>();
            for(Couple<String, String> c : r.deobmap) {
                ICodeItem it = code.getCodeItemByAddress(c.getFirst());
                if(it == null) {
                    continue;
                }

                // sanitization: ignore unmeaningful names
                String newname = c.getSecond();
                if(Strings.isBlank(newname)) {
                    continue;
                }
                String curname = it.getName();
                if(newname.equals(curname)) {
                    continue;
                }
                // Constructors, static initializers and the common Object overrides keep their
                // names. The check uses the unrenamed name, so a method already renamed from one
                // of these is still skipped.
                if(it instanceof IDexMethod && dexDNRMethodSet.contains(it.getName(false))) {
                    continue;
                }

                deobmap2.add(new Couple<>(it, newname));
            }
            for(Couple<ICodeItem, String> c : deobmap2) {
                ICodeItem it = c.getFirst();
                String newname = c.getSecond();

                if(it instanceof IDexClass) {
                    ((IDexClass)it).setName(newname);
                    rencnt++;
                }
                else if(it instanceof IDexMethod) {
                    ((IDexMethod)it).setName(newname);
                    rencnt++;
                }
                else if(it instanceof IDexField) {
                    ((IDexField)it).setName(newname);
                    rencnt++;
                }
                else if(it instanceof INativeClassItem) {
                    ((INativeClassItem)it).setName(newname);
                    rencnt++;
                }
                else if(it instanceof INativeMethodItem) {
                    ((INativeMethodItem)it).setName(newname);
                    rencnt++;
                }
                else if(it instanceof INativeFieldItem) {
                    ((INativeFieldItem)it).setName(newname);
                    rencnt++;
                }
            }
        }
        // Zero renames, including a confirmed dialog whose entries were all filtered, counts as a
        // run without result, and no telemetry is recorded.
        if(rencnt == 0) {
            incrStatCounter(".ui.assistant.RunCount3");
            return false;
        }

        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("suggestionTaken", ""+rencnt);
        properties.put("decompLen", ""+decompstr.length());
        properties.put("formatType", srcUnit.getDecompiler().getCodeUnit().getFormatType());
        properties.put("jebBuildKey", Licensing.buildkey);
        ctx.getTelemetry().record("assistant.r2.result", properties);
        incrStatCounter(".ui.assistant.RunCount4");
        return true;
    }

    /**
     * Read-modify-write on the property store. A missing counter starts from whatever the store
     * returns for an unset key.
     */
    private void incrStatCounter(String propname) {
        IPropertyManager pm = ctx.getPropertyManager();
        int cnt = pm.getInteger(propname);
        pm.setInteger(propname, cnt + 1);
    }

    /**
     * Expects an object with a "response" object holding an optional "name" string and an optional
     * "deobmap" list of [old, new] string pairs. Any parse error or type mismatch yields null
     * rather than an exception.
     */
    public static Response parseAssistantResponse(String respstr) {
        try {
            Response r = new Response();
            Map o = (Map)new JSONParser().parse(respstr);
            Map response = (Map)o.get("response");
            String mname = (String)response.get("name");
            r.primaryName = mname;
            List deobmap = (List)response.get("deobmap");
            if(deobmap != null) {
                for(Object e : deobmap) {
                    String oldname = (String)((List)e).get(0);
                    String newname = (String)((List)e).get(1);
                    // Extra elements beyond the first two in a pair are ignored. A pair shorter
                    // than two makes the whole response unparseable.
                    r.deobmap.add(new Couple<>(oldname, newname));  // call it name for now, both java and native units can resolve it
                }
            }
            return r;
        }
        catch(Exception e) {
        }
        return null;
    }
}
