/*
 * The library's example: does an applet loader's part for a JAR list. Each JAR is downloaded
 * through the dialog, then looked through for code signers.
 */
package sun.applet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

class ProgressDialogExample
{
	public static void main(String[] args) throws Exception
	{
		if(args.length < 2)
		{
			System.out.println("Usage: java sun.applet.ProgressDialogExample docBase jar1,jar2,... [imageURL [title]]");
			return;
		}
		URL docBase = new URL(args[0]);
		// The third and fourth arguments, when given, are the image URL and the title; a missing
		// one is passed as null.
		ProgressDialog dialog = new ProgressDialog(Thread.currentThread().getThreadGroup(), args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
		// The whole list goes to the dialog before any JAR is read, so that it can total their
		// sizes first; a missing JAR or bad name throws here.
		dialog.setJarList(new JARCache(), docBase, args[1]);
		for(StringTokenizer st = new StringTokenizer(args[1], ",", false); st.hasMoreTokens();)
		{
			// Trimming lets a list written as "a.jar, b.jar" resolve each name without its space.
			URL url = AppletResourceLoader.getJarURL(docBase, st.nextToken().trim());
			byte[] data;
			// Reading through the stream the dialog hands back is what moves its bar, so the JAR
			// is first read whole into memory this way and only then parsed.
			try(InputStream in = dialog.getStream(url, url.openStream()))
			{
				data = in.readAllBytes();
			}
			int entries = 0;
			Set<String> subjects = new LinkedHashSet<String>();
			try(JarInputStream jar = new JarInputStream(new ByteArrayInputStream(data)))
			{
				for(JarEntry entry; (entry = jar.getNextJarEntry()) != null; entries++)
				{
					// An entry's signers are known only once it has been read whole.
					jar.readAllBytes();
					if(entry.getCodeSigners() != null)
					{
						for(CodeSigner signer : entry.getCodeSigners())
						{
							// Only the first certificate of each signer's path is taken, and the
							// set keeps each subject once, in the order first met, across all
							// entries.
							subjects.add(((X509Certificate)signer.getSignerCertPath().getCertificates().get(0)).getSubjectX500Principal().getName());
						}
					}
				}
			}
			if(!subjects.isEmpty())
			{
				// Between these two calls the dialog's status line names the signature being
				// processed instead of the file.
				dialog.startSignature();
				for(String subject : subjects)
				{
					System.out.println("Signed by " + subject);
				}
				dialog.doneSignature();
			}
			System.out.println(url + ": " + data.length + " bytes, " + entries + " entries");
		}
		// The window stays up for about two seconds after close, so this polls until it is hidden
		// before disposing it.
		dialog.close();
		while(dialog.isVisible())
		{
			Thread.sleep(100);
		}
		dialog.dispose();
	}
}
