package com.callerio.jeb.rcpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.client.telemetry.Telemetry;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.android.IDexDecompilerUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;
import com.callerio.jeb.rcpclient.parts.units.AbstractUnitFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The renaming assistant on the source units that Action > Decompile shows, with the assistant
 * service's stand-in answering.
 */
class AssistantTest extends ClientTestBase {
    private static final String RENAMER = "Renaming Assistant";
    private static final String ASK = "Rename the method?";
    private static final String PROGRAM = "int twice(int x) { return 2 * x; }\n"
            + "int main(int argc, char **argv) { return twice(argc); }\n";

    private RcpClientContext context;
    private IPropertyManager settings;
    private Assistant assistant;

    @BeforeEach
    void acceptedAndNoRecentRequest() {
        context = RcpClientContext.getInstance();
        context.getUiProperties().setAutoDecompileCode(false);
        settings = context.getPropertyManager();
        settings.setInteger(".ui.assistant.DisclaimerShownTs", 1);
        settings.setInteger(".ui.assistant.LastQueryTs", 0);
        assistant = new Assistant(context);
    }

    private int count(int stage) {
        return settings.getInteger(".ui.assistant.RunCount" + stage);
    }

    /** Decompiles the item at the address of a new code view of the unit; returns the source's part. */
    private UnitPartManager decompile(IUnit unit, String address) {
        PartManager pm = context.getPartManager();
        pm.getUnitPartManager(pm.create(unit, true)).setActiveAddress(address, null, false, true);
        select("Action", "Decompile");
        return pm.getUnitPartManager(pm.getActivePart());
    }

    /** The text of a new view of the unit. */
    private String text(IUnit unit) {
        PartManager pm = context.getPartManager();
        return find(pm.getUnitPartManager(pm.create(unit, true)).getActiveFragment(), StyledText.class).getText();
    }

    /** The four-argument request, on the part's unit and its position. */
    private boolean request(UnitPartManager part) {
        AbstractUnitFragment<?> f = part.getActiveFragment();
        return assistant.request(part.getUnit(), f, f.getActiveItem(), f.getActiveAddress());
    }

    /**
     * Runs the request; if a dialog of that title opens, its text box is read into shown, set to the
     * text unless it is null, and the button is pressed.
     */
    private static boolean answer(BooleanSupplier request, String title, String text, String button,
            List<String> shown) {
        Runnable r = () -> {
            for(Shell shell : display.getShells()) {
                if(shell.getText().equals(title)) {
                    Text box = find(shell, Text.class);
                    shown.add(box == null ? "" : box.getText());
                    if(text != null) {
                        box.setText(text);
                    }
                    findAll(shell, Button.class).stream().filter(b -> b.getText().equals(button)).findFirst().get()
                            .notifyListeners(SWT.Selection, new Event());
                }
            }
        };
        later(r);
        boolean result = request.getAsBoolean();
        display.timerExec(-1, r);
        return result;
    }

    @Test
    void classRequestRenamesTheItemsEditedInTheDialog() throws Exception {
        ICodeUnit unit = (ICodeUnit)open(jar("assist", new String[][] {{"Pump", "public class Pump { int flow;"
                + " static int count; static { count = 1; } public Pump() {} void prime() {}"
                + " public String toString() { return \"p\"; } }"}}));
        UnitPartManager src = decompile(unit, "Lassist/Pump;");
        int sent = count(2);
        int renamed = count(4);
        List<String> shown = new ArrayList<>();

        assertFalse(answer(() -> request(src), RENAMER, null, "Cancel", shown));
        assertEquals("Pump", unit.getClass("Lassist/Pump;").getName());
        assertEquals("; format: \"current_signature => new_name\"\n"
                + "Lassist/Pump; => ClassPump\n"
                + "Lassist/Pump;->flow:I => fieldFlow\n"
                + "Lassist/Pump;->count:I => fieldCount\n"
                + "Lassist/Pump;->prime()V => methodPrime\n"
                + "Lassist/Pump;->toString()Ljava/lang/String; => methodToString", shown.get(0));

        settings.setInteger(".ui.assistant.LastQueryTs", 0);
        String edited = shown.get(0).replace("fieldFlow", "rate") + "\nLassist/Pump;-><init>()V => make"
                + "\nLassist/Pump;-><clinit>()V => boot";
        assertTrue(answer(() -> request(src), RENAMER, edited, "OK", shown));
        assertEquals(List.of("ClassPump", "rate", "fieldCount", "methodPrime", "toString", "<init>", "<clinit>"),
                List.of("Lassist/Pump;", "Lassist/Pump;->flow:I", "Lassist/Pump;->count:I", "Lassist/Pump;->prime()V",
                        "Lassist/Pump;->toString()Ljava/lang/String;", "Lassist/Pump;-><init>()V",
                        "Lassist/Pump;-><clinit>()V").stream().map(a -> unit.getCodeItemByAddress(a).getName())
                        .collect(Collectors.toList()));
        String source = text(src.getUnit());
        assertTrue(source.contains("public class ClassPump {\n    int rate;\n    static int fieldCount;\n\n"
                + "    public ClassPump() {") && source.contains("void methodPrime() {") && source.contains("\n    static {\n"),
                source);
        String code = text(unit);
        assertTrue(code.contains(".field rate:I") && code.contains(".method methodPrime()V"), code);

        Telemetry.Record record = context.getTelemetry().getRecords().get(context.getTelemetry().getRecords().size() - 1);
        assertEquals("assistant.r2.result", record.event);
        assertEquals("4", record.properties.get("suggestionTaken"));
        assertEquals("jbc", record.properties.get("formatType"));
        assertEquals(List.of(sent + 2, renamed + 1), List.of(count(2), count(4)));
    }

