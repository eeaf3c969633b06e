package ach;

import static org.junit.Assert.*;

import ach.image.EMemImageSource;
import ach.image.PrintDialog;
import ach.image.PrintImage;
import ach.image.PrintImage2;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.print.*;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class PrintTest {

	/** The printer: renders the pages of the Book it is handed into images; it has no dialog. */
	static class PageRecorder extends PrinterJob {
		Pageable book;
		int prints;
		List<BufferedImage> pages = new ArrayList<>();

		public void setPageable(Pageable document) { book = document; }
		public void print() throws PrinterException {
			prints++;
			// One image per page of the book, each the size of that page's format in points, so
			// pages are read at 72 dots per inch.
			for (int i = 0; i < book.getNumberOfPages(); i++) {
				PageFormat pf = book.getPageFormat(i);
				BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = page.createGraphics();
				// The paper starts white, so anything else on the page counts as drawn.
				g.setColor(Color.white);
				g.fillRect(0, 0, page.getWidth(), page.getHeight());
				book.getPrintable(i).print(g, pf, i);
				g.dispose();
				pages.add(page);
			}
		}
		/**
		 * A copy, so changes to the returned format leave the caller's one alone.
		 */
		public PageFormat defaultPage(PageFormat page) { return (PageFormat) page.clone(); }
		/**
		 * Both dialogs fail the test: the code under test must print to the job it is handed
		 * without asking.
		 */
		public boolean printDialog() { throw new AssertionError("system print dialog opened"); }
		public PageFormat pageDialog(PageFormat page) { throw new AssertionError("system page dialog opened"); }
		public PageFormat validatePage(PageFormat page) { return page; }
		/**
		 * Only a Pageable is expected; a Printable set directly fails the test.
		 */
		public void setPrintable(Printable painter) { fail(); }
		public void setPrintable(Printable painter, PageFormat format) { fail(); }
		public void setCopies(int copies) {}
		public int getCopies() { return 1; }
		public String getUserName() { return ""; }
		public void setJobName(String jobName) {}
		public String getJobName() { return ""; }
		public void cancel() {}
		public boolean isCancelled() { return false; }
	}

	/** The printer of Java 1.1: one page of its own to draw on. */
	static class PageJob extends PrintJob {
		BufferedImage page = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);

		/**
		 * Every call draws on the same image, so all drawing lands on the one page.
		 */
		public Graphics getGraphics() { return page.getGraphics(); }
		public Dimension getPageDimension() { return new Dimension(100, 100); }
		public int getPageResolution() { return 72; }
		public boolean lastPageFirst() { return false; }
		public void end() {}
	}

	@Test(timeout = 30000)
	public void aPrintImageHandedAJobPrintsIntoTheGivenArea() throws Exception {
		EMemImageSource source = (EMemImageSource) TestViewer.image(40, 20).getSource();
		PageJob job = new PageJob();
		new PrintImage(new Frame(), source, new Rectangle(10, 10, 40, 20), job).run();
		// The area starts at (10, 10), so red covers x 10 to 29 and blue x 30 to 49. x 60 stays
		// unpainted black, and the mask drops alpha.
		assertEquals(0xff0000, job.page.getRGB(15, 25) & 0xffffff);
		assertEquals(0x0000ff, job.page.getRGB(45, 25) & 0xffffff);
		assertEquals(0, job.page.getRGB(60, 25) & 0xffffff);
		PageRecorder printer = new PageRecorder();
		new PrintImage2(new Frame(), source, new Rectangle(10, 10, 40, 20), printer).run();
		assertEquals(1, printer.pages.size());
	}

	@Test(timeout = 30000)
	public void batchPrintPrintsTheTurnedImageInsideTheMarginsAndEndsTheJob() throws Exception {
		ImagePanel panel = TestViewer.panel(TestViewer.image(40, 20), "");
		PageRecorder job = new PageRecorder();
		panel.batchPrint(job, 72, "ALL");
		assertEquals(1, job.prints);
		assertEquals(1, job.pages.size());
		BufferedImage page = job.pages.get(0);
		// bounds of what was drawn
		Rectangle drawn = null;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++)
				if ((page.getRGB(x, y) & 0xffffff) != 0xffffff)
					drawn = drawn == null ? new Rectangle(x, y, 1, 1) : drawn.union(new Rectangle(x, y, 1, 1));
		assertNotNull(drawn);
		// margins in 1/100 mm, at 72 dots per inch
		assertTrue(drawn.x >= panel.getIntProp("LEFTMARGIN", 500) * 72 / 2540);
		assertTrue(drawn.y >= panel.getIntProp("TOPMARGIN", 500) * 72 / 2540);
		assertTrue(drawn.x + drawn.width <= page.getWidth() - panel.getIntProp("RIGHTMARGIN", 500) * 72 / 2540);
		assertTrue(drawn.y + drawn.height <= page.getHeight() - panel.getIntProp("BOTTOMMARGIN", 1000) * 72 / 2540);
		// the wide image is turned a quarter to the left on the upright page: blue above, red below
		assertEquals(2 * drawn.width, drawn.height, 2);
		// Turned, the 40 x 20 image stands 20 wide and 40 high, so its height is twice its width.
		// The samples are taken a quarter and three quarters down its middle column.
		int cx = drawn.x + drawn.width / 2;
		assertEquals(0x0000ff, page.getRGB(cx, drawn.y + drawn.height / 4) & 0xffffff);
		assertEquals(0xff0000, page.getRGB(cx, drawn.y + drawn.height * 3 / 4) & 0xffffff);
		// the job is finished: later page loads (here ones that fail) print nothing more
		for (int i = 0; i < 3; i++)
			panel.imageProducerUpdate(null, "no page", panel.imgInfo);
		assertEquals(1, job.prints);
	}

	@Test(timeout = 30000)
	public void pageSelectionGivesTheNextSelectedPageOrTheEnd() throws Exception {
		ImagePanel panel = TestViewer.panel(TestViewer.image(20, 10), "");
		panel.imgInfo.numPages = 5;
		assertEquals(1, panel.nextPageFromPrintPageSelection("ALL", 0));
		assertEquals(5, panel.nextPageFromPrintPageSelection("all", 4));
		assertEquals(-1, panel.nextPageFromPrintPageSelection("ALL", 5));
		// The x is skipped and 2-3 is a range. 9 lies past the 5 pages, so the walk ends with -1.
		String selection = "x 2-3;5,9";
		int[] expected = {2, 3, 5, -1};
		int page = 0;
		for (int next : expected)
			assertEquals(next, page = panel.nextPageFromPrintPageSelection(selection, page));
		assertEquals(4, panel.nextPageFromPrintPageSelection("1-2 4", 2));
		// Only pages after the current one are given, so 2, listed after 3, is not returned.
		assertEquals(-1, panel.nextPageFromPrintPageSelection("3,2", 3));
	}

	@Test(timeout = 30000)
	public void unregisteredPrintDialogShowsOnlyTheRefusalAndCancel() throws Exception {
		TestViewer.start();
		PrintDialog dialog = new PrintDialog(new Frame(), Strings.PRINT_DIALOG_TITLE, 200, 100, 96, 72,
				TestViewer.image(200, 100), new Hashtable());
		Component[] parts = dialog.getComponents();
		assertEquals(2, parts.length);
		assertEquals(Strings.unregisteredMessage, ((Label) parts[0]).getText());
		Button cancel = (Button) parts[1];
		assertEquals(PrintDialogLocal.s_cancel, cancel.getLabel().trim());
		// Shown from the event thread so that a modal show cannot hold the test thread, which then
		// presses Cancel.
		EventQueue.invokeLater(() -> dialog.setVisible(true));
		while (!dialog.isShowing())
			Thread.sleep(50);
		cancel.dispatchEvent(new ActionEvent(cancel, ActionEvent.ACTION_PERFORMED, cancel.getLabel()));
		while (dialog.isShowing())
			Thread.sleep(50);
		assertNull(dialog.getPrintArea());
	}
}
