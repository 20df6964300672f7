// Stand-in for the engine's library: the client's online-services helper. This stand-in
// contacts no server: queries are answered on this machine.
package com.callerio.jeb.client.jebio;

import com.callerio.jeb.util.net.Net;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JebIoApiHelper {
    /** A method whose body only returns a field: "a() { return this.b; }". */
    private static final Pattern GETTER = Pattern
            .compile("(\\w+)\\s*\\(\\s*\\)\\s*\\{\\s*return\\s+(?:this\\.)?(\\w+)\\s*;\\s*\\}");
    /** A method whose body only sets a field to its parameter: "a(int x) { this.b = x; }". */
    private static final Pattern SETTER = Pattern.compile(
            "(\\w+)\\s*\\(\\s*(?:final\\s+)?[\\w.$<>\\[\\]]+\\s+(\\w+)\\s*\\)\\s*\\{\\s*(?:this\\.)?(\\w+)\\s*=\\s*\\2\\s*;\\s*\\}");

    /**
     * @param net the network utility (not used: nothing leaves this machine)
     * @param apiKey the key for the services (not used), or null
     */
    public JebIoApiHelper(Net net, String apiKey) {
    }

    /**
     * Ask for better names for the code of a method (query type 1) or a class (type 2). Names are
     * proposed for accessors: a method that only returns a field is named "getField", one that
     * only sets a field to its parameter "setField".
     * 
     * @return the JSON answer: {"response": {"name": ...}} for a method (no name if there is no
     *         proposal), {"response": {"deobmap": [[current, proposed], ...]}} for a class
     * @throws IOException on an unknown query type
     */
    @SuppressWarnings("unchecked")
    public String queryAssistant(int qtype, String code) throws IOException {
        JSONObject response = new JSONObject();
        if(qtype == 1) {
            String[] p = propose(code, 0);
            if(p != null) {
                response.put("name", p[1]);
            }
        }
        else if(qtype == 2) {
            JSONArray deobmap = new JSONArray();
            int pos = 0;
            String[] p;
            while((p = propose(code, pos)) != null) {
                JSONArray pair = new JSONArray();
                pair.add(p[0]);
                pair.add(p[1]);
                deobmap.add(pair);
                pos = Integer.parseInt(p[2]);
            }
            response.put("deobmap", deobmap);
        }
        else {
            throw new IOException("Unknown query type: " + qtype);
        }
        JSONObject root = new JSONObject();
        root.put("response", response);
        return root.toJSONString();
    }

    /**
     * The first accessor at or after pos whose name differs from the proposed one.
     * 
     * @return current name, proposed name, end offset of the method; or null
     */
    private static String[] propose(String code, int pos) {
        Matcher g = GETTER.matcher(code);
        Matcher s = SETTER.matcher(code);
        while(true) {
            boolean hasG = g.find(pos);
            boolean hasS = s.find(pos);
            if(!hasG && !hasS) {
                return null;
            }
            Matcher m = !hasS || hasG && g.start() <= s.start() ? g : s;
            String field = m == g ? g.group(2) : s.group(3);
            String name = (m == g ? "get" : "set") + Character.toUpperCase(field.charAt(0)) + field.substring(1);
            pos = m.end();
            if(!name.equals(m.group(1))) {
                return new String[]{m.group(1), name, Integer.toString(pos)};
            }
        }
    }
}
