/*
 * Shows a small window that reports how many bytes of a comma-separated list of
 * JAR files have been downloaded. setJarList sums the sizes first and builds the window only when
 * that sum is nonzero. getStream then wraps each download stream so that byte counts flow into
 * addBytes, which moves the bar at once. A low-priority updater thread polls the shared progress
 * field to rewrite the text label and the minimized title. close and closeNow mark the window
 * closed under showHideLock, and the updater then takes it down after a minimum display time.
 */
package sun.applet;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.StringTokenizer;

class ProgressDialog extends Frame implements ImageObserver, Runnable
{
	/**
	 * Both stay -1 until imageUpdate reports the image's height and width; the image canvas sizes
	 * itself from them.
	 */
	private int imageWidth = -1;
	private int imageHeight = -1;
	/**
	 * Common width for the label and bar canvases, computed once in layoutComponents before
	 * pack().
	 */
	private int componentWidth;
	private ThreadGroup group;
	private Thread progressUpdater;
	/**
	 * Time the window became visible; run uses it to keep the window up for at least 2000 ms.
	 */
	private long upTime;
	/**
	 * True only after createComponents ran; getStream and close skip all UI work when it is false.
	 */
	private boolean created = false;
	/**
	 * Set under showHideLock, so showDialog never starts the updater after a close has already
	 * happened.
	 */
	private boolean closed = false;
	private boolean hasImage = false;
	/**
	 * Tracked so the updater thread knows whether to put the percentage in the title bar.
	 */
	private boolean isMinimized = false;
	private Object showHideLock = new Object();
	/**
	 * Suffix after the current size in the label, e.g. " of 4KB (" when the total is known or " of
	 * Unknown" when it is not.
	 */
	private String totalStr;
	private String percentStr = percentFormatter.format(0);
	private String message = downloadingStr;
	private String titleStr;
	private String filename;
	private ImageCanvas imageCanvas;
	private ProgressBar progressBar;
	private ProgressLabel fileLabel;
	private ProgressLabel progressLabel;
	private Image image;
	private String imageStr;
	/**
	 * Sum of JAR sizes in bytes: -1 when any size was unknown, 0 when the list was empty or all
	 * sizes were zero.
	 */
	private int total;
	/**
	 * Bytes read so far, written by the stream-reading thread and polled by the updater thread
	 * without a lock.
	 */
	private int progress;
	private static NumberFormat mbFormatter = NumberFormat.getInstance();
	private static NumberFormat kbFormatter;
	private static NumberFormat percentFormatter;
	private final static int RECTANGLE_WIDTH = 10;
	private final static int RECTANGLE_HEIGHT = 15;
	private final static int MIN_TIME = 2000;
	private static String startingStr = "Starting ";
	private static String appletStr = "Applet";
	private static String downloadingStr = "Downloading program components: ";
	private static String fileStr = "Retrieving file ";
	private static String signatureStr = "Processing digital signature from ";
	private static String completeStr = "Download complete.";
	private static String dotDotDotStr = "...";
	private static String ofStr = " of ";
	private static String kbStr = "KB";
	private static String mbStr = "MB";
	private static String unknownStr = "Unknown";

	/**
	 * Megabyte values always show two decimals, while kilobyte values use the default format.
	 */
	static
	{
		mbFormatter.setMinimumFractionDigits(2);
		mbFormatter.setMaximumFractionDigits(2);
		kbFormatter = NumberFormat.getInstance();
		percentFormatter = NumberFormat.getPercentInstance();
	}

	ProgressDialog(ThreadGroup group, String imageURL, String title)
	{
		super();
		this.group = group;
		if(imageURL != null && !imageURL.equals(""))
		{
			this.hasImage = true;
			this.imageStr = imageURL;
		}
		if(title == null || title.equals(""))
		{
			title = ProgressDialog.appletStr;
		}
		this.titleStr = ProgressDialog.startingStr + title + ProgressDialog.dotDotDotStr;
	}

