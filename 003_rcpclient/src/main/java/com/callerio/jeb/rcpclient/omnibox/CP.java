package com.callerio.jeb.rcpclient.omnibox;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.UnitUtil;
import com.callerio.jeb.core.units.code.CodeUtil;
import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.rcpclient.extensions.SwtRegistry;
import com.callerio.jeb.rcpclient.extensions.controls.autocomplete2.AbstractCP;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;
import com.callerio.jeb.util.format.Formatter;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension6;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Omnibox completion entry. It can be linked to a unit, an address, an arbitrary object such as a
 * handler, and gray meta text.
 */
class CP extends AbstractCP implements ICompletionProposalExtension6 {
    private static final ILogger logger = GlobalLog.getLogger(CP.class);

    static enum EntryType {
        Other,
        Handler,
        Artifact,
        Unit,
        UnitTextDocument,
        Address,
        Comment,
        String,
        MetaString,
        Class,
        Field,
        Method
    }

    EntryType entryType;
    Image image;
    String imagePath;
    Object object;
    IUnit unit;
    String unitAddress;
    String metainfo;

    private static StyledString.Styler metaStyler;

    static {
        // The META_INFO gray color is registered once, at class load, before the styler that
        // refers to it is created. Loading this class therefore needs the SWT display.
        JFaceResources.getColorRegistry().put("META_INFO", //$NON-NLS-1$
                SwtRegistry.getInstance().getDisplay().getSystemColor(SWT.COLOR_GRAY).getRGB());

        metaStyler = StyledString.createColorRegistryStyler("META_INFO", null); //$NON-NLS-1$
    }

    public CP(EntryType entryType, String replacementString, String currentInput) {
        // The replacement covers the whole current input from offset 0, and the cursor goes after
        // the replacement. Example: input "foo" and replacement "foobar" give offset 0, length 3,
        // cursor 6.
        this(entryType, replacementString, 0, currentInput.length(), replacementString.length());
    }

    private CP(EntryType entryType, String replacementString, int replacementOffset, int replacementLength, int cursorPosition) {
        super(replacementString, replacementOffset, replacementLength, cursorPosition);
        // An entry type is mandatory; the HTML info calls entryType.toString() unconditionally.
        if(entryType == null) {
            throw new IllegalArgumentException();
        }
        this.entryType = entryType;
    }

    // set the display image path for this entry
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    // set the display image for this entry
    public void setImage(Image image) {
        this.image = image;
    }

    // set the object this entry is linked to
    public void setObject(Object object) {
        this.object = object;
    }

    // Set the unit this entry is linked to
    public void setUnit(IUnit unit) {
        this.unit = unit;
    }

    // Set the unit address this entry is linked to
    public void setUnitAddress(String unitAddress) {
        this.unitAddress = unitAddress;
    }

    // Determines the proposal entry's associated unit address
    public String determineUnitAddress() {
        // An explicitly set address takes precedence over one derived from a code item. Null is
        // returned when neither is available.
        if(unitAddress != null) {
            return unitAddress;
        }
        if(unit instanceof ICodeUnit && object instanceof ICodeItem) {
            return CodeUtil.findCodeItemReference((ICodeUnit)unit, (ICodeItem)object, 0);
        }
        return null;
    }

    // set the text to display in the metainfo area
    public void setMetainfo(String metainfo) {
        this.metainfo = metainfo;
    }

    // get display image for this entry. If an image was explicitly set, it is returned;
    // an empty image path means no image; otherwise the image of the image path or of
    // the linked unit is returned. May return null.
    @Override
    public Image getImage() {
        if(image != null) {
            return image;
        }
        if("".equals(imagePath)) { //$NON-NLS-1$
            return null;
        }
        if(imagePath != null) {
            return UIAssetManager.getInstance().getImage(imagePath);
        }
        if(unit != null) {
            return UnitPartManager.getIconForUnit(unit);
        }
        return null;
    }

    @Override
    public IContextInformation getContextInformation() {
        return null;
    }

    @Override
    public StyledString getStyledDisplayString() {
        // Meta info, or else the unit path, is appended in gray, e.g. "foo - meta" or "foo - unit
        // path". The meta info set on entries with a unit already is the unit's path.
        StyledString ss = new StyledString(getDisplayString());
        if(metainfo != null) {
            ss.append(" - " + metainfo, metaStyler); //$NON-NLS-1$
        }
        else if(unit != null) {
            ss.append(" - " + UnitUtil.buildFullyQualifiedUnitPath(unit), metaStyler); //$NON-NLS-1$
        }
        return ss;
    }

    @Override
    public String getAdditionalProposalInfo() {
        StringBuilder sb = new StringBuilder();

        sb.append("<!doctype html>"); //$NON-NLS-1$
        Strings.ff(sb, "<b>Entry</b>: %s<br>\n", esc(entryType.toString())); //$NON-NLS-1$

        if(unit != null) {
            // An unprocessed unit shows only the processing hint. The unit path, address,
            // description and notes are shown once the unit is processed.
            if(!unit.isProcessed()) {
                sb.append("This unit has not been processed yet. Hit Enter to process it.<br>\n"); //$NON-NLS-1$
            }
            else {
                Strings.ff(sb, "<b>Unit</b>: %s<br>\n", esc(UnitUtil.buildFullyQualifiedUnitPath(unit))); //$NON-NLS-1$

                if(!Strings.isBlank(unitAddress)) {
                    Strings.ff(sb, "<b>Address</b>: %s<br>\n", esc(unitAddress)); //$NON-NLS-1$
                }

                // Description and notes are only shown for Unit entries. escPre is used for text
                // placed inside pre blocks, esc for inline text.
                if(this.entryType == EntryType.Unit) {
                    String desc = unit.getDescription();
                    if(!Strings.isBlank(desc)) {
                        Strings.ff(sb, "<b>Description</b>: <pre>%s</pre><br>\n", escPre(desc)); //$NON-NLS-1$
                    }
                    String notes = unit.getNotes();
                    if(!Strings.isBlank(notes)) {
                        Strings.ff(sb, "<b>Notes</b>: <pre>%s</pre><br>\n", escPre(notes)); //$NON-NLS-1$
                    }
                }
            }
        }

        // Handler entries also show the handler's description, whether or not a unit is set.
        if(this.object instanceof JebBaseHandler) {
            JebBaseHandler h = (JebBaseHandler)this.object;
            if(!Strings.isBlank(h.getDescription())) {
                Strings.ff(sb, "<b>Description</b>: %s<br>\n", esc(h.getDescription())); //$NON-NLS-1$
            }
        }

        if(sb.length() == 0) {
            return null;
        }

        return sb.toString();
    }

    static String esc(String str) {
        return Formatter.htmlEscape(str, true);
    }

    static String escPre(String str) {
        return Formatter.htmlEscape(str, false);
    }

    /**
     * Only angle brackets are replaced; ampersands and quotes pass through unchanged.
     */
    static String tagesc(String str) {
        str = str.replace("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
        str = str.replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
        return str;
    }
}
