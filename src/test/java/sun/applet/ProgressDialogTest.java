/*
 * JUnit tests that drive ProgressDialog against JARs of zero bytes in a temporary folder and,
 * where a size must be unknown or an image slow, a local HttpServer. Each test opens its dialogs
 * through open(), which hands the list to setJarList and keeps the dialog for @After to close and
 * dispose. Components are read by index: 0 is the progress label, 1 the bar, 2 the status label, 3
 * the image. Bar and status label are checked straight after a call, while the progress label and
 * the title change later and are polled with waitFor.
 */
package sun.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgressDialogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private URL docBase;
	/**
	 * Every dialog made through open() is kept here, so that it is closed and disposed even when
	 * its test fails.
	 */
	private List<ProgressDialog> dialogs = new ArrayList<>();
	/**
	 * Set only by tests that call serve; a second serve in one test would replace it.
	 */
	private HttpServer server;

	@Before
	public void writeJars() throws Exception
	{
		// The temporary folder's file URL, so that plain names in a list resolve to the JARs
		// written below.
		this.docBase = this.tmp.getRoot().toURI().toURL();
		// 120KB and 221KB: reading a.jar whole makes 35% of 341KB.
		Files.write(this.tmp.newFile("a.jar").toPath(), new byte[120 * 1024]);
		Files.write(this.tmp.newFile("b.jar").toPath(), new byte[221 * 1024]);
	}

	@After
	public void disposeDialogs()
	{
		if(this.server != null)
		{
			this.server.stop(0);
		}
		for(ProgressDialog d : this.dialogs)
		{
			d.close();
			d.dispose();
		}
	}

	private ProgressDialog open(String image, String title, String list) throws Exception
	{
		// A null image means no picture, and a null title gives the "Applet" wording seen in the
		// title test.
		ProgressDialog d = new ProgressDialog(Thread.currentThread().getThreadGroup(), image, title);
		this.dialogs.add(d);
		d.setJarList(new JARCache(), this.docBase, list);
		return d;
	}

	private String serve(String path, HttpHandler handler) throws Exception
	{
		// Port 0 lets the system pick a free port, and the returned URL carries the one actually
		// bound.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", handler);
		this.server.start();
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}

	private File png() throws Exception
	{
		File png = this.tmp.newFile("logo.png");
		// Its 60 by 30 pixels give the 30-pixel height the image tests expect.
		ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		return png;
	}

	private static String text(ProgressDialog d, int index)
	{
		return ((ProgressDialog.ProgressLabel)d.getComponent(index)).progressStr;
	}

	private static ProgressDialog.ProgressBar bar(ProgressDialog d)
	{
		return (ProgressDialog.ProgressBar)d.getComponent(1);
	}

	private void download(ProgressDialog d, String name) throws Exception
	{
		// An absolute URL, such as one from serve, stays itself against docBase.
		URL url = new URL(this.docBase, name);
		try(InputStream in = d.getStream(url, url.openStream()))
		{
			in.readAllBytes();
		}
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 20 ms for up to five seconds; fail throws, which ends the loop.
		for(long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
		{
			if(System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
		}
	}

	@Test
	public void knownTotalOpensWindowWithSummedSize() throws Exception
	{
		ProgressDialog d = open(null, "Test", "a.jar, b.jar");
		assertTrue(d.isVisible());
		// 120KB plus 221KB gives the 341KB total.
		assertEquals("Downloading program components: 0KB of 341KB (0%)", text(d, 0));
	}

	@Test
	public void unknownSizeMakesTotalUnknownAndStopsTheList() throws Exception
	{
		// HEAD gets the headers alone and GET gets 5000 bytes; neither reply carries a length.
		String url = serve("/c.jar", x ->
		{
			// Length 0 makes the reply chunked, so no Content-Length is sent.
			x.sendResponseHeaders(200, 0);
			if(x.getRequestMethod().equals("GET"))
			{
				x.getResponseBody().write(new byte[5000]);
			}
			x.close();
		});
		// missing.jar would throw if it were still asked for after the unknown size.
		ProgressDialog d = open(null, null, "a.jar," + url + ",missing.jar");
		assertTrue(d.isVisible());
		// a.jar's known 120KB is dropped once one size is unknown, and only the KB read so far is
		// shown.
		assertEquals("Downloading program components: 0KB of Unknown", text(d, 0));
		download(d, url);
		// 5000 bytes over 1024 is 4.88, shown as 4KB.
		waitFor("unknown-total label", () -> text(d, 0).equals("Downloading program components: 4KB of Unknown"));
		d.close();
		// Closing fills the bar even though the total was never known.
		assertEquals(bar(d).maxRects, bar(d).numRects);
	}

	@Test
	public void zeroTotalOpensNoWindowAndLeavesStreamsUnwrapped() throws Exception
	{
		this.tmp.newFile("empty.jar");
		// An empty list and a zero-byte JAR both give a total of 0.
		for(String list : new String[] {"", "empty.jar"})
		{
			ProgressDialog d = open(null, null, list);
			InputStream in = new ByteArrayInputStream(new byte[10]);
			// With a zero total the same stream comes back unwrapped, so reading it counts
			// nothing.
			assertSame(in, d.getStream(new URL(this.docBase, "a.jar"), in));
			assertFalse(d.isDisplayable());
		}
	}

	@Test
	public void setJarListPassesOnErrors() throws Exception
	{
		try
		{
			// a.jar is accepted, then the FileNotFoundException for missing.jar reaches the
			// caller.
			open(null, null, "a.jar,missing.jar");
			fail("missing JAR accepted");
		}
		catch(FileNotFoundException e)
		{
		}
		try
		{
			// The unknown "nosuch" protocol makes the URL constructor throw.
			open(null, null, "nosuch:a.jar");
			fail("malformed name accepted");
		}
		catch(MalformedURLException e)
		{
		}
	}

	@Test
	public void readingMovesBarAtOnceAndUpdaterRewritesLabels() throws Exception
	{
		ProgressDialog d = open(null, null, "a.jar,b.jar");
		download(d, "a.jar");
		// The product is taken before dividing: with 40 cells, 40 * 120 / 341 gives 14.
		assertEquals(bar(d).maxRects * 120 / 341, bar(d).numRects);
		// 120 of 341 is 35.19%, shown as 35%.
		waitFor("progress label", () -> text(d, 0).equals("Downloading program components: 120KB of 341KB (35%)"));
		assertEquals("Retrieving file a.jar...", text(d, 2));
	}

	@Test
	public void signatureLineAndBack() throws Exception
	{
		ProgressDialog d = open(null, null, "a.jar");
		download(d, "a.jar");
		d.startSignature();
		assertEquals("Processing digital signature from a.jar...", text(d, 2));
		d.doneSignature();
		assertEquals("Retrieving file a.jar...", text(d, 2));
	}

	@Test
	public void closeFillsBarAndKeepsWindowUpTwoSeconds() throws Exception
	{
		ProgressDialog d = open(null, null, "a.jar,b.jar");
		// Taken before close, so the check below allows 1900 ms, a little under two seconds, for
		// timer slack.
		long shown = System.currentTimeMillis();
		d.close();
		assertEquals(bar(d).maxRects, bar(d).numRects);
		assertEquals("Download complete.", text(d, 2));
		waitFor("full label", () -> text(d, 0).equals("Downloading program components: 341KB of 341KB (100%)"));
		assertTrue(d.isVisible());
		waitFor("window down", () -> !d.isVisible());
		assertTrue(System.currentTimeMillis() - shown >= 1900);
	}

	@Test
	public void closeButtonTakesWindowDownAtOnce() throws Exception
	{
		ProgressDialog d = open(null, null, "a.jar");
		// A closing event from the window takes it down at once, without the two-second wait
		// close() keeps.
		d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
		assertFalse(d.isVisible());
	}

	@Test
	public void minimisedTitleCarriesPercentage() throws Exception
	{
		ProgressDialog d = open(null, null, "a.jar,b.jar");
		assertEquals("Starting Applet...", d.getTitle());
		d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_ICONIFIED));
		// While iconified the title carries the percentage in front, and it is dropped again on
		// restore.
		assertEquals("(0%) - Starting Applet...", d.getTitle());
		download(d, "a.jar");
		waitFor("title with percentage", () -> d.getTitle().equals("(35%) - Starting Applet..."));
		d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_DEICONIFIED));
		assertEquals("Starting Applet...", d.getTitle());
		assertEquals("Starting Test...", open(null, "Test", "a.jar").getTitle());
	}

	@Test
	public void imageStandsAboveLabel() throws Exception
	{
		String url = png().toURI().toString();
		ProgressDialog d = open(url, null, "a.jar");
		// The window may show only after the image arrives, so its visibility is polled first.
		waitFor("window", d::isVisible);
		Component image = d.getComponent(3);
		assertEquals(30, image.getHeight());
		// The image's bottom edge must not reach below the top of the progress label.
		assertTrue(image.getY() + 30 <= d.getComponent(0).getY());
		// The second window finds the image already loaded by the first.
		ProgressDialog second = open(url, null, "a.jar");
		waitFor("second window", second::isVisible);
		assertEquals(30, second.getComponent(3).getHeight());
	}

	@Test
	public void closedBeforeImageLoadsLetsWindowGo() throws Exception
	{
		File png = png();
		CountDownLatch closed = new CountDownLatch(1);
		String url = serve("/logo.png", x ->
		{
			try
			{
				// The reply is held back until the dialog has been closed, so the image arrives
				// only after close.
				closed.await();
			}
			catch(InterruptedException e)
			{
			}
			x.sendResponseHeaders(200, png.length());
			Files.copy(png.toPath(), x.getResponseBody());
			x.close();
		});
		ProgressDialog d = open(url, null, "a.jar");
		d.close();
		closed.countDown();
		waitFor("layout", () -> d.getComponent(3).getHeight() == 30);
		// Once the late image is laid out the window must still go, no longer displayable.
		waitFor("window let go", () -> !d.isDisplayable());
		assertFalse(d.isVisible());
	}

	@Test
	public void badImageIsReportedAndWindowShowsWithoutIt() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured to find the dialog's error line and restored in finally.
		System.setOut(new PrintStream(printed, true));
		try
		{
			// A file that does not exist and a string with a space and no scheme each fail to
			// load.
			for(String image : new String[] {new File(this.tmp.getRoot(), "missing.png").toURI().toString(), "logo png"})
			{
				ProgressDialog d = open(image, null, "a.jar");
				waitFor("window for " + image, d::isVisible);
				assertTrue(printed.toString().contains("Could not load progress dialog image: " + image));
				// A failed image leaves its component with no height, taking no space above the
				// label.
				assertTrue(d.getComponent(3).getHeight() <= 0);
			}
		}
		finally
		{
			System.setOut(out);
		}
	}

	@Test
	public void fullBarFillsItsLastCell() throws Exception
	{
		// An empty list opens no window; the bar is made from that dialog and painted straight
		// into an image.
		ProgressDialog.ProgressBar bar = open(null, null, "").new ProgressBar();
		bar.setSize(412, 17);
		bar.cacheSize();
		bar.numRects = bar.maxRects;
		BufferedImage img = new BufferedImage(412, 17, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.MAGENTA);
		g.fillRect(0, 0, 412, 17);
		bar.paint(g);
		// The magenta background shows any pixel the bar leaves unpainted; (410, 8) lies in the
		// last cell, next to the right edge, and must take the highlight colour.
		assertEquals(SystemColor.textHighlight.getRGB(), img.getRGB(410, 8));
	}
}
