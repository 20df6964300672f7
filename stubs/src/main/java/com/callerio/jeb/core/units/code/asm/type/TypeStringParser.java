// Stand-in for the analysis engine: reads C type strings against a unit's types: a type ("int",
// "unsigned char*", "char[16]", "int (*)(int, char*)"), a declaration ("int a", "char *argv[4]") or
// a signature ("int __cdecl f(int a, ...)", "<__stdcall> char* (int, double)"). Names of types and
// calling conventions must be the type manager's; an unknown one is an error that names it.
package com.callerio.jeb.core.units.code.asm.type;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeStringParser {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\.\\.\\.|[A-Za-z_]\\w*|\\d+|\\S)");
    private static final Set<String> MODIFIERS = Set.of("unsigned", "signed", "short", "long", "const", "volatile");
    private static final Set<String> BASES = Set.of("void", "char", "int", "float", "double");

    private final ITypeManager types;
    private boolean strict;
    private List<String> tokens;
    private int pos;

    public TypeStringParser(ITypeManager types) {
        this.types = types;
    }

    /** A declaration: its type, and its name if it has one. */
    public static class Decl {
        private final INativeType type;
        private final String name;

        Decl(INativeType type, String name) {
            this.type = type;
            this.name = name;
        }

        public INativeType getType() {
            return type;
        }

        /** Null if the declaration names nothing. */
        public String getName() {
            return name;
        }

        /** Whether the declaration names nothing, so that a name of its place is to be given. */
        public boolean isGenericName() {
            return name == null;
        }
    }

    /**
     * Checks a string against the primitive C types and the conventions of every processor.
     *
     * @param what 0 for a type, 1 for a prototype, 2 for a signature
     * @param strict true to refuse unknown type names; false reads them as types of unknown size
     */
    public static void verify(int what, String s, boolean strict) throws TypeStringParseException {
        if(what == 0) {
            verifyType(s, strict);
        }
        else {
            new TypeStringParser(new TypeManager(null)).parseSignature(s, strict);
        }
    }

    public static void verifyDeclaration(String s, boolean strict) throws TypeStringParseException {
        new TypeStringParser(new TypeManager(null)).parseDeclaration(s, strict);
    }

    public static void verifyType(String s, boolean strict) throws TypeStringParseException {
        new TypeStringParser(new TypeManager(null)).parseType(s, strict);
    }

    public INativeType parseType(String s) throws TypeStringParseException {
        return parseType(s, true);
    }

    private INativeType parseType(String s, boolean strict) throws TypeStringParseException {
        Decl d = parseDeclaration(s, strict);
        if(!d.isGenericName()) {
            throw new TypeStringParseException("A type has no name: '" + d.name + "'");
        }
        return d.type;
    }

    public Decl parseDeclaration(String s, boolean strict) throws TypeStringParseException {
        this.strict = strict;
        tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(s);
        while(m.find()) {
            tokens.add(m.group(1));
        }
        pos = 0;
        ICallingConvention cc = accept("<") ? convention(next()) : null;
        if(cc != null) {
            expect(">");
        }
        Decl d = declarator(specifiers());
        if(pos < tokens.size()) {
            throw new TypeStringParseException("Unexpected '" + tokens.get(pos) + "'");
        }
        if(cc != null && d.type instanceof IPrototypeItem) {
            IPrototypeItem p = (IPrototypeItem)d.type;
            d = new Decl(types.createPrototypeEx(cc, p.getReturnTypes(), p.getParameterTypes(), p.getPrototypeAttributes()),
                    d.name);
        }
        return d;
    }

    /** A prototype, with or without a routine name, its convention before or after its return type. */
    public IPrototypeItem parseSignature(String s, boolean strict) throws TypeStringParseException {
        Decl d = parseDeclaration(s, strict);
        if(!(d.type instanceof IPrototypeItem)) {
            throw new TypeStringParseException("Not a prototype: '" + s.trim() + "'");
        }
        return (IPrototypeItem)d.type;
    }

    private String peek(int i) {
        return pos + i < tokens.size() ? tokens.get(pos + i) : "";
    }

    private String next() throws TypeStringParseException {
        if(pos >= tokens.size()) {
            throw new TypeStringParseException("Unexpected end");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String token) {
        if(peek(0).equals(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) throws TypeStringParseException {
        String s = next();
        if(!s.equals(token)) {
            throw new TypeStringParseException("'" + token + "' expected instead of '" + s + "'");
        }
    }

    private static boolean isName(String token) {
        return !token.isEmpty() && Character.isJavaIdentifierStart(token.charAt(0));
    }

    private ICallingConvention convention(String name) throws TypeStringParseException {
        ICallingConvention cc = types.getCallingConventionManager().getConvention(name);
        if(cc == null) {
            throw new TypeStringParseException("Unknown calling convention: '" + name + "'");
        }
        return cc;
    }

    /** The type words: "unsigned" alone is "unsigned int", "long long int" is "long long". */
    private INativeType specifiers() throws TypeStringParseException {
        List<String> words = new ArrayList<>();
        String base = null;
        boolean modified = false;
        while(base == null && isName(peek(0))) {
            String w = peek(0);
            if(MODIFIERS.contains(w)) {
                modified = true;
                if(!w.equals("signed") && !w.equals("const") && !w.equals("volatile")) {
                    words.add(w);
                }
            }
            else if(BASES.contains(w) || !modified) {
                base = w;
            }
            else {
                break;
            }
            pos++;
        }
        if(base == null && !modified) {
            throw new TypeStringParseException("A type is expected instead of '" + peek(0) + "'");
        }
        boolean sized = words.contains("short") || words.contains("long");
        if(base != null && !(base.equals("int") && sized)) {
            words.add(base);
        }
        else if(base == null && !sized) {
            words.add("int");
        }
        String name = String.join(" ", words);
        INativeType t = types.getType(name);
        if(t == null) {
            if(strict) {
                throw new TypeStringParseException("Unknown type: '" + name + "'");
            }
            t = new NativeType(name, 0);
        }
        return t;
    }

    /**
     * What follows the type words: pointers, conventions and attributes, a name or a declarator in
     * parentheses, then array sizes and parameter lists, applied from the last to the first.
     */
    private Decl declarator(INativeType t) throws TypeStringParseException {
        while(accept("*")) {
            t = types.createPointer(t);
            accept("const");
        }
        ICallingConvention cc = null;
        Set<PrototypeAttribute> attributes = EnumSet.noneOf(PrototypeAttribute.class);
        String name = null;
        while(name == null && isName(peek(0))) {
            String w = next();
            if(w.equals("__attribute__") || w.equals("__declspec")) {
                skipGroup(attributes);
            }
            else if(types.getCallingConventionManager().getConvention(w) != null) {
                cc = convention(w);
            }
            else {
                name = w;
            }
        }
        int inner = -1;
        if(name == null && peek(0).equals("(") && (peek(1).equals("*") || peek(1).equals("("))) {
            inner = ++pos;
            skipGroup(null);
        }
        List<Object> suffixes = new ArrayList<>();
        while(true) {
            if(accept("[")) {
                String n = next();
                if(!n.matches("\\d+")) {
                    throw new TypeStringParseException("An array size is expected instead of '" + n + "'");
                }
                suffixes.add(Integer.valueOf(n));
                expect("]");
            }
            else if(accept("(")) {
                suffixes.add(parameters(attributes));
            }
            else {
                break;
            }
        }
        for(int i = suffixes.size() - 1; i >= 0; i--) {
            if(suffixes.get(i) instanceof Integer) {
                t = types.createArray(t, (Integer)suffixes.get(i));
            }
            else {
                @SuppressWarnings("unchecked")
                List<INativeType> params = (List<INativeType>)suffixes.get(i);
                t = types.createPrototypeEx(cc, t.getSignature().equals("void") ? List.of() : List.of(t), params, attributes);
            }
        }
        if(inner < 0) {
            return new Decl(t, name);
        }
        int end = pos;
        pos = inner;
        Decl d = declarator(t);
        expect(")");
        pos = end;
        return d;
    }

    /** After "(": up to its ")". Within an attribute, "noreturn" makes the routine not return. */
    private void skipGroup(Set<PrototypeAttribute> attributes) throws TypeStringParseException {
        if(attributes != null) {
            expect("(");
        }
        for(int depth = 1; depth > 0;) {
            String s = next();
            depth += s.equals("(") ? 1 : s.equals(")") ? -1 : 0;
            if(s.equals("noreturn") && attributes != null) {
                attributes.add(PrototypeAttribute.NoReturn);
            }
        }
    }

    /** After "(": the parameters up to ")"; "void" alone is none, "..." last makes it variadic. */
    private List<INativeType> parameters(Set<PrototypeAttribute> attributes) throws TypeStringParseException {
        List<INativeType> r = new ArrayList<>();
        if(!accept(")")) {
            do {
                if(accept("...")) {
                    attributes.add(PrototypeAttribute.Variadic);
                    break;
                }
                r.add(declarator(specifiers()).type);
            }
            while(accept(","));
            expect(")");
        }
        if(r.size() == 1 && r.get(0).getSignature().equals("void")) {
            r.clear();
        }
        return r;
    }
}
