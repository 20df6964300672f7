// Stand-in for the analysis engine: the type of properties whose values are paths of folders.
package com.callerio.jeb.core.properties;

public interface IPropertyTypePath extends IPropertyTypeString {
}