    @Test
    void methodRequestRenamesTheJavaMethod() throws Exception {
        ICodeUnit unit = (ICodeUnit)open(jar("valve", new String[][] {{"Valve", "public class Valve { int open(int p) {"
                + " return p + 1; } }"}}));
        PartManager pm = context.getPartManager();
        IUnit src = ((IDexDecompilerUnit)DecompilerHelper.getDecompiler(unit)).decompileMethod("Lvalve/Valve;->open(I)I");
        List<String> shown = new ArrayList<>();

        assertTrue(answer(() -> request(pm.getUnitPartManager(pm.create(src, true))), ASK, null, "OK", shown));
        assertEquals(List.of("methodOpen"), shown);
        assertEquals("methodOpen", unit.getMethod("Lvalve/Valve;->open(I)I").getName());
    }

    @Test
    void methodRequestRenamesTheNativeRoutine() throws Exception {
        ICodeUnit unit = (ICodeUnit)open(elf("assisted", PROGRAM));
        UnitPartManager src = decompile(unit, unit.getMethod("twice").getAddress());
        assertTrue(text(src.getUnit()).startsWith("int twice(...) {\n    // "));
        List<String> shown = new ArrayList<>();

        assertTrue(answer(() -> request(src), ASK, "doubled", "OK", shown));
        assertEquals(List.of("methodTwice"), shown);
        assertNull(unit.getMethod("twice"));
        assertTrue(text(unit).contains("\ndoubled:\n"));
    }

    @Test
    void requestTakesTheUnitOfTheActivePart() throws Exception {
        ICodeUnit unit = (ICodeUnit)open(elf("active", PROGRAM));
        decompile(unit, unit.getMethod("main").getAddress());
        List<String> shown = new ArrayList<>();

        assertFalse(answer(assistant::request, ASK, null, "Cancel", shown));
        assertEquals(List.of("methodMain"), shown);
    }

    @Test
    void checksStopTheRequest() throws Exception {
        String fields = IntStream.range(0, 500).mapToObj(i -> "int fieldNumber" + i + ";").collect(Collectors.joining(" "));
        ICodeUnit unit = (ICodeUnit)open(jar("checked", new String[][] {{"Gate", "public class Gate { void shut() {} }"},
                {"Big", "public class Big { " + fields + " }"}}));
        UnitPartManager gate = decompile(unit, "Lchecked/Gate;");
        int started = count(1);
        int sent = count(2);
        List<String> shown = new ArrayList<>();

        // no source unit: the code view
        PartManager pm = context.getPartManager();
        assertFalse(answer(() -> request(pm.getUnitPartManager(pm.create(unit, true))), RENAMER, null, "Cancel", shown));
        assertEquals(started, count(1));

        // 10000 characters or more
        assertFalse(answer(() -> request(decompile(unit, "Lchecked/Big;")), RENAMER, null, "Cancel", shown));
        assertEquals(List.of(started + 1, sent), List.of(count(1), count(2)));

        // the disclaimer refused
        settings.setInteger(".ui.assistant.DisclaimerShownTs", 0);
        assertFalse(answer(() -> request(gate), "Assistant Disclaimer", null, "Cancel", shown));
        assertEquals(List.of(0, sent), List.of(settings.getInteger(".ui.assistant.DisclaimerShownTs"), count(2)));
        assertEquals(List.of(""), shown);

        // a second request within two seconds
        settings.setInteger(".ui.assistant.DisclaimerShownTs", 1);
        assertFalse(answer(() -> request(gate), RENAMER, null, "Cancel", shown));
        assertFalse(answer(() -> request(gate), RENAMER, null, "Cancel", shown));
        assertEquals(sent + 1, count(2));
        assertEquals(2, shown.size());

        // an answer that cannot be parsed
        assertNull(Assistant.parseAssistantResponse("{\"response\": "));
        assertNull(Assistant.parseAssistantResponse("{\"response\": {\"deobmap\": [[\"shut\"]]}}"));
        assertNull(Assistant.parseAssistantResponse("[\"shut\", \"close\"]"));
        assertEquals("primaryName=null / deobmap=[(shut, close)]", Assistant
                .parseAssistantResponse("{\"response\": {\"deobmap\": [[\"shut\", \"close\", \"x\"]]}}").toString());
    }
}
