/*
 * Answers how many bytes a JAR's download will bring, asked of the URL's connection without
 * reading the body: an http URL is asked with a HEAD request. The answer is -1 where the
 * connection does not say, as with a chunked HTTP reply.
 */
package sun.applet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class JARCache
{
	/**
	 * Opening the stream, only to close it, makes a missing JAR throw for file and http URLs alike.
	 */
	long getJarSize(URL url) throws IOException
	{
		URLConnection conn = url.openConnection();
		if(conn instanceof HttpURLConnection)
		{
			((HttpURLConnection)conn).setRequestMethod("HEAD");
		}
		long size = conn.getContentLengthLong();
		conn.getInputStream().close();
		return size;
	}
}
