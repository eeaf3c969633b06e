/*
 * Prints one image through the java.awt.print PrinterJob API, and PrintImage hands work to it on
 * Java 1.2 and later. run() gets a job and shows its native print dialog unless a job was
 * supplied. When no print area is set, it adjusts the shared options (margins, rotation index,
 * page size name) and shows PrintDialog, whose area, paper size and resolution shape the
 * PageFormat and may shrink the image. The image is then printed through an ImagePrinter, or the
 * job goes to a BatchPrinter when a page range was chosen, while FORCEJDK11PRINTJOB set in the
 * dialog hands the work back to PrintImage. The static helpers let callers build a Book page by
 * page with printImage and print it with printBook, with the job and book passed as Object.
 */
package ach.image;

import ach.OkBox;
import ach.Strings;
import app.file.pr;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Hashtable;

import netscape.security.PrivilegeManager;

/*** To automatically format and print the specified image. */

public class PrintImage2 implements Runnable {

  /* Variables */

  private EMemImageSource source;
  private Frame           frame;
  private Hashtable       options;
  private Thread          thread;
  private Rectangle       printArea = null;
  private BatchPrinter    batchPrinter = null;
  /**
   * Held as Object and cast at each use, in the same way the static helpers take the job and book
   * as Object.
   */
  private Object          printerJob;

  /*** Construct a print image object. */

  public PrintImage2(Frame frame, EMemImageSource source, Hashtable options,
                     BatchPrinter batchPrinter) {
    this.frame = frame;
    this.source = source;
    this.options = options;
    this.batchPrinter = batchPrinter;
    
    pr.reg(frame);
    } //PrintImage2()
    
  /*** Construct a print image object with prompting turned off. */

  public PrintImage2(Frame frame, EMemImageSource source,
                     Rectangle printArea, PrinterJob printerJob) {
    this.frame = frame;
    this.source = source;
    this.options = new Hashtable();
    this.printArea = printArea;
    this.printerJob = printerJob;
    
    pr.reg(frame);
    } //PrintImage2()
            
  /*** Start in an independent thread. */

  public void start() {
    // run() stops this thread at its end when the field is set.
    thread = new Thread(this);
    thread.start();
    } //start()

  /*** Thread run entry point. */

