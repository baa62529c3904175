/*
 * Resolves the names of an applet's JAR list against its docBase.
 */
package sun.applet;

import java.net.MalformedURLException;
import java.net.URL;

class AppletResourceLoader
{
	/**
	 * Example: "a.jar" against "http://127.0.0.1:8000/applets/" gives
	 * "http://127.0.0.1:8000/applets/a.jar"; an absolute URL stays itself.
	 */
	static URL getJarURL(URL docBase, String name) throws MalformedURLException
	{
		return new URL(docBase, name);
	}
}
