// Stand-in for the analysis engine: an item of a code unit (package, type, class, method, field),
// known by its internal signature, such as "Lcom/foo/Bar;", "Lcom/foo/Bar;->run(I)V" or
// "Lcom/foo/Bar;->f:I", which is also its address.
package com.callerio.jeb.core.units.code;

public interface ICodeItem {
    /** The flags below: the JVM access flags, and those that the JVM has not. */
    int FLAG_PRIVATE = 0x2;
    int FLAG_STATIC = 0x8;
    int FLAG_FINAL = 0x10;
    int FLAG_NATIVE = 0x100;
    int FLAG_INTERFACE = 0x200;
    int FLAG_ABSTRACT = 0x400;
    int FLAG_CONSTRUCTOR = 0x10000;
    /** A class nested in another class. */
    int FLAG_INNER = 0x100000;

    /** The id of the item in its unit's documents (IInteractiveUnit.getItemObject). */
    long getItemId();

    /** The item's address: its internal signature. */
    String getAddress();

    /** The simple name: "Bar", "run", "f". */
    String getName();

    /** @param effective the name given by the user (true) rather than the original one (false) */
    String getName(boolean effective);

    /** The internal signature. */
    String getSignature();

    String getSignature(boolean effective);

    /**
     * @param internal true for the internal form ("Lcom/foo/Bar;->run(I)V"), false for the Java
     *            form ("com.foo.Bar.run(int)", "com.foo.Bar.f", "int[]")
     */
    String getSignature(boolean effective, boolean internal);

    int getGenericFlags();

    /** Whether the item is defined in the unit, rather than only referred to. */
    boolean isInternal();
}
