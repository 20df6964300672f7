package com.callerio.jeb.rcpclient.parts.units.codeobject;

import com.callerio.jeb.core.units.codeobject.ICodeObjectUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.parts.units.AbstractDataFrameFragment;
import com.callerio.jeb.rcpclient.util.DataFrame;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;

/**
 * A fragment showing what is known of a code object: its name, format and description.
 */
public class CodeLoaderInfoFragment extends AbstractDataFrameFragment<ICodeObjectUnit> {
    public CodeLoaderInfoFragment(Composite parent, int style, IRcpClientContext context, ICodeObjectUnit unit) {
        super(parent, style, unit, null, context, buildDataFrame(unit));
    }

    private static DataFrame buildDataFrame(ICodeObjectUnit unit) {
        DataFrame df = new DataFrame("Property", "Value");
        df.addRow(new DataFrame.Row(Arrays.asList("Name", unit.getName()), null, null));
        df.addRow(new DataFrame.Row(Arrays.asList("Format", unit.getFormatType()), null, null));
        df.addRow(new DataFrame.Row(Arrays.asList("Description", unit.getDescription()), null, null));
        return df;
    }
}
