/*
 * Prints one image through an AWT print job, but hands the work to PrintImage2 on Java 1.2 or
 * later unless FORCEJDK11PRINTJOB is set or a print job was supplied. When no print area is given,
 * run() adjusts margins and orientation in the shared options table, may rotate the image to suit
 * the page, and names the page size. It then shows a PrintDialog whose chosen area, resolution and
 * page range drive printing, and with a page range and a BatchPrinter the job goes to the batch
 * printer instead. With a supplied print area and job, the dialog is skipped and the image, an
 * optional overlay and any ANNOTATIONS shapes are drawn straight onto the page. start() runs all
 * this on a new thread, which run() stops at its end, while a direct call to run() stays on the
 * caller's thread.
 */
package ach.image;

import ach.OkBox;
import ach.Strings;
import app.file.pr;
import vectorGraphics.ShapeList;

import com.ms.awt.WPrintJob;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.util.Hashtable;

import netscape.security.PrivilegeManager;

/*** To automatically format and print the specified image. */

public class PrintImage implements Runnable {

  /* Variables */

  private EMemImageSource source;
  /**
   * Second image drawn over the main one at overlayArea; only the six-argument constructor sets
   * it, and it is drawn only when overlayArea is also set.
   */
  private EMemImageSource overlaySource;
  private Frame           frame;
  private Hashtable       options;
  private Thread          thread;
  /**
   * Page rectangle the image is stretched into, in print job units; null makes run() ask the user
   * through PrintDialog, and a non-null value skips that dialog.
   */
  private Rectangle       printArea = null;
  private Rectangle       overlayArea = null;
  /**
   * When set and the dialog returns a non-empty page range, printing is handed to this object;
   * otherwise run() sets it to null so the single image is printed.
   */
  private BatchPrinter    batchPrinter = null;
  /**
   * A job passed in by a constructor is used as it is and never ended here; a job obtained in
   * run() is ended at the close of run().
   */
  private PrintJob        printJob;
  private boolean         forceJdk11 = false;
  /**
   * Shared counter that gives each waitForImage call its own MediaTracker ID; it only grows.
   */
  private static int      nextImageId = 136;
  /**
   * Quarter turns applied to the image: 3 after the 270-degree auto-rotation and 0 otherwise,
   * later applied to the annotation shapes so they line up with the rotated image.
   */
  private int             rotation;

  /*** Construct a print image object. */

  public PrintImage(Frame frame, EMemImageSource source, Hashtable options) {
    this.frame = frame;
    this.source = source;
    this.options = options;
    
    pr.reg(frame);
    } //PrintImage()
    
  /*** Construct a print image object with a batch printer object. */

  public PrintImage(Frame frame, EMemImageSource source, Hashtable options,
                    BatchPrinter batchPrinter) {
    this.frame = frame;
    this.source = source;
    this.options = options;
    this.batchPrinter = batchPrinter;
    
    pr.reg(frame);
    } //PrintImage()
    
  /*** Construct a print image object with prompting turned off. */

  public PrintImage(Frame frame, EMemImageSource source, Rectangle printArea,
                    PrintJob printJob) {
    this.frame = frame;
    this.source = source;
    this.options = new Hashtable();
    this.printArea = printArea;
    this.printJob = printJob;
    
    pr.reg(frame);
    } //PrintImage()
    
  /*** Construct a print image object with prompting turned off and overprint. */

  public PrintImage(Frame frame, EMemImageSource source,
                    Rectangle printArea, EMemImageSource overlaySource,
                    Rectangle overlayArea, PrintJob printJob) {
    this.frame = frame;
    this.source = source;
    this.overlaySource = overlaySource;
    this.options = new Hashtable();
    this.printArea = printArea;
    this.overlayArea = overlayArea;
    this.printJob = printJob;
    
    pr.reg(frame);
    } //PrintImage()
            
  /*** Start in an independent thread. */