  public void run() {
    Image       image;
    int         resolution;
    // A supplied job skips the native dialog; otherwise a cancelled dialog sets failed.
    boolean     printerJobSpecified = printerJob != null;
    boolean     failed = false;

    try {
      if (!printerJobSpecified) {
        try {
          // Each security call is tried only if its class loads, and the error from a missing
          // class is ignored.
          if (Class.forName("netscape.security.PrivilegeManager") != null) {
            PrivilegeManager.enablePrivilege("UniversalPrintJobAccess");
            }
          }
        catch (Throwable exception) {
          }
        try {
          if (Class.forName("com.ms.security.PolicyEngine") != null) {
            PolicyEngine.assertPermission(PermissionID.PRINTING);
            }
          }
        catch (Throwable exception) {
          }

        printerJob = PrinterJob.getPrinterJob();
        // printDialog returns false when the user cancels, which skips everything below.
        failed = !((PrinterJob)printerJob).printDialog();
        }
      }
    catch (Throwable exception) {
      showMessage(frame, Strings.PRINT_JOB_ERROR_TITLE,
                  exception.toString() + "\r\n" +
                  Strings.PRINT_JOB_ERROR_TEXT + Strings.PRINT_TEXT + "?");
      failed = true;
      }

    if (!failed) {

      // Render the image.

      image = frame.createImage(source);

      Paper paper;
      // The default page gives the size used for the orientation and page name choices; its Paper
      // is reshaped later from the dialog's result.
      PageFormat pageFormat = ((PrinterJob)printerJob).defaultPage();
      paper = pageFormat.getPaper();

      if (printArea == null) {

        // Appropriately format and display print dialog.
        
        double height = pageFormat.getHeight();
        double width = pageFormat.getWidth();

        // True when the page is taller than wide, and passed to the shared margin logic in
        // PrintImage.
        boolean landscape = height > width;
        PrintImage.applyOrientation(options, landscape);

        Boolean autoRotateAllowed = (Boolean)options.get("AUTOROTATEALLOWED");
        boolean autoRotated = true;
        if (autoRotateAllowed != null) {
          autoRotated = autoRotateAllowed.booleanValue();
          }
        // Uses the same auto-rotation rule as PrintImage, but records the quarter-turn count in
        // options as ROTATIONINDEX: 3 when rotated and 0 otherwise.
        if (autoRotated &&
            ((landscape && source.width > source.height) ||
             (!landscape && source.width < source.height))) {
          source = source.getRotated270();
          options.put("ROTATIONINDEX", new Integer(3));
          image = frame.createImage(source);
          }
        else {
          options.put("ROTATIONINDEX", new Integer(0));
          }

        // Apply the appropriate page size based on the actual page size.

        String pageName = (String)options.get("PAGESIZE");
        // Areas here are in 1/72-inch units, so US Letter at 612 by 792 gives 484704 and is named
        // Letter.
        double pageArea = height * width;
        if (pageArea > 0 && pageArea < 380000) pageName = "B5";
        if (pageArea >= 380000) pageName = "Executive";
        if (pageArea >= 410000) pageName = "Letter";
        if (pageArea >= 490000) pageName = "A4";
        if (pageArea >= 510000) pageName = "Legal";
        if (pageArea >= 620000) pageName = "B4";
        if (pageArea >= 760000) pageName = "Tabloid";
        if (pageArea >= 980000) pageName = "A3";
        if (pageArea >= 1010000) pageName = "A2";
        if (pageArea >= 2020000) pageName = "A1";
        if (pageArea >= 4040000) pageName = "A0";
        options.put("PAGESIZE", pageName);

        // Display a dialog for the user to select image options.

        try {
          PrintDialog dialog = new PrintDialog
            (frame, Strings.PRINT_DIALOG_TITLE, source.width, source.height, source.horizDpi,
             72, image, options);
          Boolean useSize = (Boolean)options.get("USERSIZE");
          if (source.printArea != null && useSize != null && useSize) {
            dialog.setPrintArea(source.printArea);
            }
          dialog.show();
          printArea = dialog.getPrintArea();

          Boolean forceJdk11 = (Boolean)options.get("FORCEJDK11PRINTJOB");
          // When the user forces the older path, PrintImage takes over on its own thread with the
          // same options, and clearing printArea makes this run print nothing more.
          if (forceJdk11 != null && forceJdk11.booleanValue()) {
              printArea = null;
              new PrintImage(frame, source, options, batchPrinter).start();
              }

          if (printArea != null) {
            Rectangle area = new Rectangle(printArea);
            Dimension dimension = dialog.getPaperDimension();
            // Paper always gets a portrait shape: a wider dimension is swapped and the area turned
            // to match. For example, paper 842 by 595 with area x 50, y 40, width 700, height 500
            // becomes 595 by 842 with x 40, y 92, width 500, height 700, and the LANDSCAPE
            // orientation turns it back.
            if (dimension.height > dimension.width) {
              pageFormat.setOrientation(PageFormat.PORTRAIT);
              }
            else {
              dimension.setSize(dimension.height, dimension.width);
              area.setBounds(area.y,
                             dimension.height - area.width - area.x,
                             area.height, area.width);
              pageFormat.setOrientation(PageFormat.LANDSCAPE);
              }
            paper.setSize(dimension.width, dimension.height);
            // An area larger than the paper in either direction falls back to a margin of 720 /
            // 25.4 on every side, about 28.35 units or 10 mm.
            if (dimension.width < area.width ||
                dimension.height < area.height) {
              double easyPrintMargin = 720 / 25.4;
              paper.setImageableArea(easyPrintMargin, easyPrintMargin,
                                     dimension.width - easyPrintMargin * 2,
                                     dimension.height - easyPrintMargin * 2);
              }
            else {
              paper.setImageableArea(area.x, area.y, area.width, area.height);
              }
            pageFormat.setPaper(paper);

            resolution = dialog.getResolution();
            // The print area in 1/72 inch is turned into printer pixels, so a width of 500 at 300
            // gives 2083; a source wider than that is rebuilt at this pixel size before printing.
            int pixelWidth = printArea.width * resolution / 72;
            int pixelHeight = printArea.height * resolution / 72;
            if (pixelWidth < source.width) {
              source = new EMemImageSource
                (source.extractMemImgRegion(0, 0, source.width, source.height,
                 pixelWidth, pixelHeight), true);
              image = frame.createImage(source);
              }

            // A batch printer with a non-empty range takes the job; otherwise it is dropped so
            // that the image is printed below.
            String pageRange = dialog.getPageRange();
            if (batchPrinter != null && pageRange != null &&
                !pageRange.equals("") && printerJob != null) {
              batchPrinter.batchPrint(printerJob, resolution, pageRange);
              }
            else {
              batchPrinter = null;
              }
            }
          }
        catch (NoClassDefFoundError exception) {
          showMessage(frame, Strings.PRINT_TEXT, Strings.MISSING_CLASS_TEXT + Strings.UNSUPPORTED_TEXT +
                      "\r\n" + Strings.UNSUPPORTED_HINT_TEXT);
          return;
          }
        }
      
      // Skipped when a batch printer has taken the job, since both batchPrinter and printArea are
      // then set.
      if (printerJob != null &&
          (batchPrinter == null || printArea == null)) {

        // Print the image.

        if (printArea != null) {
          try {
            source.printArea = printArea;

            ImagePrinter imagePrinter = new ImagePrinter
              (image, source.width, source.height, printArea.getSize(),
               options);
            int pageCount = imagePrinter.computePageCount(pageFormat);
            // More than one page uses the Printable path with one PageFormat for every page; a
            // single page goes into a one-page Book.
            if (pageCount > 1) {
              ((PrinterJob)printerJob).setPrintable(imagePrinter, pageFormat);
              }
            else {
              Book book = new Book();
              book.append(imagePrinter, pageFormat);
              ((PrinterJob)printerJob).setPageable(book);
              }
            // The flag is set on the source only while print() runs.
            source.useProdGauge = true;
            ((PrinterJob)printerJob).print();
            source.useProdGauge = false;

            if (printerJob == null) {
              showMessage(frame, Strings.PRINT_JOB_ERROR_TITLE, Strings.PRINT_JOB_ERROR_TEXT + Strings.NO_PRINT_JOB_TEXT);
              }
            }
          catch (Throwable exception) {
            String message = exception.toString().substring
              (exception.toString().lastIndexOf('.') + 1);
            if (message.toUpperCase().indexOf("OUTOFMEMORY") >= 0) {
              message = message.concat("\r\n" + Strings.OUT_OF_MEMORY_HINT);
              }
            showMessage(frame, Strings.PRINT_TEXT, Strings.PRINT_FAILED_TEXT + ": " + message);
            }
          }
        }
      }

    if (thread != null) {
      thread.stop();
      thread = null;
      }
    } //run()

