/*
 * Plain mutable holder for an address, an upper address, a string encoding and character-count
 * bounds.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import com.callerio.jeb.core.units.code.asm.type.StringEncoding;

public class StringSetupInformation {
    public long address;
    public long addressMax;
    public StringEncoding stringType;
    public int minChars;
    public int maxChars;
}
