// Stand-in for the engine's library: a JSON parser, handing on to json-simple's. Objects parse
// into maps, arrays into lists.
package com.callerio.jeb.util.encoding.json.parser;

public class JSONParser extends org.json.simple.parser.JSONParser {
}
