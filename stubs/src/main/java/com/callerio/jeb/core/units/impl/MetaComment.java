// Stand-in for the analysis engine: a note attached to an address, apart from the user's
// comments. The stand-in engine makes none.
package com.callerio.jeb.core.units.impl;

public class MetaComment {
}
