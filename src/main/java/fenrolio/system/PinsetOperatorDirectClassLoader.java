/*
 * Loads classes from the given URLs, with the system class loader as parent.
 */
package fenrolio.system;

import java.net.URL;
import java.net.URLClassLoader;

public class PinsetOperatorDirectClassLoader extends URLClassLoader{
	public PinsetOperatorDirectClassLoader(URL[] urls){super(urls);}
}
