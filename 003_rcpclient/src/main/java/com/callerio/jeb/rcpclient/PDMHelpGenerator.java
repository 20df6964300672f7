/*
 * Produces Markdown help text for a tree of property definition managers. Configure it with the
 * constructor and setters before calling generate(). generate() writes the header, walks the tree
 * depth-first, then writes the footer, and returns the text, also writing it to the output file if
 * one was set. Each generate() call creates a fresh builder, so repeated calls do not accumulate.
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.core.properties.IPropertyDefinition;
import com.callerio.jeb.core.properties.IPropertyDefinitionManager;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.format.TextBuilder;
import com.callerio.jeb.util.io.IO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PDMHelpGenerator {
    /**
     * This absolute path is built from user.home. It is removed from type descriptions so that the
     * generated help shows $JEB_HOME instead of a machine-specific path.
     */
    private static final String jebDevBaseNico = new File(System.getProperty("user.home"),
            "jeb2" + File.separator + "jeb3-rcpclient").getAbsolutePath();

    private IPropertyDefinitionManager rootPdm;
    private String header;
    private String footer;
    private File outfile;
    private TextBuilder builder;

    public PDMHelpGenerator(IPropertyDefinitionManager pdm) {
        this.rootPdm = pdm;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setOuputFile(File outfile) {
        this.outfile = outfile;
    }

    public String generate() throws IOException {
        this.builder = new TextBuilder(2);

        if(this.header != null) {
            this.builder.append(this.header);
        }

        genInternal(this.rootPdm);

        if(this.footer != null) {
            this.builder.append(this.footer);
        }

        if(this.outfile != null) {
            IO.writeFile(this.outfile, this.builder.toString());
        }

        return this.builder.toString();
    }

    private void genInternal(IPropertyDefinitionManager pdm) {
        List<IPropertyDefinition> defs = new ArrayList<>(pdm.getDefinitions());
        // Definitions are sorted by name using String.compareTo, which is case-sensitive: "Zeta"
        // sorts before "alpha". Sorting a copy leaves the manager's own collection untouched.
        Collections.sort(defs, new Comparator<IPropertyDefinition>() {
            @Override
            public int compare(IPropertyDefinition x, IPropertyDefinition y) {
                return x.getName().compareTo(y.getName());
            }
        });
        for(IPropertyDefinition def: defs) {
            if(def.isInternal()) {
                continue;
            }

            builder.append("<hr>\n");

            String propfqn = pdm.getNamespace() + "." + def.getName();
            builder.append("### `%s`\n", mdEscape(propfqn));

            String desc = def.getDescription();
            if(Strings.isBlank(desc)) {
                desc = "N/A";
            }
            else {
                // Each newline is doubled so that Markdown renders every line of the description
                // as a separate paragraph.
                desc = desc.replace("\n", "\n\n");
            }
            builder.append("**Description**: %s\n\n", mdEscape(desc));

            String t = def.getType().toString();

            // The path is replaced before backslashes become slashes. On Windows the stored path
            // contains backslashes, so converting them first would stop the path from matching.
            t = t.replace(jebDevBaseNico, "$JEB_HOME").replace("\\", "/");

            builder.append("**Type and Default**: %s\n\n", mdEscape(t));

            builder.appendLine();
        }

        List<IPropertyDefinitionManager> children = new ArrayList<>(pdm.getChildren());
        Collections.sort(children, new Comparator<IPropertyDefinitionManager>() {
            @Override
            public int compare(IPropertyDefinitionManager x, IPropertyDefinitionManager y) {
                return x.getRegion().compareTo(y.getRegion());
            }
        });
        for(IPropertyDefinitionManager child: children) {
            genInternal(child);
        }
    }

    String mdEscape(String s) {
        // The backslash comes first in this list. If it were escaped later, it would double the
        // backslashes already added for the other characters. For example, "a*b" becomes "a\*b"
        // and not "a\\*b".
        char[] clist = new char[]{'\\', '`', '*', '{', '}', '[', ']', '#', '+', '!', '~'};
        for(char c: clist) {
            s = s.replace("" + c, "\\" + c);
        }
        return s;
    }
}