  public void start() {
    // A non-null thread field tells run() that it owns a thread, so it starts PrintImage2 on a
    // thread of its own and stops this one at the end.
    thread = new Thread(this);
    thread.start();
    } //start()

  /*** Thread run entry point. */

  public void run() {
    // java.version is compared as a string, so for example "1.0.2" sorts before "1.1" and is
    // rejected with a message.
    if (System.getProperty("java.version").compareTo("1.1") < 0) {
      showMessage(Strings.PRINT_TEXT, Strings.PRINT_TEXT + Strings.UNSUPPORTED_TEXT + "\r\n" + Strings.UNSUPPORTED_HINT_TEXT);
      if (thread != null) {
        thread.stop();
        thread = null;
        }
      return;
      } //if

    // FORCEJDK11PRINTJOB set to true keeps this AWT path on Java 1.2 and later instead of handing
    // off to PrintImage2.
    Boolean forceJdk11 = (Boolean)options.get("FORCEJDK11PRINTJOB");
    if (forceJdk11 != null) {
      this.forceJdk11 = forceJdk11.booleanValue();
      }

    // The handoff happens only when no job was supplied, because a supplied job is an AWT PrintJob
    // and has to be printed by this class.
    if (!this.forceJdk11 &&
        System.getProperty("java.version").compareTo("1.2") >= 0 &&
        printJob == null) {
      try {
        // When started through start(), the handoff runs on a fresh thread and this one returns;
        // otherwise it runs inline on the caller's thread.
        if (thread != null) {
          new PrintImage2(frame, source, options, batchPrinter).start();
          }
        else {
          PrintImage2 printImage2 =
            new PrintImage2(frame, source, options, batchPrinter);
          printImage2.run();
          }
        }
      catch (Throwable exception) {
        // Keeps the text after the last dot, so "java.lang.OutOfMemoryError" becomes
        // "OutOfMemoryError", which matches OUTOFMEMORY and gets the memory hint appended.
        String message = exception.toString().substring
          (exception.toString().lastIndexOf('.') + 1);
        if (message.toUpperCase().indexOf("OUTOFMEMORY") >= 0) {
          message = message.concat("\r\n" + Strings.OUT_OF_MEMORY_HINT);
          }
        showMessage(Strings.PRINT_TEXT, Strings.PRINT_FAILED_TEXT + ": " + message);
        }
      return;
      } //if

    Image       image;
    Dimension   pageSize;
    int         resolution;
    boolean     printJobSpecified = printJob != null;
    boolean     failed = false;

    try {
      if (!printJobSpecified) {
        try {
          // Each browser security call is tried only if its class loads; Class.forName throws when
          // the class is absent and the empty catch ignores that, so the code runs under either VM
          // or neither.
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

        // Climbs to the outermost enclosing Frame so that the native print dialog is owned by the
        // top window.
        Component comp = frame;
        while (comp.getParent() instanceof Frame) {
          comp = comp.getParent();
          }
        printJob = comp.getToolkit().getPrintJob
          ((Frame)comp, "Bitmap printout", null);
        // getPrintJob returns null when the user cancels, which skips all the rendering below.
        failed = printJob == null;
        }
      }
    catch (Throwable exception) {
      showMessage(Strings.PRINT_JOB_ERROR_TITLE, exception.toString() + "\r\n" +
                  Strings.PRINT_JOB_ERROR_TEXT + Strings.PRINT_TEXT + "?");
      }

    if (!failed) {

      // Render the image.

      int screenResolution = frame.getToolkit().getScreenResolution();
      image = frame.createImage(source);
      // Blocks until the image has loaded, so that the dialog preview and drawImage below see the
      // whole image.
      waitForImage(image);

      if (printJob != null) {
        pageSize = printJob.getPageDimension();
        resolution = printJob.getPageResolution();
        }
      else {
        // With no job, an A4-sized page at 72 units per inch (595 by 842) is assumed.
        pageSize = new Dimension(595, 842);
        resolution = 72;
        }

      // A printer resolution above the screen's, or an unknown one (0), falls back to 72; for
      // example, 600 on a 96 dpi screen becomes 72.
      if (resolution > screenResolution || resolution == 0) {
        resolution = 72;
        }

      // Kept so that page sizes and print areas can later be rescaled by resolution /
      // originalResolution when the dialog picks another resolution.
      int originalResolution = resolution;

      if (printArea == null) {

        // Appropriately format and display print dialog.
        
        boolean landscape = pageSize.height > pageSize.width;
        applyOrientation(options, landscape);

        Boolean autoRotateAllowed = (Boolean)options.get("AUTOROTATEALLOWED");
        boolean autoRotated = true;
        if (autoRotateAllowed != null) {
          autoRotated = autoRotateAllowed.booleanValue();
          }
        // Rotates the image 270 degrees when its long side lies across the page's long side, such
        // as a wide image on a tall page; AUTOROTATEALLOWED set to false turns this off.
        if (autoRotated &&
            ((landscape && source.width > source.height) ||
             (!landscape && source.width < source.height))) {
          source = source.getRotated270();
          rotation = 3;
          image = frame.createImage(source);
          waitForImage(image);
          }

        // Apply the appropriate page size based on the actual page size.

        String pageName = (String)options.get("PAGESIZE");
        // The area in page units picks a name by thresholds, with each later test overriding the
        // earlier ones: 612 by 792 gives 484704, which is Letter, and 595 by 842 gives 500990,
        // which is A4; an area of 0 keeps the existing PAGESIZE.
        double size = pageSize.width * pageSize.height;
        if (size > 0 && size < 380000) pageName = "B5";
        if (size >= 380000) pageName = "Executive";
        if (size >= 410000) pageName = "Letter";
        if (size >= 490000) pageName = "A4";
        if (size >= 510000) pageName = "Legal";
        if (size >= 620000) pageName = "B4";
        if (size >= 760000) pageName = "Tabloid";
        if (size >= 980000) pageName = "A3";
        if (size >= 1010000) pageName = "A2";
        if (size >= 2020000) pageName = "A1";
        if (size >= 4040000) pageName = "A0";
        options.put("PAGESIZE", pageName);

        // Display a dialog for the user to select image options.

        try {
          PrintDialog dialog = new PrintDialog
            (frame, Strings.PRINT_DIALOG_TITLE, source.width, source.height, source.horizDpi,
             resolution, image, options);
          Boolean useSize = (Boolean)options.get("USERSIZE");
          // A print area stored on the source is preloaded into the dialog only when USERSIZE is
          // true.
          if (source.printArea != null && useSize != null && useSize) {
            dialog.setPrintArea(source.printArea);
            }
          dialog.show();
          // A null area from the dialog means nothing is printed below.
          printArea = dialog.getPrintArea();

          Boolean forceJdk11Option = (Boolean)options.get("FORCEJDK11PRINTJOB");
          // On Java 1.2 or later without the force option, this job is ended and run() is called
          // again with printJob null, which reaches the PrintImage2 handoff with the options the
          // dialog just set; printArea stays null, so this call prints nothing more.
          if (System.getProperty("java.version").compareTo("1.2") >= 0 &&
              (forceJdk11Option == null ||
               forceJdk11Option.booleanValue() == false)) {
            printArea = null;
            printJob.end();
            printJob = null;
            run();
            }

          if (printArea != null) {
            try {
              // The dialog resolution is used only for a WPrintJob, which takes the page
              // dimensions for it; other jobs keep their own resolution.
              if (printJob instanceof WPrintJob) {
                resolution = dialog.getResolution();
                }
              }
            catch (Throwable exception) {
              }
            // Batch printing needs a batch printer, a non-empty page range and a job; the page
            // dimensions are first scaled to the chosen resolution, so 595 going from 72 to 300
            // gives 2479.
            String pageRange = dialog.getPageRange();
            if (batchPrinter != null && pageRange != null &&
                !pageRange.equals("") && printJob != null) {
              try {
                ((WPrintJob)printJob).setPageDimensions
                  (pageSize.width * resolution / originalResolution,
                   pageSize.height * resolution / originalResolution);
                }
              catch (Throwable exception) {
                }
              batchPrinter.batchPrint(printJob, resolution, pageRange);
              }
            else {
              // Dropping the batch printer lets the check below print this single image.
              batchPrinter = null;
              }
            }
          }
        catch (NoClassDefFoundError exception) {
          // Raised when PrintDialog or a class it needs cannot be loaded; a job opened by this
          // call is ended before returning.
          showMessage(Strings.PRINT_TEXT, Strings.MISSING_CLASS_TEXT + Strings.UNSUPPORTED_TEXT +
                      "\r\n" + Strings.UNSUPPORTED_HINT_TEXT);
          if (!printJobSpecified && printJob != null) {
            printJob.end();
            }
          return;
          }
        }
      
      // Prints here unless a batch printer took the job, which leaves both batchPrinter and
      // printArea set.
      if (printJob != null &&
          (batchPrinter == null || printArea == null)) {

        // Print the image.

        if (printArea != null) {
          try {
            source.printArea = printArea;

            Graphics g = printJob.getGraphics();
            if (g != null) {
              source.useProdGauge = true;
              // setPageDimensions and the rescaling run only for a WPrintJob; on any other job the
              // cast throws first and both areas stay in their original units. Scaling multiplies
              // before dividing, so 100 going from 72 to 300 gives 416.
              try {
                ((WPrintJob)printJob).setPageDimensions
                  (pageSize.width * resolution / originalResolution,
                   pageSize.height * resolution / originalResolution);
                printArea.x = printArea.x * resolution / originalResolution;
                printArea.y = printArea.y * resolution / originalResolution;
                printArea.width = printArea.width * resolution / originalResolution;
                printArea.height = printArea.height * resolution / originalResolution;
                if (overlayArea != null) {
                  overlayArea.x = overlayArea.x * resolution / originalResolution;
                  overlayArea.y = overlayArea.y * resolution / originalResolution;
                  overlayArea.width = overlayArea.width * resolution / originalResolution;
                  overlayArea.height = overlayArea.height * resolution / originalResolution;
                  }
                }
              catch (Throwable exception) {
                }
              // The inclusive-corner form maps every source pixel onto the print area, stretching
              // the image to fill it.
              g.drawImage(image, printArea.x, printArea.y,
                          printArea.x + printArea.width - 1,
                          printArea.y + printArea.height - 1,
                          0, 0, source.width - 1,
                          source.height - 1, frame);
              source.useProdGauge = false;
              // The overlay is scaled into overlayArea with the width-and-height form of
              // drawImage.
              if (overlaySource != null && overlayArea != null) {
                overlaySource.useProdGauge = true;
                g.drawImage(frame.createImage(overlaySource),
                            overlayArea.x, overlayArea.y,
                            overlayArea.width, overlayArea.height, frame);
                overlaySource.useProdGauge = false;
                }
              ShapeList shapes = (ShapeList)options.get("ANNOTATIONS");
              if (shapes != null) {
                // A new ShapeList built from the stored one is turned by the image's quarter turns
                // and fitted to the print area before drawing.
                ShapeList printShapes = new ShapeList(shapes);
                printShapes.applyQuadrantRotation(rotation);
                printShapes.applyBounds(new Rectangle
                                        (printArea.x, printArea.y,
                                         printArea.width, printArea.height));
                printShapes.drawAll(g, false);
                printShapes.setAffineTransformAll(shapes.getAffineTransform());
                }
              g.dispose();
              }
            if (printJob == null) {
              showMessage(Strings.PRINT_JOB_ERROR_TITLE, Strings.PRINT_JOB_ERROR_TEXT + Strings.NO_PRINT_JOB_TEXT);
              }
            }
          catch (Throwable exception) {
            String message = exception.toString().substring
              (exception.toString().lastIndexOf('.') + 1);
            if (message.toUpperCase().indexOf("OUTOFMEMORY") >= 0) {
              message = message.concat("\r\n" + Strings.OUT_OF_MEMORY_HINT);
              }
            showMessage(Strings.PRINT_TEXT, Strings.PRINT_FAILED_TEXT + ": " + message);
            }
          }
        // Only a job opened in this call is ended; a supplied job is left for its owner to end.
        if (!printJobSpecified) {
          printJob.end();
          }
        }
      }
    // The thread field is set only by start(), so this stops the print thread itself, while direct
    // calls leave the caller's thread running.
    if (thread != null) {
      thread.stop();
      thread = null;
      }
    } //run()

  /*** Apply page dimensions to the print job. */

  public static void applyPageDimensions(PrintJob printJob) {
    // Takes effect only for a WPrintJob; any other job makes the cast throw, which is ignored, so
    // the call then does nothing.
    Dimension size = printJob.getPageDimension();
    try {
      ((WPrintJob)printJob).setPageDimensions(size.width, size.height);
      }
    catch (Throwable exception) {
      }
    } //applyPageDimensions()

  /*** Apply page dimensions to the print job at the specified resolution. */

  public static void applyPageDimensions(PrintJob printJob, int resolution) {
    // Scales from 72 units per inch to the given resolution, so 612 at 300 gives 2550; jobs other
    // than WPrintJob are left unchanged.
    Dimension size = printJob.getPageDimension();
    try {
      ((WPrintJob)printJob).setPageDimensions
        (size.width * resolution / 72, size.height * resolution / 72);
      }
    catch (Throwable exception) {
      }
    } //applyPageDimensions()

  /*** Get the specified integer option. */

  private static int getIntOption(Hashtable options, String name,
                                  int defaultValue) {
    // Reads an Integer option; an absent key yields 1000, which is the value every caller here
    // passes.
    Integer value = (Integer)options.get(name);
    if (value != null) {
      return value.intValue();
      }
    else return 1000;
    } //getIntOption()

  /*** Apply correct orientation to print margins. */

  static void applyOrientation(Hashtable options, boolean printLandscape) {
    // Margins are turned a quarter turn only when a stored ORIENTATION differs from the page. With
    // left 1, right 2, top 3 and bottom 4, moving to landscape gives left 4, right 3, top 1 and
    // bottom 2, and moving back restores them.
    Boolean landscape = (Boolean)options.get("ORIENTATION");
    if (landscape != null && landscape.booleanValue() != printLandscape) {
      int left = getIntOption(options, "LEFTMARGIN", 1000);
      int right = getIntOption(options, "RIGHTMARGIN", 1000);
      int top = getIntOption(options, "TOPMARGIN", 1000);
      int bottom = getIntOption(options, "BOTTOMMARGIN", 1000);
      if (printLandscape) {
        int temp = left;
        left = right;
        right = temp;
        temp = top;
        top = bottom;
        bottom = temp;
        }
      options.put("LEFTMARGIN", new Integer(top));
      options.put("RIGHTMARGIN", new Integer(bottom));
      options.put("TOPMARGIN", new Integer(right));
      options.put("BOTTOMMARGIN", new Integer(left));
      }
    // ORIENTATION is always rewritten, so the next call compares against this page's orientation.
    if (printLandscape) {
      options.put("ORIENTATION", new Boolean(true));
      }
    else {
      options.put("ORIENTATION", new Boolean(false));
      }
    } //applyOrientation()

  /*** Show an ok box with the specified message. */

  private void showMessage(String title, String message) {
    OkBox okBox = new OkBox(frame, title, message);
    okBox.show();
    } //showMessage()

  /*** Wait for an image to render. */

  private void waitForImage(Image image) {
    // A fresh ID per call keeps waits separate; an interrupt just ends the wait early.
    MediaTracker tracker = new MediaTracker(frame);
    tracker.addImage(image, nextImageId);
    try {
      tracker.waitForID(nextImageId);
      }
    catch (InterruptedException e) {
      }
    nextImageId++;
    } //waitForImage()

  } //PrintImage