  /*** Print the specified book. */

  public static void printBook(Object printerJob, Object book) {
    // A null book prints whatever Pageable or Printable the job already holds; a PrinterException
    // is only written to the error stream.
    PrinterJob job = (PrinterJob)printerJob;
    if (book != null) {
      job.setPageable((Book)book);
      }
    try {job.print();} catch (PrinterException e) {e.printStackTrace();}
    } //printBook()

  /*** Get the page dimensions. */

  public static Dimension getPageDimension(Object printerJob) {
    PrinterJob job = (PrinterJob)printerJob;
    // PageFormat width and height follow its orientation, so a non-portrait default page is
    // swapped back to the paper's portrait shape, in 1/72 inch.
    PageFormat pageFormat = job.defaultPage();
    Dimension dimension = new Dimension((int)pageFormat.getWidth(),
                                        (int)pageFormat.getHeight());
    if (pageFormat.getOrientation() != PageFormat.PORTRAIT) {
      dimension.setSize(dimension.height, dimension.width);
      }
    return dimension;
    } //getPageDimension()
      
  /*** Append the specified image as a page to a book. */

  public static Object printImage(Object printerJob, Object book,
                                  Image image, int imageWidth, int imageHeight,
                                  Dimension scaledSize,
                                  double printableAreaX, double printableAreaY,
                                  double printableAreaW, double printableAreaH,
                                  Hashtable options) {
    // The imageable area is given in portrait terms and swapped for a non-portrait default page,
    // since Paper coordinates ignore orientation.
    PrinterJob job = (PrinterJob)printerJob;
    ImagePrinter imagePrinter = new ImagePrinter
      (image, imageWidth, imageHeight, scaledSize, options);
    PageFormat pageFormat = job.defaultPage();
    Paper paper = pageFormat.getPaper();
    if (pageFormat.getOrientation() == PageFormat.PORTRAIT) {
      paper.setImageableArea(printableAreaX, printableAreaY,
                             printableAreaW, printableAreaH);
      }
    else {
      paper.setImageableArea(printableAreaY, printableAreaX,
                             printableAreaH, printableAreaW);
      }
    pageFormat.setPaper(paper);
    // The Book is made on the first call and returned, so callers pass it back to add each further
    // page and then hand it to printBook.
    if (book == null) {
      book = new Book();
      }
    ((Book)book).append(imagePrinter, pageFormat);
    return book;
    } //printImage()

  /*** Show an ok box with the specified message. */

  private static void showMessage(Frame frame, String title, String message) {
    OkBox okBox = new OkBox(frame, title, message);
    okBox.show();
    } //showMessage()

  } //PrintImage2
