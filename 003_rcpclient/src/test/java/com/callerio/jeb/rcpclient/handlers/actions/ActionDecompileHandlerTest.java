/*
 * Opens a one-class jar, places a code view's caret on a method address and runs the Action menu
 * command. It then checks that the part the command activates belongs to the class and shows its
 * source, with the active address still on that method.
 */
package com.callerio.jeb.rcpclient.handlers.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;

import org.eclipse.swt.custom.StyledText;
import org.junit.jupiter.api.Test;

/**
 * Action > Decompile, with the caret of a .jar's code view on a method.
 */
class ActionDecompileHandlerTest extends ClientTestBase {
    @Test
    void itemAtCaretIsDecompiledIntoSourcePart() throws Exception {
        RcpClientContext context = RcpClientContext.getInstance();
        // The automatic setting is turned off so that the source part can only come from the
        // command.
        context.getUiProperties().setAutoDecompileCode(false);
        IUnit unit = open(jar("action", new String[][]{{"Pump", "public class Pump { int flow; void prime() {} }"}}));
        PartManager pm = context.getPartManager();
        UnitPartManager code = pm.getUnitPartManager(pm.create(unit, true));
        // setActiveAddress must succeed, or the command would find no item at the caret; the
        // address is the class descriptor, an arrow, then the method name and signature.
        assertTrue(code.setActiveAddress("Laction/Pump;->prime()V", null, false, true));

        select("Action", "Decompile");
        // The command leaves the new part active; its unit is named after the class, and at fine
        // precision it keeps the method address.
        UnitPartManager src = pm.getUnitPartManager(pm.getActivePart());
        assertEquals("Pump", src.getUnit().getName());
        assertEquals("Laction/Pump;->prime()V", src.getActiveFragment().getActiveAddress(AddressConversionPrecision.FINE));
        String text = find(src.getActiveFragment(), StyledText.class).getText();
        assertTrue(text.contains("public class Pump {") && text.contains("void prime() {"), text);
    }
}
