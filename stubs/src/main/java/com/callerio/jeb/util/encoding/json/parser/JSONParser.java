// Stand-in for the engine's library: a JSON parser, handing on to json-simple.
package com.callerio.jeb.util.encoding.json.parser;

import java.text.ParseException;

public class JSONParser {
    /**
     * Parse a JSON text: an object gives a Map, an array a List, and the other values String,
     * Long, Double, Boolean or null.
     * 
     * @throws ParseException if the text is not valid JSON
     */
    public Object parse(String s) throws ParseException {
        try {
            return new org.json.simple.parser.JSONParser().parse(s);
        }
        catch(org.json.simple.parser.ParseException e) {
            throw new ParseException(e.toString(), e.getPosition());
        }
    }
}
