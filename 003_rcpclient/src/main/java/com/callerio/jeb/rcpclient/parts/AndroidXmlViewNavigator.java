/*
 * Lets a user jump from an attribute value in an XML unit to the class it names in the Dex unit of
 * the enclosing APK. Only the item-based navigateTo does any work, since the address-based methods
 * always return false. The item's object must be an array whose second element is a non-empty
 * string. That string becomes a type signature, is checked against the Dex unit, and is then
 * passed to GraphicalActionExecutor.gotoAddress.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.output.IActionableItem;
import com.callerio.jeb.core.units.IAddressableUnit;
import com.callerio.jeb.core.units.IXmlUnit;
import com.callerio.jeb.core.units.code.android.IApkUnit;
import com.callerio.jeb.core.units.code.android.IDexUnit;
import com.callerio.jeb.rcpclient.IViewManager;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.actions.GraphicalActionExecutor;
import com.callerio.jeb.rcpclient.parts.units.AbstractUnitFragment;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

/**
 * The Class AndroidXmlViewNavigator allows to navigate from an XML attribute value to the Dex class
 * it references, if that class exists in the parent APK.
 * 
 */
public class AndroidXmlViewNavigator extends AbstractViewNavigator {

	private static final ILogger logger = GlobalLog.getLogger(AndroidXmlViewNavigator.class);

	public AndroidXmlViewNavigator(RcpClientContext context) {
		super(context);
	}

	@Override
	public boolean canHandleAddress(AbstractUnitFragment<?> from, String address) {
		// Returning false here means this navigator never claims plain string addresses.
		return false;
	}

	@Override
	public boolean navigateTo(AbstractUnitFragment<?> from, String address, IViewManager pman, boolean record) {
		return false;
	}

	@Override
	public boolean navigateTo(AbstractUnitFragment<?> from, IActionableItem item, IViewManager pman,
			boolean record) {
		IAddressableUnit unit = retrieveUnit(from);
		if(!(unit instanceof IXmlUnit)) {
			return false;
		}

		// The item object is expected to be an array, and index 1 holds the attribute value.
		Object o = unit.getItemObject(item.getItemId());
		if(!(o instanceof Object[])) {
			return false;
		}

		Object[] array = (Object[])o;
		if(array.length < 2 || !(array[1] instanceof String)) {
			return false;
		}

		String attrval = (String)array[1];
		if(attrval == null || attrval.isEmpty()) {
			return false;
		}

		// find the APK containing this XML unit
		IUnitCreator parent = unit.getParent();
		// Walks up the creator chain until it finds an IApkUnit; reaching the root leaves parent
		// null, and navigation is declined.
		while(parent != null && !(parent instanceof IApkUnit)) {
			parent = parent.getParent();
		}
		if(parent == null) {
			return false;
		}

		// look under this parent
		IApkUnit apk = (IApkUnit)parent;
		IDexUnit dex = apk.getDex();
		// A Dex unit that is disposed or not yet processed cannot be queried for classes, so
		// navigation stops here.
		if(dex == null || dex.isDisposed() || !dex.isProcessed()) {
			return false;
		}

		// relative class names are prefixed with the package name
		String cname;
		// A leading dot marks a relative name: with package "com.example.app", ".MainActivity"
		// becomes "com.example.app.MainActivity".
		if(attrval.startsWith(".")) {
			cname = apk.getPackageName() + attrval;
		}
		else {
			cname = attrval;
		}
		// Builds a type signature, for example "com.example.app.MainActivity" becomes
		// "Lcom/example/app/MainActivity;".
		String csig = "L" + cname.replace('.', '/') + ";";

		// the symbol exists?
		if(dex.getClass(csig) == null) {
			return false;
		}

		// The outcome of the navigation itself is returned, so a failed jump also reports false.
		return GraphicalActionExecutor.gotoAddress(context, dex, csig);
	}

}