	/**
	 * Each token is trimmed and resolved against docBase before its size is asked for. One unknown
	 * size (-1) makes the whole total unknown and stops the loop. A zero total leaves the window
	 * uncreated, so later getStream calls return the original stream unwrapped.
	 */
	void setJarList(JARCache cache, URL docBase, String list) throws IOException
	{
		System.out.println("Getting JAR file sizes...");
		this.total = 0;
		for(StringTokenizer st = new StringTokenizer(list, ",", false); st.hasMoreTokens();)
		{
			long size = cache.getJarSize(AppletResourceLoader.getJarURL(docBase, st.nextToken().trim()));
			if(size == -1)
			{
				this.total = -1;
				break;
			}
			else
			{
				// Sizes are added as longs but stored back into an int, so the sum is held in int
				// range.
				this.total = (int)(this.total + size);
			}
		}
		if(this.total != -1)
		{
			System.out.println("Total amount of JAR data to download: " + this.total + " bytes");
		}
		else
		{
			System.out.println("Total JAR size is unknown");
		}
		if(this.total != 0)
		{
			if(this.total > 0)
			{
				this.totalStr = ProgressDialog.ofStr + getSizeString(this.total) + " (";
			}
			else if(this.total < 0)
			{
				this.totalStr = ProgressDialog.ofStr + ProgressDialog.unknownStr;
			}
			createComponents();
		}
	}

	/**
	 * Without an image, or with a malformed image URL, layout and display happen here. With one,
	 * they wait for imageUpdate to report the image's size, completion or error, so the canvas can
	 * be sized first.
	 */
	private void createComponents()
	{
		this.created = true;
		this.setResizable(false);
		this.setTitle(this.titleStr);
		this.setBackground(SystemColor.control);
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				closeNow();
			}

			public void windowIconified(WindowEvent e)
			{
				isMinimized = true;
				// While minimized the title carries the percentage, e.g. "(25%) - Starting
				// Applet...".
				if(percentStr != null)
				{
					setTitle("(" + percentStr + ") - " + titleStr);
				}
			}

