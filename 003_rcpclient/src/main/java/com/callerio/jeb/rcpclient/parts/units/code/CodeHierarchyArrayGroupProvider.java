/*
 * Supplies tree content that groups code hierarchy nodes into array groups, keeping package nodes
 * out of those groups. With C++ naming it adds a rule splitting names on "::", which takes
 * precedence over the inherited separator rules.
 */
package com.callerio.jeb.rcpclient.parts.units.code;

import com.callerio.jeb.core.output.tree.ICodeNode;
import com.callerio.jeb.core.units.code.ICodePackage;
import com.callerio.jeb.rcpclient.extensions.viewers.AbstractArrayGroupFilteredTreeContentProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.arraygroup.IArrayGroupProperties;
import com.callerio.jeb.rcpclient.extensions.viewers.arraygroup.SeparatorRule;

import java.util.ArrayList;
import java.util.List;

public abstract class CodeHierarchyArrayGroupProvider extends AbstractArrayGroupFilteredTreeContentProvider {
    
    public static enum Naming {
        /**
         * Common naming scheme.
         */
        Generic,
        
        /**
         * C++ naming scheme: names separated by "::", with parameter and template lists.
         */
        Cpp,
    };
    
    /**
     * The rule also lists '(' and the angle brackets, matching C++ parameter and template lists.
     */
    private final SeparatorRule cpp_separator = new SeparatorRule("::", "", true, new char[] { '(' }, new char[] { '<', '>' });
    
    private Naming naming;
    
    public CodeHierarchyArrayGroupProvider(IArrayGroupProperties properties, int performanceLimit, Naming naming) {
        super(properties, performanceLimit);
        this.naming = naming;
    }
    
    /**
     * The inherited list is copied before insertion so the superclass's list is left unchanged;
     * for Generic naming it is returned as is.
     */
    @Override
    protected List<SeparatorRule> getRuleSeparators() {
        List<SeparatorRule> separators = super.getRuleSeparators();

        switch (naming) {
            case Cpp:
                separators = new ArrayList<SeparatorRule>(separators);
                separators.add(0, cpp_separator);
                break;
            default: break;
        }

        return separators;
    }
    
    @Override
    protected boolean mayBeInArrayGroup(Object rx) {
        // don't put packages inside automatic array groups 
        return !(rx instanceof ICodeNode) || !(((ICodeNode) rx).getObject() instanceof ICodePackage);
    }
}
