// Stand-in for the client's online services: the assistant answers on this machine and reaches no
// server. It reads the declarations of the code it is sent and proposes, for each declared
// identifier, a name made from its kind and its old name ("prime", a method, gives "methodPrime").
package com.callerio.jeb.client.jebio;

import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.net.Net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JebIoApiHelper {
    /** The words that may stand before a declaration's type, or look like a type and are none. */
    private static final String WORDS = "(?:public|private|protected|static|final|abstract|synchronized|native"
            + "|transient|volatile|package|import|return|new|throw)";
    private static final Pattern CLASS = Pattern.compile("\\b(?:class|interface|enum)\\s+(\\w+)");
    private static final Pattern MEMBER = Pattern.compile(
            "^\\s*(?:" + WORDS + "\\s+)*(?!" + WORDS + "\\b)[\\w.$\\[\\]<>]+\\s+(\\w+)\\s*(\\(|=|;)");

    /**
     * @param net the client's network access, which the stand-in does not need
     * @param apiKey the user's key, null for none
     */
    public JebIoApiHelper(Net net, String apiKey) {
    }

    /**
     * Asks the assistant for better names for a body of code.
     *
     * @param type 1 for a method (the answer's "name" is the method's new name), 2 for a class (the
     *            answer's "deobmap" holds an [old name, new name] pair for each declared identifier)
     * @return the answer: {"response": {"name": ...}} or {"response": {"deobmap": [...]}}
     * @throws IOException for an unknown type
     */
    @SuppressWarnings("unchecked")
    public String queryAssistant(int type, String code) throws IOException {
        JSONObject response = new JSONObject();
        JSONArray deobmap = new JSONArray();
        for(String[] decl : declarations(code)) {
            String name = decl[0] + Strings.capitalizeFirst(decl[1]);
            if(decl[0].equals("class")) {
                name = Strings.capitalizeFirst(name);
            }
            if(type == 1 && decl[0].equals("method")) {
                response.put("name", name);
                break;
            }
            JSONArray pair = new JSONArray();
            pair.add(decl[1]);
            pair.add(name);
            deobmap.add(pair);
        }
        if(type == 2) {
            response.put("deobmap", deobmap);
        }
        else if(type != 1) {
            throw new IOException("Unknown query type: " + type);
        }
        JSONObject answer = new JSONObject();
        answer.put("response", response);
        return answer.toJSONString();
    }

    /**
     * The declarations of the code, in order: their kind ("class", "method", "field") and name.
     * Comments, constructors and static initialisers declare nothing here.
     */
    private static List<String[]> declarations(String code) {
        List<String[]> r = new ArrayList<>();
        for(String line : code.split("\n")) {
            if(line.trim().startsWith("//")) {
                continue;
            }
            Matcher m = CLASS.matcher(line);
            if(m.find()) {
                r.add(new String[] {"class", m.group(1)});
                continue;
            }
            m = MEMBER.matcher(line);
            if(m.find()) {
                r.add(new String[] {m.group(2).equals("(") ? "method" : "field", m.group(1)});
            }
        }
        return r;
    }
}