			public void windowDeiconified(WindowEvent e)
			{
				isMinimized = false;
				setTitle(titleStr);
			}

		}

		);
		this.setLayout(new GridBagLayout());
		this.progressLabel = new ProgressLabel();
		this.add(this.progressLabel);
		// First label text, e.g. "Downloading program components: 0KB of 4KB (0%)".
		this.progressLabel.setText(this.message + getSizeString(0) + this.totalStr + (this.total > 0 ? this.percentStr + ")" : ""));
		this.progressBar = new ProgressBar();
		this.add(this.progressBar);
		this.fileLabel = new ProgressLabel();
		this.add(this.fileLabel);
		if(this.hasImage)
		{
			this.imageCanvas = new ImageCanvas();
			this.add(this.imageCanvas);
			try
			{
				URL url = new URL(this.imageStr);
				this.image = Toolkit.getDefaultToolkit().getImage(url);
				if(this.image != null)
				{
					// An image that another window has already loaded gets no imageUpdate, so its
					// size and completion are reported here.
					if(prepareImage(this.image, this))
					{
						imageUpdate(this.image, WIDTH | HEIGHT | ALLBITS, 0, 0, this.image.getWidth(null), this.image.getHeight(null));
					}
				}
				else
				{
					return;
				}
			}
			catch(MalformedURLException e)
			{
				imageError();
				this.hasImage = false;
				layoutComponents();
				showDialog();
			}
		}
		else
		{
			layoutComponents();
			showDialog();
		}
	}

	private void layoutComponents()
	{
		// addNotify creates the native peer so that font metrics are available before any size is
		// measured.
		this.addNotify();
		FontMetrics fm = this.getFontMetrics(this.getFont());
		// Measures text built from a fixed large sample size twice plus a 100% percentage. It pads
		// that by 5% and adds the message width, so later label text fits without the window
		// resizing.
		this.componentWidth = fm.stringWidth(getSizeString(103809024) + ProgressDialog.ofStr + getSizeString(103809024) + " (" + percentFormatter.format(1) + ")");
		this.componentWidth = (int)(this.componentWidth + this.componentWidth * 0.050);
		this.componentWidth += fm.stringWidth(this.message);
		if(this.hasImage && this.imageWidth > this.componentWidth)
		{
			this.componentWidth = this.imageWidth;
		}
		GridBagLayout g = (GridBagLayout)this.getLayout();
		GridBagConstraints c = new GridBagConstraints();
		int margin = 5;
		// Each canvas stretches across the window's width.
		c.fill = GridBagConstraints.HORIZONTAL;
		if(this.hasImage)
		{
			// Each gridy increment puts the next component on its own row: image, label, bar, file
			// label.
			c.gridy++;
			c.insets = new Insets(margin, margin, margin, margin);
			g.setConstraints(this.imageCanvas, c);
			c.insets = new Insets(0, margin, 2, margin);
		}
		else
		{
			margin = 8;
			c.insets = new Insets(10, margin, 5, margin);
		}
		c.gridy++;
		g.setConstraints(this.progressLabel, c);
		c.gridy++;
		c.insets = new Insets(0, margin, 0, margin);
		g.setConstraints(this.progressBar, c);
		c.gridy++;
		c.insets = new Insets(margin, margin, margin, margin);
		g.setConstraints(this.fileLabel, c);
		// pack() must come before centering and cacheSize, because both read the packed size.
		this.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = this.getSize();
		this.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		this.progressBar.cacheSize();
	}

	private void showDialog()
	{
		synchronized(this.showHideLock)
		{
			if(!this.closed)
			{
				// Created in the caller's thread group at minimum priority so that polling yields
				// to the download.
				this.progressUpdater = new Thread(this.group, this, "Progress Updater");
				this.progressUpdater.setPriority(Thread.MIN_PRIORITY);
				this.progressUpdater.start();
				this.setVisible(true);
				this.upTime = System.currentTimeMillis();
			}
			else
			{
				// Closed while the image loaded: the window laid out for it will never show, and
				// its peer would keep AWT, and so the caller's program, running.
				this.dispose();
			}
		}
	}

	/**
	 * Returning false stops further updates once the image is complete or has failed, after the
	 * window is laid out and shown exactly once.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
	{
		if((infoflags & HEIGHT) != 0)
		{
			this.imageHeight = height;
		}
		if((infoflags & WIDTH) != 0)
		{
			this.imageWidth = width;
		}
		if((infoflags & FRAMEBITS) != 0 || (infoflags & ALLBITS) != 0)
		{
			// Clearing imageStr keeps a later imageError from logging a load that succeeded.
			this.imageStr = null;
			layoutComponents();
			showDialog();
			return false;
		}
		if((infoflags & ERROR) != 0)
		{
			imageError();
			this.hasImage = false;
			this.image = null;
			this.imageStr = null;
			layoutComponents();
			showDialog();
			return false;
		}
		return true;
	}

	private final void imageError()
	{
		if(this.imageStr != null)
		{
			System.out.println("Could not load progress dialog image: " + this.imageStr);
		}
	}

	private void setCurrentJar(URL url)
	{
		// Keeps only the text after the last slash, e.g. "/lib/a.jar" gives "a.jar", for the label
		// and for the signature messages.
		String file = url.getFile();
		if(file.indexOf("/") != -1)
		{
			file = file.substring(file.lastIndexOf("/") + 1);
		}
		this.fileLabel.setText(ProgressDialog.fileStr + file + ProgressDialog.dotDotDotStr);
		this.filename = file;
	}

	/**
	 * Uses the filename stored by setCurrentJar, so it belongs after getStream for the same JAR.
	 */
	void startSignature()
	{
		this.fileLabel.setText(ProgressDialog.signatureStr + this.filename + ProgressDialog.dotDotDotStr);
	}

	void doneSignature()
	{
		this.fileLabel.setText(ProgressDialog.fileStr + this.filename + ProgressDialog.dotDotDotStr);
	}

	InputStream getStream(URL url, InputStream in)
	{
		if(this.created)
		{
			setCurrentJar(url);
			return new ProgressInputStream(in, this);
		}
		return in;
	}

	void addBytes(long b)
	{
		this.progress = (int)(this.progress + b);
		// Clamped only when the total is known, so the bar never goes past full. With an unknown
		// total, progress just keeps growing.
		if(this.total > 0 && this.progress > this.total)
		{
			this.progress = this.total;
		}
		this.progressBar.setProgress(this.progress);
	}

	/**
	 * Fills the bar and marks the window closed but does not hide it; the updater thread does the
	 * hiding after its final passes.
	 */
	void close()
	{
		synchronized(this.showHideLock)
		{
			if(this.created)
			{
				this.progress = this.total;
				this.progressBar.setProgress(this.total);
				this.fileLabel.setText(completeStr);
			}
			this.closed = true;
		}
	}

	private void closeNow()
	{
		synchronized(this.showHideLock)
		{
			this.setVisible(false);
			this.closed = true;
		}
	}

	/**
	 * Sizes of 1,024,000 bytes or more are shown in MB with two decimals, e.g. 2,097,152 gives
	 * "2.00MB". Smaller sizes use integer division, e.g. 5000 gives 4 and "4KB".
	 */
	private static final String getSizeString(long size)
	{
		String sizeStr;
		if(size >= 1024000)
		{
			sizeStr = mbFormatter.format(1.0 * size / (1.0 * 1024 * 1024)) + mbStr;
		}
		else
		{
			sizeStr = kbFormatter.format(size / 1024) + kbStr;
		}
		return sizeStr;
	}

	public void run()
	{
		int last = 0;
		int current = 0;
		int lastPercent = 0;
		int currentPercent = 0;
		// Polls every 200 ms while open. Once closed it makes two more passes without sleeping, so
		// the final progress set by close() is shown before the loop ends.
		for(int passesLeft = 2; passesLeft > 0; )
		{
			last = current;
			current = this.progress;
			if(current != last)
			{
				if(this.total > 0)
				{
					lastPercent = currentPercent;
					// Example: current 500 of total 2000 gives 25, so percentStr becomes "25%".
					// The text only changes when the whole percent changes.
					currentPercent = (int)((current / (1.0 * this.total)) * 100);
					if(lastPercent != currentPercent)
					{
						this.percentStr = percentFormatter.format(1.0 * currentPercent / 100.0);
						if(this.isMinimized)
						{
							setTitle("(" + this.percentStr + ") - " + this.titleStr);
						}
					}
					this.progressLabel.setText(this.message + getSizeString(current) + this.totalStr + this.percentStr + ")");
				}
				else
				{
					this.progressLabel.setText(this.message + getSizeString(this.progress) + this.totalStr);
				}
			}
			if(!this.closed)
			{
				try
				{
					Thread.sleep(200);
				}
				catch(InterruptedException ie)
				{
				}
			}
			else
			{
				passesLeft--;
			}
		}

		// If the window appeared less than 2000 ms ago, the thread sleeps for the rest. This keeps
		// a fast download from flashing the window. If the window was never shown, upTime is 0 and
		// no wait happens.
		long now = System.currentTimeMillis();
		if(now - this.upTime < ProgressDialog.MIN_TIME)
		{
			try
			{
				Thread.sleep(ProgressDialog.MIN_TIME - (now - this.upTime));
			}
			catch(InterruptedException ie)
			{
			}
		}

		this.setVisible(false);
		if(this.image != null)
		{
			this.image.flush();
		}
		// Drops the references so the thread group and thread can be collected once run returns.
		this.group = null;
		this.progressUpdater = null;
	}

	class ImageCanvas extends Canvas
	{
		public void paint(Graphics g)
		{
			Dimension size = this.getSize();
			// The image is centered horizontally using the reported imageWidth and drawn at the
			// top.
			g.drawImage(ProgressDialog.this.image, (size.width - ProgressDialog.this.imageWidth) / 2, 0, this);
		}

		public Dimension getPreferredSize()
		{
			return new Dimension(ProgressDialog.this.imageWidth, ProgressDialog.this.imageHeight);
		}

	}


	class ProgressBar extends Canvas
	{
		int numRects;
		int maxRects;
		int width;
		int height;

		/**
		 * Must run after pack(), since it caches the laid-out size. Example: width 203 leaves 201
		 * inner pixels, giving 20 full 10-pixel cells plus a remainder of 1, so maxRects is 21.
		 */
		public void cacheSize()
		{
			Dimension size = this.getSize();
			this.width = size.width;
			this.height = size.height;
			this.maxRects = (this.width - 2) / ProgressDialog.RECTANGLE_WIDTH;
			if((this.width - 2) % ProgressDialog.RECTANGLE_WIDTH != 0)
			{
				this.maxRects++;
			}
		}

		public void paint(Graphics g)
		{
			g.setColor(this.getBackground());
			g.draw3DRect(0, 0, this.width - 1, this.height - 1, false);
			g.setColor(SystemColor.textHighlight);
			int n = this.numRects;
			// When full, the last cell is drawn separately with only the leftover width, so the
			// fill does not overrun the border.
			if(n == this.maxRects)
			{
				n--;
			}
			for(int i = 0; i < n; i++)
			{
				g.fillRect(i * ProgressDialog.RECTANGLE_WIDTH + 1, 1, ProgressDialog.RECTANGLE_WIDTH -1, ProgressDialog.RECTANGLE_HEIGHT);
			}
			if(this.numRects == this.maxRects)
			{
				g.fillRect(n * ProgressDialog.RECTANGLE_WIDTH + 1, 1, this.width - 2 - n * ProgressDialog.RECTANGLE_WIDTH, ProgressDialog.RECTANGLE_HEIGHT);
			}
		}

		public Dimension getPreferredSize()
		{
			Dimension dim = new Dimension();
			dim.width = ProgressDialog.this.componentWidth;
			dim.height = ProgressDialog.RECTANGLE_HEIGHT + 2;
			return dim;
		}

		/**
		 * Example: inner width 201, total 1000, progress 250 gives 201*250/(1000*10) = 5 cells.
		 * Any nonzero progress shows at least one cell. Only the strip of cells that changed is
		 * repainted.
		 */
		void setProgress(long progress)
		{
			int prevRect = this.numRects;
			if(ProgressDialog.this.total == 0)
			{
				this.numRects = 0;
			}
			else if(progress >= ProgressDialog.this.total)
			{
				this.numRects = this.maxRects;
			}
			else
			{
				this.numRects = (int)(((this.width - 2) * progress) / ((long)ProgressDialog.this.total * ProgressDialog.RECTANGLE_WIDTH));
			}
			if(progress > 0 && this.numRects == 0)
			{
				this.numRects = 1;
			}
			if(prevRect == this.numRects)
			{
				return;
			}
			if(prevRect > this.numRects)
			{
				this.repaint(this.numRects * ProgressDialog.RECTANGLE_WIDTH + 1, 1, (prevRect - this.numRects) * ProgressDialog.RECTANGLE_WIDTH - 1, ProgressDialog.RECTANGLE_HEIGHT);
			}
			else
			{
				this.repaint(prevRect * ProgressDialog.RECTANGLE_WIDTH + 1, 1, (this.numRects - prevRect) * ProgressDialog.RECTANGLE_WIDTH - 1, ProgressDialog.RECTANGLE_HEIGHT);
			}
		}

	}


	class ProgressLabel extends Canvas
	{
		String progressStr = "";
		int baseline;

		public void paint(Graphics g)
		{
			g.drawString(this.progressStr, 0, this.baseline);
		}

		/**
		 * Also sets baseline as a side effect. paint relies on this having run during pack() to
		 * place the text below the leading and ascent.
		 */
		public Dimension getPreferredSize()
		{
			Dimension dim = new Dimension();
			FontMetrics fm = this.getFontMetrics(this.getFont());
			dim.height = fm.getLeading() + fm.getMaxAscent() + fm.getMaxDescent();
			this.baseline = fm.getLeading() + fm.getMaxAscent();
			dim.width = ProgressDialog.this.componentWidth;
			return dim;
		}

		public void setText(String s)
		{
			this.progressStr = s;
			this.repaint();
		}

	}


}
