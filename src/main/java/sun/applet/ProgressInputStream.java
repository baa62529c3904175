/*
 * Reads through to the wrapped stream and hands each count of bytes read to the dialog, so that
 * its bar moves at once.
 */
package sun.applet;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class ProgressInputStream extends FilterInputStream
{
	private ProgressDialog dialog;

	ProgressInputStream(InputStream in, ProgressDialog dialog)
	{
		super(in);
		this.dialog = dialog;
	}

	public int read() throws IOException
	{
		int b = super.read();
		if(b != -1)
		{
			this.dialog.addBytes(1);
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = super.read(b, off, len);
		if(n > 0)
		{
			this.dialog.addBytes(n);
		}
		return n;
	}
}
