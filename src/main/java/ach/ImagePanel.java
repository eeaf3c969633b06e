/*
 * Displays one raster image, or a sequence of pages and slides, in an AWT panel with zooming,
 * scrolling, rotation, annotations, a thumbnail catalog and printing. The constructors parse the
 * option string, build the toolbars, split a ';'-separated slide list and call loadImage; the
 * ImageInfo loader thread then hands an image producer back to imageProducerUpdate. That method
 * stores it in imgSrc, applies the -I, -R and unskew transformations and attaches the page's
 * annotations before showPanel lays out and resizes the window. paint derives the zoom and scroll
 * offsets from xZoom, yZoom and the fit flags, caches the visible region in tmpImg and draws it.
 * While printJob is set, each finished load prints its page and requests the next selected one.
 */
package ach;

import app.file.ParamUtil;
import ach.image.BatchPrinter;
import ach.image.EMemImageSource;
import ach.image.ImageInfo;
import ach.image.ImgProdObserver;
import ach.image.PrintImage;
import ach.image.PrintImage2;
import ach.types.PRectangle;
import vectorGraphics.AnnotationSaver;
import vectorGraphics.Annotations;
import vectorGraphics.GraphicEditor;
import vectorGraphics.ShapeList;
import vectorGraphics.ShapeProps;
import vectorGraphics.Stamp;
import vectorGraphics.XMLFilenameFilter;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** ImagePanel is the central class of the package. This is where
 * functionality is centralized. ImagePanel also contains the
 * user interface except for the individual components.
 */

public class ImagePanel extends Panel implements Scrollable, ToolbarController, BatchPrinter, ImgProdObserver, AnnotationSaver { 

   /**
    * Container passed to every constructor. It supplies the stored preferences, is cast to Applet
    * to find a document base, and creates the image printed by autoPrintImage. A non-applet parent
    * makes those casts throw, and the surrounding catches treat that as standalone mode.
    */
   private Container parent;
   // Java 1.1+
   private boolean versionEqualGreater1_1 = 
      System.getProperty("java.version").compareTo("1.1") >= 0;
   // Java 1.2+ (getScaledInstance)
   private boolean scaledInstanceSupported = versionEqualGreater1_1;
   /**
    * Reset to null by each loadImage and set by imageProducerUpdate when the loader reports an
    * error. While it is non-null, paint clears the canvas and draws this text, and cleanUp exits
    * with status 1 instead of 0.
    */
   private String errorMsg;

   // image
   EMemImageSource imgSrc = null;
   /**
    * Describes the current image: name, URL or byte data, current page, page count and one shape
    * list per page. loadImage replaces it, and slideToImageInfo builds a fresh one for each slide
    * entry.
    */
   ImageInfo imgInfo = new ImageInfo();

   // scrolling
   SmartScrollPane sScrPane;
   /**
    * Screen pixels per image pixel. Every zoom method sets both factors to the same value. While
    * fitHoriz or fitInWindow is set, paint recomputes them on each repaint from the visible area.
    */
   private double xZoom = 1.0, yZoom = 1.0;
   /**
    * Set by -FH. Any manual zoom clears both fit flags, which stops paint from overwriting the
    * zoom.
    */
   private boolean fitHoriz = false;
   /**
    * Default view mode. -FH and -F1 clear it, and the '0' key and the fit button set it again.
    */
   private boolean fitInWindow = true;
   //printing
   private boolean cmdLinePrint = false;
   /**
    * Set by -QUICKPRINT. printImage then opens a plain Toolkit print job and prints every page
    * itself instead of going through PrintImage.
    */
   private boolean quickPrint = false;
   /**
    * Set by -SAVE. Without it the download button is disabled when the toolbar is built.
    */
   private boolean saveEnabled = false;
   
   /**
    * Becomes true after the one-time XOR repaint that handleMouseEvent performs on Java 1.0 with
    * an indexed colour model, so the repaint runs at most once per panel.
    */
   private boolean paletteCorrected = false;

   // scaling
   private int scaleHint = Image.SCALE_FAST;

   /**
    * Image of the visible region, cropped and possibly scaled, that paint builds. It is reused
    * until the visible region stops matching tmpImgRect.
    */
   private Image tmpImg = null;
   /**
    * tmpImgRect is the image-pixel region tmpImg was built from; setting it to null forces paint
    * to rebuild tmpImg. newTmpImgRect is the region visible at the last paint, and NavDialog and
    * printCurrentView also read it.
    */
   private Rectangle tmpImgRect = null, newTmpImgRect;
   
   // multiple monitors
   private Rectangle[] screenBounds;


   /**
    * Set by paint once an image has been drawn, and reset by showPanel after each load.
    */
   public boolean frameUpdated = false;

   // transformations
   private boolean doInvert = false;
   /**
    * Set by -R<n>. imageProducerUpdate turns each loaded image by 1, 2 or 3 quadrants; any other
    * value leaves the image as loaded.
    */
   private int doRotate = 0; // quadrants to rotate after loading
   /**
    * Cleared by -NOAUTOROTATE. autoPrintImage reads it directly, and printImage passes it to
    * PrintImage through the AUTOROTATEALLOWED property.
    */
   private boolean autorotateAllowed = true;  // do it while printing
   /**
    * When true, each loaded image whose horizontal and vertical dpi differ is replaced by
    * imgSrc.unskew().
    */
   private boolean unskewAllowed = true;

   // annotations
   private boolean annotationsEditable = true;
   /**
    * Together with an enabled annotations button, this decides annotationMode(), which gates
    * annotation drawing, editing and printing.
    */
   private boolean showAnnotations = true; // view and edit annotations
   /**
    * XML passed to setAnnotations. paint parses it into shape lists on its next run and then
    * clears this field.
    */
   private String bufferedAnnotations;
   /**
    * Cleared by -NOTHUMBNAILS and flipped by toggleThumbnails. showPanel and paint create or fill
    * the catalog only while it is true.
    */
   private boolean showCatalog = true;

   // catalog (slides)
   private CatalogPanel catPanel = null; 
   /**
    * Entries waiting to be shown as thumbnails. paint hands them to catPanel once and then nulls
    * the field, so thumbnails are generated once per assignment.
    */
   private String[] catSlides = null;  
   /**
    * Thumbnail size in pixels. The catalog panel is made thumbNailWidth + 29 pixels wide, for
    * example 192 + 29 = 221.
    */
   private int thumbNailWidth = 192;  // width for the catalog thumbnails
   private int thumbNailHeight = 256;  // height for the catalog thumbnails
   /**
    * Custom event id the catalog posts when it has finished. handleEvent takes the event's arg as
    * the new slide list.
    */
   static final int CATALOGFINISHED = 99993;
     
   /**
    * Open navigation dialog, if any. It is disposed on every load and on rotate, mirror and flip,
    * and paint drops the reference once the dialog is no longer showing.
    */
   private NavDialog navDialog = null;
   /**
    * Owner frame for every dialog this panel opens. cleanUp disposes it.
    */
   private Frame dummyFrame = new Frame(""); // Parent for dialogs

   /**
    * Preferences and print settings. parseOptions replaces the table with the stored values and
    * cleanUp writes it back. Keys used here include FORCEJDK11PRINTJOB, RESOLUTION, STAMPS,
    * CURRENTSTAMP, SHAPEPROPS, LASTBOUNDS, PAGERANGE, AUTOROTATEALLOWED, ANNOTATIONS and the four
    * margins.
    */
   private Hashtable props = new Hashtable();
   /**
    * printJob is either a java.awt.PrintJob or a job object handled by PrintImage2, whose pages
    * accumulate in book. A non-null printJob marks a running batch, so every completed load prints
    * its page until the selection is exhausted.
    */
   private Object printJob = null, book = null;
   /**
    * Global page number of the page most recently printed or requested in the running batch. It
    * becomes -1 once nextPageFromPrintPageSelection finds no further page.
    */
   private int printPageNum;
   /**
    * Page selection text for batch printing, such as "ALL" or "1,3-5", interpreted by
    * nextPageFromPrintPageSelection.
    */
   private String printPageSelection = "";
   /**
    * Resolution handed to batchPrint. For a PrintJob, 0 means the job's own page resolution is
    * used; for other jobs it sets the target pixel density of the downsampled image.
    */
   private int preferredResolution = 0;

   // slide
   private String[] slides = null;
   /**
    * Index in slides of the slide on screen. It stays -1 until a slide list exists.
    */
   private int slideIdx = -1;

   /**
    * Canvas the image and shapes are drawn on. Most code reaches it through a Component cast for
    * focus, cursor and graphics access.
    */
   private ImgComponentIntf imgCanvas = null;   // Java 1.0/1.1
   /**
    * Center area holding the canvas. Scroll values and visible sizes are measured against this
    * panel.
    */
   private Panel imgPanel = new Panel();

   // Mouse-Selection
   private boolean mouseDown = false;
   /**
    * mouseStart and mouseMove hold the press point and the latest drag point, in coordinates
    * relative to imgPanel, and together span the rubber-band rectangle.
    */
   private Point mouseStart = new Point(0, 0);
   private Point mouseMove = new Point(0, 0);

   // Toolbar
   Panel buttonPanel = new Panel();
   /**
    * The order in which addButtonPanel adds these buttons, spacers included, fixes the positions
    * that the -BUTTONS control string refers to.
    */
   IconButton
      btnSave = new IconButton("save.gif", DemoLocal.s_Save + " (" + DemoLocal.s_Download + ")"),
      btnZoomIn = new IconButton("zoomplus.gif", DemoLocal.s_zoomIn),
      btnZoomOut = new IconButton("zoominus.gif", DemoLocal.s_zoomOut),
      btnNavigation = new IconButton("grabhand.gif", DemoLocal.s_navigation),
      btn1to1 = new IconButton("1to1.gif", DemoLocal.s_origSize),
      btnFitHoriz = new IconButton("horscale.gif", DemoLocal.s_fitHorizWindow),
      btnFitInWindow = new IconButton("winscale.gif", DemoLocal.s_fitInWindow),
      btnPrevPage = new IconButton("pgback.gif", DemoLocal.s_pageBack),
      btnNextPage = new IconButton("pgfwd.gif", DemoLocal.s_pageFwd),
      btnThumbnails = new IconButton("thumbnails.gif", DemoLocal.s_preview),
      btnRot090 = new IconButton("turnrght.gif", DemoLocal.s_rot090),
      btnRot180 = new IconButton("turn180.gif", DemoLocal.s_rot180),
      btnRot270 = new IconButton("turnleft.gif", DemoLocal.s_rot270),
      btnMirror = new IconButton("mirror.gif", DemoLocal.s_mirror),
      btnFlip = new IconButton("flip.gif", DemoLocal.s_flip),
      btnInvert = new IconButton("invert.gif", DemoLocal.s_invert),
      btnScaleSmooth = new IconButton("antialia.gif", DemoLocal.s_scaleSmooth),
      btnAnnotations = new IconButton("annotation.gif", DemoLocal.s_annotations),
      btnPrint = new IconButton("printer.gif", DemoLocal.s_print),
      btnPrintView = new IconButton("printview.gif", DemoLocal.s_printView),
      btnHelp = new IconButton("help.gif", DemoLocal.s_help);
   /**
    * Characters after -BUTTONS, in upper case. A '0' at position i hides toolbar component i. For
    * example, "1100" keeps save and print and hides the print-view button and the first spacer.
    */
   String buttonPanelCtrl; 
   /**
    * Shows the zoom as a percentage. An action event on it is parsed by getZoomFactor through tbc.
    */
   TextField tfZoom = new TextField("100%", 3);       
   MinLabel lNumPages = new MinLabel();
   TextField tfPageNum = new TextField("1", 1);

   // Annotation-Panel
   Panel annotationPanel = new Panel();
   /**
    * Keeps exactly one annotation tool selected. The settings and save buttons also belong to it,
    * so handleActionEvent reselects the previous tool after using them.
    */
   ButtonGroup annotationButtonGroup = new ButtonGroup();
   IconButton 
      btnPointer = new IconButton("pointer.gif", DemoLocal.s_Annotations + " " + DemoLocal.s_select),
      btnRectangle = new IconButton("filledrect.gif", DemoLocal.s_Rectangle),
      btnOval = new IconButton("filledoval.gif", DemoLocal.s_Oval),
      btnPolygon = new IconButton("freehand.gif", DemoLocal.s_Polygon + "/" + DemoLocal.s_Freehand),
      btnText = new IconButton("text.gif", DemoLocal.s_Text),
      btnMemo = new IconButton("memo.gif", DemoLocal.s_Memo),
      btnStamp = new IconButton("stamp.gif", DemoLocal.s_Stamp),
      btnShapeProps = new IconButton("config.gif", DemoLocal.s_Settings),
      btnSaveAnnot = new IconButton("save.gif", DemoLocal.s_Save + " " + DemoLocal.s_Annotations);
   Label toolHelpLbl = new Label(DemoLocal.s_PointerHelp);

   /**
    * Editor that handles mouse input and modes for the shape list of the current page.
    */
   GraphicEditor graphEd = new GraphicEditor(dummyFrame);
   /**
    * Receives saveAnnotations calls from the save button and from the unsaved-changes prompt. It
    * starts as this panel and can be replaced with setAnnotationSaver.
    */
   private AnnotationSaver annotationSaver = this;

   // public ToolbarController interface
   Component cSave = btnSave;
   /**
    * These controls can be replaced by external components through the add…Control methods.
    * -NOPRINT disables the print pair, paint enables and disables the page controls, and the 'P'
    * key checks cPrint.
    */
   Component cPrint = btnPrint;
   Component cPrintView = btnPrintView;
   Component cPrevPage = btnPrevPage;
   Component cNextPage = btnNextPage;
   Component cThumbnails = btnThumbnails;
   Component cAnnotations = btnAnnotations;
   Component cScaleSmooth = btnScaleSmooth;
   /**
    * Receives page-number, page-count and zoom text, and supplies the typed page number and zoom
    * factor. setToolbarController replaces it.
    */
   ToolbarController tbc = this; 

   // size of the frame before the first resize
   Dimension initialSize = null;

   // Timer to force garbage collection from time to time
   GcTimer gcTimer = null;

/** init button panel - add components
  */

void addButtonPanel() {

   buttonPanel.setBackground(Color.lightGray);
   GridBagLayout layout = new GridBagLayout();
   GridBagConstraints constraints = new GridBagConstraints();
   buttonPanel.setLayout(layout);
   constraints.insets = new Insets(2, 2, 2, 2);
   constraints.anchor = GridBagConstraints.WEST;

   // Components are added without constraints, so each one's index is its position in the -BUTTONS
   // string.
   buttonPanel.add(btnSave);
   if (!saveEnabled)
      btnSave.disable();
   buttonPanel.add(btnPrint);
   buttonPanel.add(btnPrintView);
   // An IconButton with no image acts as a separator and still takes one position in the control
   // string.
   buttonPanel.add(new IconButton(null));
   buttonPanel.add(btnNavigation);
   buttonPanel.add(btnZoomIn);
   buttonPanel.add(btnZoomOut);
   buttonPanel.add(tfZoom);
   buttonPanel.add(btn1to1);
   buttonPanel.add(btnFitHoriz);
   buttonPanel.add(btnFitInWindow);
   buttonPanel.add(new IconButton(null));
   buttonPanel.add(btnPrevPage);
   buttonPanel.add(tfPageNum);
   buttonPanel.add(lNumPages);
   buttonPanel.add(btnNextPage);
   buttonPanel.add(btnThumbnails);
   // Toggle buttons keep a pressed state. paint sets that state from the catalog's presence and
   // from the smooth-scaling hint.
   btnThumbnails.setToggleMode(true);
   buttonPanel.add(new IconButton(null));
   buttonPanel.add(btnRot090);
   buttonPanel.add(btnRot180);
   buttonPanel.add(btnRot270);
   buttonPanel.add(btnMirror);
   buttonPanel.add(btnFlip);
   buttonPanel.add(new IconButton(null));
   buttonPanel.add(btnScaleSmooth);
   btnScaleSmooth.setToggleMode(true);
   buttonPanel.add(btnInvert);
   buttonPanel.add(btnAnnotations);
   btnAnnotations.setToggleMode(true);
   btnAnnotations.enable();
   buttonPanel.add(new IconButton(null));
   buttonPanel.add(btnHelp);

   // special command, -B<controlstr> to configure toolbar
   for (int i = 0; i < buttonPanel.countComponents(); i++) {
      // Components beyond the end of the control string stay visible, and any character other than
      // '0' also keeps a component visible.
      Component c = buttonPanel.getComponent(i);
      if (buttonPanelCtrl != null && buttonPanelCtrl.length() > i) {
         c.setVisible(!buttonPanelCtrl.substring(i, i + 1).equals("0"));
      }
   }

   // Wrapping the toolbar in a BorderLayout panel at "West" keeps its preferred width and aligns
   // it to the left.
   Container f = new Panel();
    f.setLayout(new BorderLayout());
    f.add("West", buttonPanel);
    this.add("North", f);
}


/** initialize the annotation buttons - which are good for more than one image type
  */

void addAnnotationPanel() {

   annotationPanel.setBackground(Color.lightGray);
   GridBagLayout layout = new GridBagLayout();
   GridBagConstraints constraints = new GridBagConstraints();
   annotationPanel.setLayout(layout);
   constraints.insets = new Insets(2, 2, 2, 2);
   constraints.anchor = GridBagConstraints.WEST;

   annotationPanel.add(btnPointer);
   annotationPanel.add(btnRectangle);
   annotationPanel.add(btnOval);
   annotationPanel.add(btnPolygon);
   annotationPanel.add(btnText);
   annotationPanel.add(btnMemo);
   annotationPanel.add(btnStamp);
   annotationPanel.add(btnShapeProps);
   annotationPanel.add(btnSaveAnnot);

   // Every annotation button joins the group. All except the save button become toggles, so the
   // chosen tool stays pressed.
   for (int i = 0; i < annotationPanel.countComponents(); i++) {
      IconButton b = (IconButton) annotationPanel.getComponent(i);
      b.enable();
      if (b != btnSaveAnnot)
         b.setToggleMode(true);
      annotationButtonGroup.add(b);
   }
   // Starts in pointer (select) mode, with the matching default cursor.
   btnPointer.setToggleState(true);
   setCanvasCursor(Cursor.DEFAULT_CURSOR);

   // initialize annotations (mode 1 = select)
   graphEd.setMode(GraphicEditor.POINTERMODE, null); 
   // Stamps come from the stored preferences. If none are stored, two defaults are used: an image
   // stamp and a text stamp.
   graphEd.setStamps((Stamp[]) props.get("STAMPS"));
   if (graphEd.getStamps() == null) {
      Stamp[] stamps = {    
      new Stamp("Approved", Stamp.IMAGE, "images/approved.gif"),
      new Stamp("DateTime", Stamp.TEXT, "%DATE\r\n%TIME")
      };
      graphEd.setStamps(stamps);
   }
   // Restores the stamp index and shape properties saved under CURRENTSTAMP and SHAPEPROPS when
   // the settings dialog was last used.
   Integer intVal = (Integer) props.get("CURRENTSTAMP");
   if (intVal != null)
      graphEd.currentStampIdx = intVal.intValue();
   ShapeProps shapeProps = (ShapeProps) props.get("SHAPEPROPS");
   if (shapeProps != null)
      graphEd.currentShapeProps = shapeProps;

   // Added as a wrapper panel. enableAnnotations, disableAnnotations and toggleAnnotations add and
   // remove it through annotationPanel.getParent().
   Container f = new Panel();
   f.setLayout(new BorderLayout());
   f.add("West", annotationPanel);
   f.add("Center", toolHelpLbl);
   this.add("South", f);
}


/** parse command line options and load stored properties
  */

void parseOptions(String options) {
   // Stored preferences are loaded first, so options parsed below can override them; -150DPI, for
   // example, overwrites RESOLUTION.
   props = ParamUtil.loadProps(parent);
   // The whole option string is upper-cased before splitting. Option names therefore match in any
   // case, and values such as the -BUTTONS string arrive in upper case.
   String[] opts = ParamUtil.retrieveParameters(options.toUpperCase());
   for (int i = 0; i < opts.length; i++) {
      String s;
      // Options start with '-' or '/', and the character after it picks the group. Within a group,
      // the name is matched as a prefix, so "-SAVEX" also enables saving.
      if ((s = opts[i]).startsWith("-") || s.startsWith("/")) {
         switch (Character.toUpperCase(s.charAt(1))) {
         case 'S':
            // -SAVE enables the download button, and -SMOOTH selects smooth scaling from the
            // start.
            if (s.length() >= 5 && s.substring(1, 5).equalsIgnoreCase("SAVE")) {
               saveEnabled = true; 
            } else if (s.length() >= 7 && s.substring(1, 7).equalsIgnoreCase("SMOOTH")) {
               scaleHint = Image.SCALE_SMOOTH;
            }
            break;
         case 'H':
            // -HEAVYPRINT and -LIGHTPRINT store false and true under FORCEJDK11PRINTJOB for the
            // printing classes to read.
            if (s.length() >= 11 && s.substring(1, 11).equalsIgnoreCase("HEAVYPRINT"))
               props.put("FORCEJDK11PRINTJOB", new Boolean(false));
            break;
         case 'L':
            if (s.length() >= 11 && s.substring(1, 11).equalsIgnoreCase("LIGHTPRINT"))
               props.put("FORCEJDK11PRINTJOB", new Boolean(true));
            break;
         case 'N':
            // -NOGAUGE hides the gauge globally, -NOPRINT disables both print controls, and
            // -NOANNOTATIONS switches annotations off for every ImageInfo.
            if (s.length() >= 8 && s.substring(1, 8).equalsIgnoreCase("NOGAUGE")) {
               Gauge.visible = false;
            } else if (s.length() >= 8 && s.substring(1, 8).equalsIgnoreCase("NOPRINT")) {
               cPrint.disable();
               cPrintView.disable();
            } else if (s.length() >= 13 && s.substring(1, 13).equalsIgnoreCase("NOTHUMBNAILS")) {
               showCatalog = false;
            } else if (s.length() >= 13 && s.substring(1, 13).equalsIgnoreCase("NOAUTOROTATE")) {
               autorotateAllowed = false;
            } else if (s.length() >= 14 && s.substring(1, 14).equalsIgnoreCase("NOANNOTATIONS")) {
               ImageInfo.annotationsAllowed = false;
            }
            break;
         case 'R' :
            // The digits after 'R' give the quadrant count; for example "-R3" sets doRotate to 3.
            doRotate = Long.valueOf(s.substring(2)).intValue();
            break;
         case 'I' :
            doInvert = true;
            break;
         case 'B':
            if (s.length() >= 8 && s.substring(1, 8).equalsIgnoreCase("BUTTONS"))
               buttonPanelCtrl = s.substring(8);
            break;
         case 'P':
            String p;
            // "-PAGE3" selects page 3, while "-PAGE", "-PAGE0" or "-PAGE1" select page 1. "-PRINT"
            // must be exactly six characters, so it is not mistaken for a longer word.
            if (s.length() >= 5 && s.substring(1, 5).equalsIgnoreCase("PAGE")) {
               if ((p = s.substring(5)) != null && p.length() > 0) {
                  imgInfo.page = Long.valueOf(p).intValue();
                  if (imgInfo.page <= 1) {
                     imgInfo.page = 1;
                  }
               } else {
                  imgInfo.page = 1;
               }
            } else if (s.length() == 6 && s.substring(1, 6).equalsIgnoreCase("PRINT")) {
               cmdLinePrint = true;
            }
            break;
         case 'F':
            // -FH fits to width, -FW fits the whole image in the window, and -F1 clears the window
            // fit so that zoom 1.0 stays.
            if (s.length() >= 3 && s.substring(1, 3).equalsIgnoreCase("FH")) {
               fitHoriz = true;
               fitInWindow = false; 
            } else if (s.length() >= 3 && s.substring(1, 3).equalsIgnoreCase("FW")) {
               fitInWindow = true; 
            } else if (s.length() >= 3 && s.substring(1, 3).equalsIgnoreCase("F1")) {
               fitInWindow = false; 
            }
            break;
         case '1':
            // -150DPI stores "150 dpi" as the preferred RESOLUTION property.
            if (s.length() >= 7 && s.substring(1, 7).equalsIgnoreCase("150DPI")) {
               props.put("RESOLUTION", "150 dpi");
            }
            break;
         case 'Q':
            if (s.length() >= 11 && s.substring(1, 11).equalsIgnoreCase("QUICKPRINT")) {
               quickPrint = true;
            }
            break;
         default:
         }
      }
   }
   // The default is false when neither an option nor a stored preference set the flag.
   if (props.get("FORCEJDK11PRINTJOB") == null)
      props.put("FORCEJDK11PRINTJOB", new Boolean(false));
}


/** parse slides - ; separator, thumbnails and page ranges [] are
  * supported.
  */

void parseSlides() {
   // Only names containing ';' are slide lists; a single image keeps slides null.
   if (imgInfo.imgName == null || imgInfo.imgName.indexOf(";") < 0)
      return;
   // The URL string is split when a URL exists, so slide entries that follow a URL are taken from
   // the full URL text.
   if (imgInfo.imgURL == null) {
      slides = ParamUtil.retrieveParameters(imgInfo.imgName, ';');
   } else {
      slides = ParamUtil.retrieveParameters(imgInfo.imgURL.toString(), ';');
   }
   if (slides != null) {
      // set thumbnails
      catSlides = slides; // show catalog

      // set image info
      if (imgInfo.page > 1) {
         slideIdx = imgInfo.page - 1;
         if (slideIdx >= slides.length)
            slideIdx = 0;
      } else 
         slideIdx = 0;
      // imgInfo is replaced by a fresh ImageInfo for the chosen slide, so the page taken from
      // -PAGE is not carried into it.
      imgInfo = slideToImageInfo();
   }
}


/**
 * Builds the ImageInfo for slides[slideIdx]. A trailing "[n]" selects page n: "scan.tif[3]"
 * becomes name "scan.tif" with page 3. A non-numeric bracket is removed but the page is left at
 * its default. A '[' at index 0 is not treated as a page suffix.
 */
ImageInfo slideToImageInfo() {
   ImageInfo ii = new ImageInfo();
   String slide = slides[slideIdx];
   ii.imgFileBA = null;
   if (slide.endsWith("]")) {
      int idx = slide.lastIndexOf('[');
      if (idx > 0) {
         String pageRange = slide.substring(idx + 1, slide.length() - 1);
         try {
            ii.page = Integer.parseInt(pageRange);
         } catch (Exception e) {}
         slide = slide.substring(0, idx);
      }
   }
   // Treats the entry as a network name if it has a scheme when no URL was given, if the panel was
   // opened from a URL, or if the parent applet has a document base. A cast failure on a
   // non-applet parent leaves it a plain file name.
   boolean netFileName = false; 
   try {
      netFileName = imgInfo.imgURL == null && slide.indexOf("://") > 0 || imgInfo.imgURL != null ||
                    ((Applet) parent).getDocumentBase() != null;
   } catch (Exception e) {}
   if (netFileName) {
      // First resolves the entry relative to the document base. If that throws, it tries the entry
      // as an absolute URL; a malformed URL leaves imgURL null with only the name set.
      try {
         ii.imgName = slide; 
         ii.imgURL = new URL(((Applet) parent).getDocumentBase(), slide); 
      } catch (Throwable t) {
         try {
            ii.imgName = slide; 
            ii.imgURL = new URL(slide);
         } catch (MalformedURLException e) {}
      }
    } else
       ii.imgName = slide; 
   return ii;
}


/** init panel - layout and put together ui elements 
  */

void initPanel(boolean initializeUI) {
   setBackground(Color.lightGray);
   setLayout(new BorderLayout());

   // Scroll pane state that paint and the scroll handlers share for horizontal and vertical
   // offsets.
   sScrPane = new SmartScrollPane(0, 100, 0, 100,
      0, 100, 0, 100);

   if (this instanceof Panel)   // Java 1.0/1.1
      imgCanvas = new ImgCanvas(imgPanel);
   else                         // Java 1.0/1.1
      imgCanvas = new ImgComponent(imgPanel);  

   // buttons
   if (initializeUI) {
      // Without initializeUI no toolbar is added; only the save button's enabled state is
      // synchronised with saveEnabled.
      addButtonPanel();
   } else {
      btnSave.setEnabled(saveEnabled);
   }
   if (annotationsEditable)
      addAnnotationPanel();

   // main panel
   imgPanel.setLayout(new BorderLayout());
   imgPanel.add("Center", (Component) imgCanvas);
   this.add("Center", imgPanel);

   // finish
   validate();
   ((Component) imgCanvas).requestFocus();

   // The timer starts here and is shut down in cleanUp.
   gcTimer = new GcTimer(8000);
   gcTimer.start();
}


/**
 * Returns the primary screen's usable area at origin 0,0, plus the bounds of a second device when
 * there is one; any further devices are ignored. On a 1920x1080 screen with a 40-pixel bottom
 * inset, r[0] is 0,0,1920,1040. If the GraphicsEnvironment calls fail, the full Toolkit screen
 * size is used and a single entry is returned.
 */
Rectangle[] getScreenBounds() {
   Dimension screenDim = getToolkit().getScreenSize();
   Rectangle r1 = null;
   try {
      GraphicsConfiguration c0;
      GraphicsEnvironment ge =  GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] devs = ge.getScreenDevices();
      c0 = devs[0].getDefaultConfiguration();
      if (devs.length > 1)
         r1 = ge.getScreenDevices()[1].getDefaultConfiguration().getBounds();
      Insets in = getToolkit().getScreenInsets(c0);
      screenDim.setSize(screenDim.getWidth() - in.left - in.right,
                        screenDim.getHeight() - in.top - in.bottom);
   } catch (Throwable t) {}
   Rectangle[] r;
   if (r1 == null) {
      r = new Rectangle[1];
   } else {
      r = new Rectangle[2];
      r[1] = r1;         
   }
   r[0] = new Rectangle(0, 0, screenDim.width, screenDim.height); 
   return r;
}

/**
 * Sizes the top-level window to fit the image plus everything around it, limited by the screen,
 * and only when not running inside an applet with a document base.
 */
void resizeFrame() {
    boolean applet = false;
   // find frame
   Container f = this, a = null; 
   // Walks up to the top-level container f and remembers the outermost Applet found on the way.
   while ((f.getParent() != null)) {
      if (f instanceof Applet)
         a = f;
      f = f.getParent();
   }
   try {
      if (a != null)
         applet = ((Applet) a).getDocumentBase() != null;
   } catch (Throwable t) {}
   // Inside an applet the window is left alone and only the layout is revalidated.
   if (!applet) {
      if (imgSrc != null) {
         // The first size is kept, so later images never shrink the window below its initial
         // dimensions.
         if (initialSize == null)
            initialSize = f.getSize();
         // Frame size minus panel size gives the space taken by the frame around this panel. For
         // example, a frame of 1000x700 around a panel of 980x660 gives 20x40, which is added to
         // the image size together with the panel insets and the catalog width.
         Dimension decorSize = new Dimension(f.size().width - size().width,
                                                      f.size().height - size().height);
         int w = insets().left + insets().right + imgSrc.width + decorSize.width; 
         if (isAncestorOf(catPanel))
            w += catPanel.getWidth();
         w = Math.max(w, initialSize.width);
         int h = insets().top + insets().bottom + imgSrc.height + decorSize.height;
         h = Math.max(h, initialSize.height); 
         Rectangle r1 = null;
         // Done once: the screen layout is cached, and the window moves to its saved LASTBOUNDS
         // position if that corner lies within the combined width of the known screens and the
         // primary height.
         if (screenBounds == null) {
            screenBounds = getScreenBounds();
            Rectangle lastBounds = (Rectangle) props.get("LASTBOUNDS");
            if (lastBounds != null) {
               Component c = this;
               while (c.getParent() != null)
                  c = c.getParent();
               int w0 = screenBounds[0].width;   
               if (screenBounds.length > 1)
                  w0 += screenBounds[1].width;   
               if (lastBounds.x < w0 && lastBounds.y < screenBounds[0].height)
                  c.move(lastBounds.x, lastBounds.y);
            }
         }
         Dimension screenDim = new Dimension(screenBounds[0].width, screenBounds[0].height); 
         if (screenBounds.length > 1)
            r1 = screenBounds[1];
         // Only screens of at least 640x480 limit the window size. When the height is a multiple
         // of 120, 50 or 256, 38 pixels are taken off first.
         if (screenDim.width >= 640 && screenDim.height >= 480) {
            if (screenDim.height % 120 == 0 || screenDim.height % 50 == 0 || screenDim.height % 256 == 0)
               screenDim.height -= 38;
            w = Math.min(w, screenDim.width);
            h = Math.min(h, screenDim.height);
            Rectangle r = f.getBounds();
            // A window whose x lies beyond the primary width is on another screen. It is then
            // limited by the right edge of the second screen, or by twice the primary width when
            // no second bounds are known. For example, with a primary width of 1920, a second
            // screen from 1920 to 3840 and a window at x 2000, w is at most 1840.
            if (screenDim.width < r.x) { // other screen
               if (r1 != null) {
                  w = Math.min(w, r1.x + r1.width - r.x);
               } else {
               w = Math.min(w, 2 * screenDim.width - r.x);
               }
            } else {
               w = Math.min(w, screenDim.width - r.x);
            }
            h = Math.min(h, screenDim.height - r.y);
         }
         f.resize(w, h);
         f.validate();
      } 
   } else { 
      validate();
   }

   // Yielding around the repaint request lets other running threads, such as the loader, proceed
   // before and after it.
   Thread.yield();
   repaint();
   Thread.yield();
}


void showPanel() {
   // put panels in the container
   if (showCatalog && (slides != null || imgInfo.numPages > 1)) {
      // A single multi-page file becomes its own catalog source, taken from its URL if it has one
      // and otherwise from its name.
      if (slides == null) {
         catSlides = new String[1];
         if (imgInfo.imgURL != null)
            catSlides[0] = imgInfo.imgURL.toString();
         else
            catSlides[0] = imgInfo.imgName;
      }
      // A new catalog is created only when none is currently in the container, which includes the
      // case where toggleThumbnails removed the old one.
      if (!isAncestorOf(catPanel)) { // init catalog only when neccessary
         catPanel = new CatalogPanel(true, null, false);
         add("West", catPanel);
         catPanel.setSize(thumbNailWidth + 29, catPanel.getSize().height); // add some space because of scrollbar
      }
   }

   // Clearing tmpImgRect makes the next paint rebuild the cached region for the new image.
   tmpImgRect = null;
   frameUpdated = false;
   updatePageNum();
   if (!annotationMode())
      setCanvasCursor(Cursor.CROSSHAIR_CURSOR);
   else
      setCanvasCursor(Cursor.DEFAULT_CURSOR);
   resizeFrame();
}

/** Prepare when URL of a normal image is available. The page/slide is already encoded
  * in the URL.
  * @param parent parent container
  * @param url complete url of the file
  * @param options command line options
  * @param initializeUI show toolbar
  */

public ImagePanel(Container parent, URL url, String options, boolean initializeUI) {

   this.parent = parent;

   imgInfo.imgURL = url;

   String urlStr = url.toString();
   if (urlStr != null && urlStr.charAt(urlStr.length() - 1) == '/')
      urlStr = urlStr.substring(0, urlStr.length() - 1);
   int end = urlStr.indexOf(';');
   if (end < 0) end = urlStr.length();
   int idx = urlStr.substring(0, end).lastIndexOf('/');
   if (idx < 0) idx = urlStr.substring(0, end).lastIndexOf('\\');
   if (idx >= 0)
      imgInfo.imgName = urlStr.substring(idx + 1);

   // The order matters: the toolbar uses flags set by parseOptions, and parseSlides may replace
   // imgInfo before loadImage starts the loader.
   parseOptions(options);
   initPanel(initializeUI);
   parseSlides();
   loadImage(imgInfo);
}

/** Prepare when an image name (and eventually page number) is available.
  * @param parent parent container
  * @param imgName image name with optional slide decorations
  * @param options command line options
  * @param initializeUI show toolbar
  */

public ImagePanel(Container parent, String imgName, String options, boolean initializeUI) {

   this.parent = parent;
   imgInfo.imgName = imgName;
   parseOptions(options);
   initPanel(initializeUI);
   parseSlides();
   loadImage(imgInfo);
}


/** Prepare when the image data is available as a byte array.
  * @param parent parent container of image canvas
  * @param imgFileBA byte array with image data
  * @param options command line options
  * @param initializeUI show toolbar
  */

public ImagePanel(Container parent, byte[] imgFileBA, String options, boolean initializeUI) {

   // A byte-array image has an empty name, so save dialogs and annotation file names start from an
   // empty base.
   this.parent = parent;
   imgInfo.imgName = "";
   imgInfo.imgFileBA = imgFileBA;

   parseOptions(options);
   initPanel(initializeUI);
   parseSlides();
   loadImage(imgInfo);
}


/** Prepare from an already loaded image.
  * @param parent parent container of image canvas
  * @param img loaded image
  * @param options command line options
  * @param initializeUI show toolbar
  */

public ImagePanel(Container parent, Image img, String options, boolean initializeUI) {

   // No loader thread is used here. The image's producer goes straight to imageProducerUpdate,
   // which wraps it and blocks this thread until the pixels are complete.
   this.parent = parent;
   imgInfo.imgName = "";
   parseOptions(options);
   initPanel(initializeUI);
  
   parseSlides();
   imageProducerUpdate(img.getSource(), null, imgInfo); 
}


/** @param c save control
  */

public void addSaveControl(Component c) {
   // Each add…Control method only swaps the referenced control. The thumbnails, annotations and
   // smooth-scaling variants also map the internal toggle button to the new component.
   cSave = c; 
}
                        
/** @param c printer control
  */

public void addPrintControl(Component c) {
   cPrint = c; 
}
                        

/** @param c printer preview control
  */

public void addPrintViewControl(Component c) {
   cPrintView = c; 
}
                        

/** @param c previous page control
  */

public void addPrevPageControl(Component c) {
   cPrevPage = c; 
}

/** @param c next page control
  */

public void addNextPageControl(Component c) {
   cNextPage = c; 
}

/** @param c thumbnail control
  */

public void addThumbnailsControl(Component c) {
   cThumbnails = c;
   btnThumbnails.mapComponent(c); 
}


/** @param c annotations control
  */

public void addAnnotationsControl(Component c) {
   cAnnotations = c;
   btnAnnotations.mapComponent(c); 
}


/** @param c smooth scaling control
  */

public void addScaleSmoothControl(Component c) {
   cScaleSmooth = c;
   btnScaleSmooth.mapComponent(c); 
}

            
/** @param c toolbar controller
  */

public void setToolbarController(ToolbarController c) {
   // The new controller receives page and zoom text from then on, and supplies the page number and
   // zoom factor read on action events.
   tbc = c; 
}


/** When cursor gets set in AWT then the component cursor,
  * otherwise the frame cursor is set.
  */

void setCanvasCursor(int cursor) {
   // The cursor is set on the canvas first. If that throws, it is set on the panel, and a failure
   // there is ignored as well.
   try {   
      ((Component) imgCanvas).setCursor(new Cursor(cursor));
      return;
   } catch (Throwable t) {}
   try {      
      setCursor(new Cursor(cursor));
   } catch (Throwable t) {}
}


/** When cursor gets set in AWT then the component cursor,
  * otherwise the frame cursor is set.
  */

int getCanvasCursor() {
   // Uses the same fallback order as setCanvasCursor and returns the default cursor when both
   // queries fail.
   try {   
      return ((Component) imgCanvas).getCursor().getType();
   } catch (Throwable t) {}
   try {            
      return getCursor().getType();
   } catch (Throwable t) {}
   return Cursor.DEFAULT_CURSOR;
}


/** show a message in ok box
  * @param title message box title
  * @param msg message
  */                   

void showOkBox(String title, String msg) {
   // Focus goes back to the canvas afterwards, so key events keep reaching handleEvent.
   OkBox eb = new OkBox(dummyFrame, title, msg);
   eb.show();
   ((Component) imgCanvas).requestFocus();
}


/** clean up
  */

public void cleanUp() {

   // The sequence is: close any open message box, save the window position and offer to save
   // changed annotations when standalone, save preferences, release dialogs and the timer, and
   // finally exit unless hosted by an applet.
   if (OkBox.currentOkBox != null)
      OkBox.currentOkBox.cleanUp();

   // parent is cast to Applet; for any other container the cast throws and the panel counts as
   // standalone.
   boolean applet = false; 
   try {
      applet = ((Applet) parent).getDocumentBase() != null;
   } catch (Exception e) {}
   if (!applet) {
      // find frame
      Container f = this; 
      while ((f.getParent() != null))
         f = f.getParent();

      // Save position of frame if not in applet mode
      props.put("LASTBOUNDS", f.getBounds());
      checkAnnotationsModified();
   }
    
   props.remove("ANNOTATIONS"); // we do not cache annotations between sessions
   
   // save preferences
   ParamUtil.saveProps(props, parent);
   dummyFrame.dispose();

   // A separate search walks up from this panel to the first Applet ancestor; only an applet with
   // a document base prevents System.exit.
   boolean appletHost = false;
   Container a = this;
   while ((a.getParent() != null) && !(a instanceof Applet))
      a = a.getParent();
   try {
      if (a != null && a instanceof Applet)
         appletHost = ((Applet) a).getDocumentBase() != null;
   } catch (Throwable t) {}
   gcTimer.shutDown();
   try {
      if (appletHost)
         return; // Do not close the AppletViewer
      // Exits with status 1 when the last load failed, otherwise 0. A refused exit is ignored.
      if (errorMsg != null)
         System.exit(1);
      else
         System.exit(0);
   } catch (Throwable t) {}
}


/** key help
  */

public void showKeyHelp() {

   System.gc();
   OkBox eb = new OkBox(dummyFrame, DemoLocal.s_keyMap, DemoLocal.s_keyHelpTitle, DemoLocal.s_keyHelpInfoText, 
                        null, null, null);
   eb.show();
   requestFocus();
   ((Component) imgCanvas).requestFocus();
}


/** navigation
  */ 

public boolean navigation() {

   // An open dialog is brought to the front. Otherwise a new one is built from the current source
   // with a preview fitted into 256x256 and shown with the view rectangle of the last paint.
   if (navDialog != null && navDialog.isShowing()) {
      navDialog.toFront(); // like requestFocus() (1.1)
   } else { 
      int cursor = getCanvasCursor();
      setCanvasCursor(Cursor.WAIT_CURSOR);
      navDialog = new NavDialog(dummyFrame, this, imgSrc, 
                                    NavDialog.calcFitInDim(new Dimension(256, 256),
                                       new Dimension(imgSrc.width, imgSrc.height)));
      navDialog.setViewRect(newTmpImgRect);
      setCanvasCursor(cursor);
   }
   return true;
}


/** file system access - Java 1.1
  */

String getFilename(FilenameFilter flt, String filename, int mode) {
   // The dialog starts from filename when it has no '*' and contains a separator after its first
   // character; otherwise it starts from the current image name. Errors are reported as missing
   // file access rights and null is returned; the text shown is the part of the Throwable's string
   // after its first ':'.
   try {
      String path;
      if (filename.indexOf('*') < 0 && (filename.indexOf('/') > 0 || filename.indexOf('\\') > 0))
          path = filename;
      else
          path = imgInfo.imgName;
      return ParamUtil.getFilename(dummyFrame, flt, filename, path, mode);
   } catch (Throwable t) {
      filename = t.toString();
      filename = filename.substring(filename.indexOf(':') + 1);
      showOkBox(DemoLocal.s_security, DemoLocal.s_appletNoRightFor + DemoLocal.s_listingFiles + "\r\n" +
         filename);
      return null;
   }
}


/** helper method to strip the path prefix
  */

String stripPath(String fname) {
   // Keeps the part after the last '/', or after the last '\' when there is no '/'. "a\b/c.tif"
   // gives "c.tif", while "a/b\c.tif" gives "b\c.tif".
   int idx = fname.lastIndexOf('/');
   if (idx < 0) idx = fname.lastIndexOf('\\');
   if (idx >= 0) fname = fname.substring(idx + 1);
   return fname;
}


/** turn on, turn off thumbnail catalog
  */

public void toggleThumbnails() {

   // A multi-page file without slides uses its own URL or name as the catalog's single entry.
   if (imgInfo.numPages > 1 && slides == null) {
      catSlides = new String[1];
      if (imgInfo.imgURL != null)
         catSlides[0] = imgInfo.imgURL.toString();
      else
         catSlides[0] = imgInfo.imgName;
   }

   // Toggling is decided by whether the catalog is in the container. An existing catPanel is
   // reused, and the relayout makes paint fill it.
   if (!isAncestorOf(catPanel)) { 
      showCatalog = true;
      if (catPanel == null) {
         catPanel = new CatalogPanel(true, null, false);
      }
      add("West", catPanel);
      catPanel.setSize(thumbNailWidth + 29, catPanel.getSize().height); // add some space because of scrollbar
   } else {
      remove(catPanel);
      showCatalog = false;
   }
   validate();
   repaint();
}


/** Show the annotations of the given shape list and the annotation toolbar.
  */

void enableAnnotations(ShapeList annotationData) {
   // Shows the given shape list in the editor, presses the annotations button and adds the
   // annotation toolbar if it is missing.
   graphEd.setShapeList(annotationData);
   showAnnotations = true;
   btnAnnotations.setToggleState(true);
   if (annotationsEditable && !isAncestorOf(annotationPanel.getParent())) {
      add("South", annotationPanel.getParent());
      if (btnPointer.getToggleState())
         setCanvasCursor(Cursor.DEFAULT_CURSOR);
   }
}


/**
 * Hides the annotation toolbar, detaches the editor's shape list and returns to pointer mode;
 * setGraphEdMode also redraws the panel.
 */
void disableAnnotations() {
   if (annotationsEditable)
      remove(annotationPanel.getParent());
   showAnnotations = false;
   btnAnnotations.setToggleState(false);
   graphEd.setShapeList(null);
   annotationButtonGroup.setSelected(btnPointer, true);
   setGraphEdMode(GraphicEditor.POINTERMODE);
}


/**
 * With outputRequested, all modified flags are reset before the XML is built, so the
 * unsaved-changes prompt no longer fires for these lists. The image name is written as a quoted
 * name attribute.
 */
public String getAnnotations(boolean outputRequested) {
   if (outputRequested) {
      // reset modification flag 
      for (int i = 0; i < imgInfo.shapeLists.length; i++)
         imgInfo.shapeLists[i].resetModifiedState();
   }
   String name = "name=\"" + imgInfo.imgName + "\"";
   return Annotations.getXMLRepresentation(imgInfo.shapeLists, name);
}


/**
 * The XML is only stored here; paint parses it on its next run, because forceImageUpdate triggers
 * a repaint.
 */
public void setAnnotations(String xmlData) {
   bufferedAnnotations = new String(xmlData);
   forceImageUpdate(); // makes sure annotations will be viewed
}


/**
 * The replacement receives every later saveAnnotations call from the save button and from
 * checkAnnotationsModified.
 */
public void setAnnotationSaver(AnnotationSaver s) {
   annotationSaver = s;
}


/** Saves annotations locally. SHow Save-As-dialog.
  */

public void saveAnnotations() {
   // Does nothing when there are no shape lists.
   if (imgInfo.shapeLists == null || imgInfo.shapeLists.length == 0)
      return;
   // The proposed file name is the image name without path and extension, plus the annotation
   // extension; "scans/a.tif" becomes "a" followed by annotationExtension.
   String fname = stripPath(imgInfo.imgName); 
   int idx = fname.lastIndexOf(".");
   if (idx >= 0)
   fname = fname.substring(0, idx);
   fname = fname + imgInfo.annotationExtension;
   // The dialog offers only XML files. If it is cancelled, nothing is written.
   fname = getFilename(new XMLFilenameFilter(), fname, 1);
   if (fname != null && fname != "") {
      try {
         OutputStreamWriter f = new FileWriter(fname);
         try {
            f.write(getAnnotations(true));
         } finally {
            f.close();
         }
         // reset modification flag 
         for (int i = 0; i < imgInfo.shapeLists.length; i++)
            imgInfo.shapeLists[i].resetModifiedState();
      } catch (Exception e) {
         showOkBox(DemoLocal.s_error, e.toString() + ": " + fname);
      }
   }
}


/** Saves image locally. SHow Save-As-dialog.
  */

void downloadImage() {
   // Does nothing until an image has loaded.
   if (imgSrc == null)
      return;
   String fname = stripPath(imgInfo.imgName); 
   fname = getFilename(null, fname, 1);
   if (fname == null || fname == "")
      return;
   // Images opened by name without a URL are copied from a file: URL built from that name.
   URL url = imgInfo.imgURL;
   try {
      if (url == null)
         url = new URL("file:" + imgInfo.imgName);
      ParamUtil.netFileToLocalFile(url, fname, true);
   } catch (Exception e) {
      showOkBox(DemoLocal.s_error, e.toString() + ": " + url.toString());
   }
}


/** scroll to x, y, no events, force repaint
  */
  
public void scrollAbs(int x, int y) {
   // x and y are image pixels and are multiplied by the zoom. With xZoom 2 and x 100, the scroll
   // value becomes 200. saveValues stores them so paint's restoreValues keeps them.
   sScrPane.sbHoriz.setValue((int) (x * xZoom));
   sScrPane.sbVert.setValue((int) (y * yZoom));
   sScrPane.saveValues();
   repaint();
}


/**
 * Serialized, because the scroll pane's step state is shared by all scrollbar events.
 */
synchronized void doScrollStep(Object target, int item, boolean page) {
   sScrPane.doScrollStep(target, this, item, page);
   repaint();
}


/** returns the top left corner of the image
  * only zoomed values
  */

Point imageOffset() {
   // Returns the current scroll position in zoomed screen pixels, passing the zoomed image size to
   // the scroll pane.
   Point p = new Point(sScrPane.getHorizValue(imgPanel, (int) Math.round(xZoom * imgSrc.width)),
                       sScrPane.getVertValue(imgPanel, (int) Math.round(yZoom * imgSrc.height)));
   return p;
}


/** determine bounds of selected region
  */

Rectangle getRealCoordinates(Rectangle r) {
   // Converts a viewport rectangle to image pixels by adding the scroll offset and dividing by the
   // zoom; width and height are floored. With offset (200,100), zoom 2 and r (10,20,300,200), the
   // result is (105,60,150,100).
   Point p = imageOffset();             
   return new Rectangle((int) Math.round((float) (p.x + r.x) / xZoom),
              (int) Math.round((float) (p.y + r.y) / yZoom),
              (int) Math.round(Math.floor((float) r.width / xZoom)), 
              (int) Math.round(Math.floor((float) r.height / yZoom)));
}


/** adjust scrollbars according to the zoom level, zoom to
  * x / y offset
  */

void setNewImageOffset(double oldXZoom, double oldYZoom, Point oldOfs) {
   // Keeps the image point at the view center fixed across a zoom change. With old zoom 1, offset
   // x 100, visible width 400 (midx 200) and new zoom 2, the center image x is 300, so the new
   // horizontal value is 600 − 200 = 400.
   int w = imgSrc.width, h = imgSrc.height;
   int midx = sScrPane.getVisibleWidth(this) / 2,
       midy = sScrPane.getVisibleHeight(this) / 2; 
   int sbh = (int) Math.round(xZoom * (oldOfs.x + midx) / oldXZoom) - midx;
   int sbv = (int) Math.round(yZoom * (oldOfs.y + midy) / oldYZoom) - midy;
   Dimension d = new Dimension((int) Math.round(xZoom * w),
                               (int) Math.round(yZoom * h));
   sScrPane.setHorizValue(sbh, this, d.width);
   sScrPane.setVertValue(sbv, this, d.height);
}

/** zoom in one step, keeping the view center, force
  * repaint of image
  */

public void zoomIn() {
   fitHoriz = false; // stop update of zoom parameters
   fitInWindow = false;

   // calc top-left corner
   Point oldOfs = imageOffset();             
   double oldXZoom = xZoom, oldYZoom = yZoom;

   // Zoom steps: from 1 upward to the next whole number (1→2, 2→3); any zoom above 0.5 and below 1
   // jumps to 1; at 0.5 and below, the denominator shrinks, so 1/3→1/2 and 1/2→1.
   if (xZoom >= 1.0)
      xZoom = Math.round(xZoom + 1);
   else if (xZoom > 0.5)
     xZoom = 1.0;
   else
     xZoom = 1.0 / Math.round(1.0 / xZoom - 1);
   // Both axes get the same factor, so a non-uniform zoom is replaced by a uniform one.
   yZoom = xZoom;

   // calculate zoom offset
   setNewImageOffset(oldXZoom, oldYZoom, oldOfs);
   repaint();
}

/** zoom out one step, keeping the view center
  */

public void zoomOut() {
   fitHoriz = false; // stop update of zoom parameters
   fitInWindow = false;

   // calc top-left corner
   Point oldOfs = imageOffset();             
   double oldXZoom = xZoom, oldYZoom = yZoom;
      
   // Zoom steps in reverse: values that round to 2 or more drop by one whole step (3→2, 2→1);
   // below that the denominator grows, so 1→1/2 and 1/2→1/3. A zoom of 0.8 rounds 1/0.8 to 1 and
   // becomes 1/2.
   if (Math.round(xZoom) >= 2)
      xZoom = Math.round(xZoom - 1);
   else
      xZoom = 1.0 / Math.round(1.0 / xZoom + 1);     
   yZoom = xZoom;

   // calculate zoom offset
   setNewImageOffset(oldXZoom, oldYZoom, oldOfs);
   repaint();
}


/** zoom absolute
  */

public void zoom(double zoom) {
   // Changes nothing when both factors already equal zoom. Unlike zoomIn and zoomOut, the scroll
   // position is not adjusted to keep the view center.
   if (xZoom != zoom || yZoom != zoom) {
      fitHoriz = false; // stop update of zoom parameters
      fitInWindow = false;
      xZoom = zoom;
      yZoom = zoom;
      repaint();
   }
}


/** zoom 1:1
  */

public void zoom1To1() {
   zoom(1.0);
}

/** fit image horizontally
  */

public void fitHoriz() {
   // The zoom itself is computed by paint on each repaint while this flag is set.
   if (!fitHoriz) {
      fitHoriz = true;
      fitInWindow = false; 
      repaint();
   }
}

/** fit image completely inside window
  */

public void fitInWindow() {
   if (!fitInWindow) {
      fitInWindow = true; 
      fitHoriz = false;
      repaint();
   } 
}

/** zoom into selected rect
  */
  
void zoomToRect(Rectangle r) {

   // A click without dragging gives a zero-sized rectangle and does not zoom.
   if (r.width == 0 || r.height == 0) // do nothing if not intended to zoom
      return;

   fitHoriz = false; // stop update of zoom parameters
   fitInWindow = false;

   // calc top-left corner of image
   Point oldOfs = imageOffset();             
   double oldXZoom = xZoom, oldYZoom = yZoom;

   // Scales so that the rectangle fills the visible area, then keeps the smaller of the two
   // factors so that all of it stays visible.
   xZoom = xZoom * sScrPane.getVisibleWidth(this) / (double) r.width;
   yZoom = yZoom * sScrPane.getVisibleHeight(this) / (double) r.height;
   
   if (xZoom > yZoom)
      xZoom = yZoom;
   else
      yZoom = xZoom;

   // The rectangle's top-left corner becomes the new scroll origin. For example, with view
   // 400x300, zoom 1, offset 0,0 and r 100x100 at (50,20), the zoom becomes 3 and the scroll
   // values become 150 and 60.
   int sbh = (int) Math.round(xZoom / oldXZoom * (oldOfs.x + r.x)),
       sbv = (int) Math.round(yZoom / oldYZoom * (oldOfs.y + r.y));

   int w = imgSrc.width, h = imgSrc.height;
   Dimension d = new Dimension((int) Math.round(xZoom * w),
                               (int) Math.round(yZoom * h));
   
   sScrPane.setHorizValue(sbh, this, d.width);
   sScrPane.setVertValue(sbv, this, d.height);
   repaint();
}


/** turn on, off smooth scaling
  */

public void toggleSmoothScaling() {
   // For sources with a pixel size of 1 the toggle is refused with a message and the hint is not
   // changed.
   if (imgSrc.calcPixelSize() == 1) {
      showOkBox("Antialiasing", DemoLocal.s_scaleSmooth + " " + DemoLocal.s_activatedByDefault + 
                "\r\n" +  DemoLocal.s_forBilevelImages);
      return;
   }
   // When getScaledInstance is not available, which paint may also detect at run time, the toggle
   // is refused.
   if (!scaledInstanceSupported) {
      showOkBox("Antialiasing", DemoLocal.s_scaleSmooth + DemoLocal.s_notSupportedByVM + 
                "\r\n" +  DemoLocal.s_java11required);
      return;
      
   }
   if (scaleHint == Image.SCALE_SMOOTH) {
      scaleHint = Image.SCALE_FAST;
      btnScaleSmooth.setBackground(Color.lightGray);
   } else {
      scaleHint = Image.SCALE_SMOOTH;
      btnScaleSmooth.setBackground(Color.gray);
   }
   // force recalculation of the scaled image
   tmpImgRect = null;
   repaint();
}


/** force image update for calculation of new scaling parameters
  */

void forceImageUpdate() {
   tmpImgRect = null;
   repaint();
}


/** switch annotations on / off
  */

public void toggleAnnotations() {

   // Ignored while the annotations button is disabled.
   if (!btnAnnotations.isEnabled())
      return;
   showAnnotations = !showAnnotations;
   if (annotationsEditable) {
      if (showAnnotations) {
         add("South", annotationPanel.getParent());
         if (btnPointer.getToggleState())
            setCanvasCursor(Cursor.DEFAULT_CURSOR);
         // On first use, one empty shape list is created per page and the editor is attached to
         // the current page's list.
         if (imgInfo.shapeLists == null) {
            imgInfo.shapeLists = new ShapeList[imgInfo.numPages];
            for (int i = 0; i < imgInfo.numPages; i++)
               imgInfo.shapeLists[i] = new ShapeList();
            graphEd.setShapeList(imgInfo.shapeLists[imgInfo.page - 1]);
         }
      } else if (isAncestorOf(annotationPanel.getParent())) {
         remove(annotationPanel.getParent());
         setCanvasCursor(Cursor.CROSSHAIR_CURSOR);
      }
   }

   // validate lays out the added or removed toolbar, and the forced update redraws the image with
   // or without shapes.
   validate();
   forceImageUpdate();
}


/** invert image
  */

public boolean invert() {
   // Inverts the current source in place; the cached region is rebuilt on the next paint.
   imgSrc.invert();
   forceImageUpdate();
   return true;
}

/** set page
  */

public boolean setPageNum(int pageNum) {
   // With slides, the page range is slides.length + numPages − 1, because the current slide
   // contributes all of its pages. For example, 3 slides with a 4-page current file give 6 pages.
   // The requested number is clamped to 1 through that total.
   if (pageNum < 1)
      pageNum = 1;
   if (slides != null && pageNum > slides.length + imgInfo.numPages - 1)
      pageNum = slides.length + imgInfo.numPages - 1;
   if (slides == null && pageNum > imgInfo.numPages) {
      pageNum = imgInfo.numPages;
   }
   
   if (slides != null) {
      // If the target slide or the current slide carries an explicit "[n]" page, page numbers map
      // directly to slide positions.
      if (slides.length >= pageNum && (slides[pageNum - 1].endsWith("]") || slides[slideIdx].endsWith("]"))) {
         slideIdx = pageNum - 1;
         loadImage(slideToImageInfo());
      } else if ((slideIdx + imgInfo.page) != pageNum) {
         // A target outside the current slide's pages moves to another slide. With slides a, b, c,
         // b current with 4 pages and pageNum 6, the target is shifted to 3 and becomes c, page 1.
         // printPageNum is shifted by the same amount.
         if (((slideIdx + imgInfo.numPages) < pageNum) || ((pageNum - slideIdx) < 1)) { 
            slideIdx = pageNum - imgInfo.numPages;
            // closest slide to the right page num
            pageNum -= imgInfo.numPages - 1; 
            printPageNum -= imgInfo.numPages - 1;
            // closest page to the right page num inside slide
            imgInfo.page = 1; 
            if (slides.length >= pageNum) { 
               slideIdx = pageNum - 1;
               imgInfo.page = 1;
            } else {
               slideIdx = slides.length - 1;
               imgInfo.page = pageNum - slides.length;
            }
         }
         ImageInfo ii = slideToImageInfo();
         ii.page = pageNum - slideIdx;
         loadImage(ii);
      } 
   } else if (imgInfo.page != pageNum) {
      imgInfo.page = pageNum;
      loadImage(imgInfo);
   }
   return true;
}


/** show / load previous page
  */
                        
public boolean setPreviousPage() {
   // Within a multi-page file this steps back one page; with "[n]" entries, slideIdx moves back as
   // well. At page 1 it moves to the previous slide instead.
   if (imgInfo.page > 1) {
      imgInfo.page--;
      loadImage(imgInfo);
      if (slides != null && slides[slideIdx].endsWith("]"))
         slideIdx--;
   } else if (slides != null) {
      if (slideIdx > 0) {
         slideIdx--;
         if (slides[slideIdx] != null) {  // end of thumbnail display
            ImageInfo ii = slideToImageInfo();
            loadImage(ii);
         } else {
            slideIdx = 0;
         }
      }
   }
   return true;
}


/** show / load next page
  */

public boolean setNextPage() {
   // This is the mirror image of setPreviousPage. When both pages and slides run out during batch
   // printing, the job is finished here: a PrintJob is ended, or the collected book is printed.
   if (imgInfo.page < imgInfo.numPages) {
      imgInfo.page++;
      loadImage(imgInfo);
      if (slides != null) {
         if (slideIdx < 0)
            slideIdx = 0;
         // A "[n]" entry represents one page, so moving to the next page also moves to the next
         // slide entry.
         if (slides[slideIdx].endsWith("]"))
            slideIdx++; // always on page 1
      }
   } else if (slides != null && slideIdx < slides.length - 1) {
      // A slide without a page suffix starts at page 1.
      slideIdx++;
      if (slides[slideIdx] != null) {  // end of thumbnail display
         ImageInfo ii = slideToImageInfo();
         if (!slides[slideIdx].endsWith("]"))
            ii.page = 1;
         loadImage(ii);
      } else {
         slideIdx = slides.length - 1;
      }
   } else if (printJob != null) {
      // no more pages: finish the running print job
      if (printJob instanceof PrintJob) {
         ((PrintJob) printJob).end();
      } else {
         PrintImage2.printBook(printJob, book);
         book = null;
      }
      printJob = null;
   }
   return true;
}
    
                 
/** set page number label
  */

public void setPageNumText(int num) {
   tfPageNum.setText(String.valueOf(num));
}

                        
/** implement ToolbarController interface to use this class
  * as default toolbar controller
  * @return page number
  */
                        
public int getPageNum() {
   // Non-numeric text makes parseInt throw NumberFormatException; handleActionEvent catches it and
   // restores the displayed number.
   return Integer.parseInt(tfPageNum.getText());
}


/** set number of pages label
  */

public void setNumPagesText(int numPages) {
   lNumPages.setText(" / " + String.valueOf(numPages));
}


/** set zoomFactor
  */
                        
public void setZoomText(double zoom) {
   // 1.5 shows as "150%" and 1/3 as "33%". The field is only written when the text differs,
   // because paint calls this on every repaint.
   String txt = Long.toString(Math.round(zoom * 100)) + "%";
   if (!tfZoom.getText().equals(txt))
      tfZoom.setText(txt);
}


/** show / load the sellected slide in the catalog
  */

void showSelectedSlide() {        

   // Uses the first selected thumbnail's path and looks it up in slides to get a 1-based position.
   // A path that is not found yields slides.length + 1, which setPageNum clamps to the last page.
   if (!showCatalog)
      return;
   String[] sel = catPanel.getSelected();
   String path;
   if (sel == null || sel.length <= 0)
      return;
   path = sel[0];

   int idx = 1;
   while (idx <= slides.length) {
      if (!slides[idx - 1].equals(path))
         idx++;
      else
         break;
   }
   setPageNum(idx);
}
                        

/** parses text from the zoom factor control in the toolbar, if
  * not succcesfull use defaultZoom        
  * @param defaultZoom zoom to use if we get parsing errors
  * @return double zoom factor
  */
          
public double getZoomFactor(double defaultZoom) {
   // "150%" gives 1.5. Text after '%' is ignored, and unparsable text returns defaultZoom.
   String zoomText = tfZoom.getText();
   double zoomFactor = defaultZoom;
   try {
      if (zoomText.indexOf('%') >= 0)
         zoomText = zoomText.substring(0, zoomText.indexOf('%'));
      zoomFactor = Double.valueOf(zoomText).doubleValue() / 100;
   } catch (Exception e) {}
   return zoomFactor;
}

public void updatePageNum() {
   // Uses the same global numbering as setPageNum. For example, slideIdx 1 at page 2 of 4 with 3
   // slides shows 3 / 6; with "[n]" entries it shows slideIdx + 1 of slides.length.
   long pageNum = 0, numPages = 0;
   if (imgInfo != null) {
      pageNum = imgInfo.page;
      numPages = imgInfo.numPages;
   }
   if (slides != null) {
      if (slides[slideIdx].endsWith("]")) {
         pageNum = slideIdx + 1;
         numPages = slides.length;
      } else {
         pageNum = pageNum + slideIdx;
         numPages = numPages + slides.length - 1;
      }
   }
   tbc.setPageNumText((int) pageNum);
   tbc.setNumPagesText((int) numPages);
   // The page field is disabled when there is only one page.
   if (numPages == 1) {
      tfPageNum.disable();
   } else {
      tfPageNum.enable();
   }
   // The catalog's selection follows slideIdx.
   if (showCatalog && isAncestorOf(catPanel)) {
      catPanel.setSelectedAll(false);
      catPanel.setSelected(slideIdx, true);
   }
}


void closeNavDialog() {
   if (navDialog != null) {
      navDialog.dispose();
      navDialog = null;
   }
}


boolean annotationMode() {
   return btnAnnotations.isEnabled() && showAnnotations;
}


void setGraphEdMode(int mode) {
   // getGraphics may be null when the panel is not displayable, so the context is disposed only
   // when one was obtained.
   Graphics g = getGraphics();
   graphEd.setMode(mode, g);
   update(g);
   if (g != null)
      g.dispose();
}


void applyShapeListRotation(int quadrants) {
   // Turns the current page's shapes the same number of quadrants as the image; other pages' lists
   // are not changed.
   if (imgInfo.shapeLists != null && imgInfo.shapeLists[imgInfo.page - 1] != null)
      imgInfo.shapeLists[imgInfo.page - 1].applyQuadrantRotation(quadrants);
}


/** rotate 90 degree
  */

public boolean rotate090() {
   int cursor = getCanvasCursor();
   setCanvasCursor(Cursor.WAIT_CURSOR);
   // The 90° and 270° turns return a new source that replaces imgSrc, and the navigation dialog
   // built on the old source is closed. rotate180 turns the source in place.
   imgSrc = imgSrc.getRotated090();
   applyShapeListRotation(1);
   forceImageUpdate();
   setCanvasCursor(cursor);
   closeNavDialog();
   return true;
}


/** rotate 180 degree
  */

public boolean rotate180() {
   int cursor = getCanvasCursor();
   setCanvasCursor(Cursor.WAIT_CURSOR);
   imgSrc.rotate180();
   applyShapeListRotation(2);
   forceImageUpdate();
   setCanvasCursor(cursor);
   return true;
}


/** rotate 270 degree
  */

public boolean rotate270() {
   int cursor = getCanvasCursor();
   setCanvasCursor(Cursor.WAIT_CURSOR);
   imgSrc = imgSrc.getRotated270();
   applyShapeListRotation(3);
   forceImageUpdate();
   setCanvasCursor(cursor);
   closeNavDialog();
   return true;
}


/** mirror image
  */

public boolean mirror() {
   int cursor = getCanvasCursor();
   setCanvasCursor(Cursor.WAIT_CURSOR);
   imgSrc.mirrorHorizontal();
   forceImageUpdate();
   setCanvasCursor(cursor);
   closeNavDialog();
   return true;
}


/** flip image
  */

public boolean flip() {
   int cursor = getCanvasCursor();
   setCanvasCursor(Cursor.WAIT_CURSOR);
   imgSrc.flipVertical();
   forceImageUpdate();
   setCanvasCursor(cursor);
   closeNavDialog();
   return true;
}


boolean printImage(EMemImageSource imageToPrint, boolean forceAsynchronousPrinting) {

   // Quick printing prints the current image and then requests the next selected page. While
   // printJob is set, imageProducerUpdate prints each loaded page until the selection is exhausted
   // and the job is ended.
   if (quickPrint) {
      if (printJob == null) {
         // The Toolkit print dialog appears once per run; the selection is fixed to "ALL".
         printJob = getToolkit().getPrintJob(dummyFrame, stripPath(imgInfo.imgName), null);
         printPageSelection = "ALL";
         printPageNum = nextPageFromPrintPageSelection(printPageSelection, 0);
      }
      if (printJob != null) {
         try {
            autoPrintImage(printJob);
         } catch (Throwable t) {}
         printPageNum = nextPageFromPrintPageSelection(printPageSelection, printPageNum);
         if (printPageNum >= 0) {
            setPageNum(printPageNum);
         } else {
            if (printJob instanceof PrintJob) {
               ((PrintJob) printJob).end();
            } else {
               PrintImage2.printBook(printJob, book);
               book = null;
            }
            printJob = null; 
         }   
      }
   } else {
      // Page range "ALL" is offered only when printing the whole image and there are several pages
      // or slides; printing a view extract leaves the range empty.
      String range = "";
      if ((imgInfo.numPages > 1 || (slides != null) && (slides.length > 1)) && imageToPrint == imgSrc)
         range = "ALL";
      // PrintImage reads the range, the autorotate flag and the current page's shapes from props.
      props.put("PAGERANGE", range);
      props.put("AUTOROTATEALLOWED", new Boolean(autorotateAllowed));
      if (annotationMode())
         props.put("ANNOTATIONS", imgInfo.shapeLists[imgInfo.page - 1]);
      else
         props.remove("ANNOTATIONS");
      // The print runs either on a new thread or on the calling thread. A NoClassDefFoundError is
      // reported as the event model not being supported by the VM.
      try {
         PrintImage pi = new PrintImage(dummyFrame, imageToPrint, props, this);
         if (forceAsynchronousPrinting) {
            (new Thread(pi)).start();
         } else {
            pi.run();
         }
      } catch (NoClassDefFoundError err) {
         showOkBox(DemoLocal.s_Printing, DemoLocal.s_eventModel + DemoLocal.s_notSupportedByVM + "\r\n" +
                   DemoLocal.s_java11required);
      } catch (Throwable t) {
          showOkBox(DemoLocal.s_Printing, t.toString()); 
      }
      ((Component) imgCanvas).requestFocus();
   }      
      
   return true;
}


/**
 * Prints the whole current source.
 */
public boolean printImage(boolean forceAsynchronousPrinting) {
   return printImage(imgSrc, forceAsynchronousPrinting);
}


/** print view
  */

public boolean printCurrentView(boolean forceAsynchronousPrinting) {
   // Prints only the image region visible at the last paint.
   Rectangle r = newTmpImgRect;
   return printImage(imgSrc.extractMemImgRegion(r.x, r.y, r.width, r.height),
                     forceAsynchronousPrinting);
}


/**
 * Returns the Integer stored under name, or defValue if nothing is stored.
 */
int getIntProp(String name, int defValue) {
   Integer val = (Integer) props.get(name);
   if (val != null)
      return val.intValue();
   else
      return defValue;
}


/** Prints the current image on one page of the given print job.
  * Margins are given in 1/100 mm.
  */

boolean autoPrintImage(Object printJob) {
   if (printJob == null)
      return false;
   // Page size comes from the PrintJob, or from PrintImage2 for other jobs.
   Image img = parent.createImage(imgSrc);
   Dimension pageDim;
   if (printJob instanceof PrintJob) {
      pageDim = ((PrintJob) printJob).getPageDimension();
   } else {
      pageDim = PrintImage2.getPageDimension(printJob);
   }
   // A PrintJob uses preferredResolution, or its own page resolution when that is 0. Other jobs
   // keep 72 dpi, because the assignment in the condition is skipped for them.
   int dpi = 72;
   if (printJob instanceof PrintJob && (dpi = preferredResolution) == 0) 
      dpi = ((PrintJob) printJob).getPageResolution();
   // Margins are in 1/100 mm. The default of 500 is 5 mm, which at 72 dpi is 500*72/2540 = 14
   // points; the bottom default of 1000 gives 28.
   int marginLeft = getIntProp("LEFTMARGIN", 500) * dpi / 2540, 
       marginRight = getIntProp("RIGHTMARGIN", 500) * dpi / 2540, 
       marginTop = getIntProp("TOPMARGIN", 500) * dpi / 2540, 
       marginBottom = getIntProp("BOTTOMMARGIN", 1000) * dpi / 2540;
   int marginHoriz = marginLeft + marginRight;
   int marginVert = marginTop + marginBottom;
   // On a landscape page the horizontal and vertical margin totals are swapped, and so are the
   // left and top margins.
   if (pageDim.width > pageDim.height) {
      int h = marginHoriz; marginHoriz = marginVert; marginVert = h; 
      h = marginLeft; marginLeft = marginTop; marginTop = h;
   }
   int dw = pageDim.width - marginHoriz, dh = pageDim.height - marginVert;
   // When the image and the printable area differ in orientation, the source is turned 270° along
   // with its shapes; this also changes the image shown on screen.
   if (autorotateAllowed && ((dh > dw && imgSrc.width > imgSrc.height) ||
                   (dh < dw && imgSrc.width < imgSrc.height))) {
      imgSrc = imgSrc.getRotated270();
      applyShapeListRotation(3);
      img = createImage(imgSrc);
   }
   // Fits the image into dw x dh while keeping its aspect ratio. For example, with dw 500, dh 700
   // and a 1000x2000 image, 500*2000/1000 = 1000 exceeds 700, so dw becomes 700*1000/2000 = 350.
   // The long casts keep the products from overflowing int.
   if (((long) dw * (long) imgSrc.height / imgSrc.width) > (long) dh) {
      dw = (int) ((long) dh * (long) imgSrc.width / (long) imgSrc.height);
   } else {
      dh = (int) ((long) dw * (long) imgSrc.height / (long) imgSrc.width);
   }
   // Centers the image in the printable area, offset by the left and top margins.
   int x0 = (pageDim.width - marginHoriz - dw) / 2 + marginLeft;
   int y0 = (pageDim.height - marginVert - dh) / 2 + marginTop;
   EMemImageSource printSrc = imgSrc;
   if (!(printJob instanceof PrintJob)) {
      // Other print jobs receive the image already downsampled to the target size at
      // preferredResolution. It is only reduced, never enlarged, and the shown image stays.
      int w = dw * preferredResolution / 72, h = dh * preferredResolution / 72; 
      // For example, 350 points at 300 dpi gives 1458 pixels; a copy is made only when this is
      // narrower than the source.
      if (w < imgSrc.width) {
         printSrc = new EMemImageSource(
            imgSrc.extractMemImgRegion(0, 0, imgSrc.width, imgSrc.height, w, h), true);
         img = createImage(printSrc);
      }
   }         
   // The current page's shapes are published in props for PrintImage2, or removed when not in
   // annotation mode.
   if (annotationMode())
      props.put("ANNOTATIONS", imgInfo.shapeLists[imgInfo.page - 1]);
   else
      props.remove("ANNOTATIONS");
   try {
      if (printJob instanceof PrintJob) {
         PrintJob printJob0 = (PrintJob) printJob; 
         Graphics pg = printJob0.getGraphics();
         if (pg != null) {
            PrintImage.applyPageDimensions(printJob0);
            pg.drawImage(img, x0, y0, dw, dh, this);
            // The current page's shapes are mapped onto the printed rectangle and drawn with the
            // page graphics. paint maps them back to screen bounds on its next run.
            if (btnAnnotations.isEnabled() && showAnnotations) {
               imgInfo.shapeLists[imgInfo.page - 1].applyBounds(new Rectangle(x0, y0, dw, dh));
               imgInfo.shapeLists[imgInfo.page - 1].drawAll(pg, false);
            }
            pg.dispose();
         }
      } else {
         // PrintImage2 returns the book with this page added; the book is printed when the batch
         // ends.
         book = PrintImage2.printImage(printJob, book, img, printSrc.width, printSrc.height,
                                       new Dimension(dw, dh), x0, y0, dw, dh, props);
      }
   } catch (Throwable t) {
      showOkBox(DemoLocal.s_Printing, t.toString());
   }
   System.gc();
   return true;
}


/** Returns the next page after currentPage that is contained in the
  * page selection. If there is none we return -1.
  */

int nextPageFromPrintPageSelection(String printPageSelection, int currentPage) {

   // Tokens are separated by spaces, ';' or ','. "ALL" yields currentPage + 1, and a number yields
   // itself. A range such as "3-5" yields its start when that is above currentPage, otherwise
   // currentPage + 1 while its end is above currentPage. Scanning stops at the first token above
   // currentPage.
   String sVal = "";
   StringTokenizer st = new StringTokenizer(printPageSelection, " ;,");
   int nextPage = -1;
   while (st.hasMoreTokens() && nextPage <= currentPage) {
      try {
         sVal = st.nextToken();
         if (sVal.equalsIgnoreCase("ALL"))
            nextPage = currentPage + 1;
         else
            nextPage = Integer.parseInt(sVal);
      } catch (NumberFormatException e) {
         // Only tokens that are not plain numbers reach this branch. A range written with spaces,
         // such as "3 - 5", is split by the outer tokenizer into separate tokens.
         try {
            StringTokenizer stRange = new StringTokenizer(sVal, " -");
            int nVal1 = Integer.parseInt(stRange.nextToken());
            int nVal2 = Integer.parseInt(stRange.nextToken());
            if (nVal1 > currentPage)
               nextPage = nVal1;
            else if (nVal2 > currentPage)
               nextPage = currentPage + 1;
         } catch (Exception ee) {}
      }
   }
   // The page total counts one page per slide while the slide catalog is shown, and numPages +
   // slides.length − 1 otherwise.
   int pageNum = imgInfo.numPages;
   if (slides != null) {
      if (showCatalog && isAncestorOf(catPanel)) {
         pageNum = slides.length;
      } else {
         pageNum += slides.length - 1;
      }
   }
   // With "1,3-5" and currentPage 3, the result is 4. With currentPage 5, no page is found and the
   // result is -1.
   if (nextPage > pageNum || nextPage <= currentPage)
      nextPage = -1;
   return nextPage;
}


/** Prints the selected pages to the given print job.
 */

public void batchPrint(Object printJob, int preferredResolution, String printPageSelection) {
   // Entry point for external batch printing. It stores the job and selection, then either prints
   // the current page at once or navigates to the first selected page, whose load triggers the
   // printing in imageProducerUpdate.
   if (printJob == null)
      return;
   this.printJob = printJob;
   this.preferredResolution = preferredResolution;
   // The current global page number; slides shift it by slideIdx.
   int page = imgInfo.page;
   if (slides != null)
      page += slideIdx;
   this.printPageSelection = printPageSelection;
   printPageNum = nextPageFromPrintPageSelection(printPageSelection, 0);
   // For selection "2-3" starting on page 1, printPageNum becomes 2 and setPageNum loads page 2.
   // Each finished load prints its page and requests the next, until -1 finishes the job.
   if (page == printPageNum) {
      autoPrintImage(printJob);
      printPageNum = nextPageFromPrintPageSelection(printPageSelection, printPageNum);
      if (printPageNum >= 0) {
         setPageNum(printPageNum);
      } else if (!(printJob instanceof PrintJob)) {
         PrintImage2.printBook(printJob, book);
         book = null;
      } else {
         ((PrintJob) printJob).end();
      }   
      if (printPageNum < 0)
         this.printJob = null;
   } else {
      setPageNum(printPageNum);
   }
}


/** mode: 1 select, 2 rectangle, 3 oval, 4 polygon, 5 memo, 6 text, 7 stamp
  */

boolean controlAnnotationButton(IconButton b, int id) {
   // Selecting a tool switches the editor mode. The help label shows text for the polygon and
   // pointer tools and is empty for the others; the pointer uses the default cursor and every
   // other tool the crosshair.
   annotationButtonGroup.setSelected(b, true);
   setGraphEdMode(id);
   if (id == GraphicEditor.POLYGONMODE) {
      toolHelpLbl.setText(DemoLocal.s_PolygonHelp);
   } else {
      toolHelpLbl.setText("");
   }
   if (id == GraphicEditor.POINTERMODE) {
      setCanvasCursor(Cursor.DEFAULT_CURSOR);
      toolHelpLbl.setText(DemoLocal.s_PointerHelp);
   } else {
      setCanvasCursor(Cursor.CROSSHAIR_CURSOR);
   }
   return true;
}


boolean handleActionEvent(Event e) {

        // Action events are routed by comparing the target with each control.
        if (e.target == this.btnSave) {
           downloadImage();
           return true;
        } else if (e.target == this.btnZoomIn) {
           zoomIn();
           return true;
        } else if (e.target == this.btnZoomOut) {
           zoomOut();
           return true; 
        } else if (e.target == this.btnNavigation) {
           return navigation();
        } else if (e.target == this.btn1to1) { 
           zoom1To1();
           return true; 
        } else if (e.target == this.btnFitHoriz) {
           fitHoriz();
           return true; 
        } else if (e.target == this.btnFitInWindow) { 
           fitInWindow();
           return true; 
        } else if (e.target == this.btnScaleSmooth) { 
           toggleSmoothScaling();
           return true; 
        } else if (e.target == this.btnAnnotations) { 
           toggleAnnotations();
           return true; 
        } else if (e.target == this.btnNextPage) {
           return setNextPage();
        } else if (e.target == this.btnThumbnails) {
           toggleThumbnails();
           return true;
        } else if (e.target == this.btnPrevPage) {
           return setPreviousPage();
        } else if (e.target == this.btnRot090) { 
           return rotate090(); 
        } else if (e.target == this.btnRot180) {
           return rotate180();
        } else if (e.target == this.btnRot270) {
           return rotate270();
        } else if (e.target == this.btnMirror) {
           return mirror();
        } else if (e.target == this.btnFlip) {
           return flip();
        } else if (e.target == this.btnInvert) { 
           return invert();
        } else if (e.target == this.btnPrint) {
           return printImage(true);
        } else if (e.target == this.btnPrintView) {
           return printCurrentView(true);
        } else if (e.target == this.btnHelp) {
           showKeyHelp();
           return true;
        } else if (e.target == this.tfPageNum) { // if page number changes
           try {
              return setPageNum(tbc.getPageNum());
           } catch (Exception ex) {
              updatePageNum();
              return true;
           }
        } else if (e.target == this.tfZoom) { // if zoom factor changes
           zoom(tbc.getZoomFactor(xZoom));
           return true;
        } else if (e.target == this.btnPointer) { 
           return controlAnnotationButton(btnPointer, GraphicEditor.POINTERMODE);
        } else if (e.target == this.btnRectangle) {
           return controlAnnotationButton(btnRectangle, GraphicEditor.RECTANGLEMODE);
        } else if (e.target == this.btnOval) {
           return controlAnnotationButton(btnOval, GraphicEditor.OVALMODE);
        } else if (e.target == this.btnPolygon) {
           return controlAnnotationButton(btnPolygon, GraphicEditor.POLYGONMODE);
        } else if (e.target == this.btnMemo) {
           return controlAnnotationButton(btnMemo, GraphicEditor.MEMOMODE);
        } else if (e.target == this.btnText) {
           return controlAnnotationButton(btnText, GraphicEditor.TEXTMODE);
        } else if (e.target == this.btnStamp) {
           return controlAnnotationButton(btnStamp, GraphicEditor.STAMPMODE);
        } else if (e.target == this.btnShapeProps) {
           // After the settings dialog, the stamps, stamp index and shape properties are stored in
           // props so they persist, and the previously selected tool is reselected.
           IconButton b = annotationButtonGroup.getSelected();
           graphEd.requestShapeProps();
           props.put("STAMPS", graphEd.getStamps());
           props.put("CURRENTSTAMP", new Integer(graphEd.currentStampIdx));
           props.put("SHAPEPROPS", graphEd.currentShapeProps);
           annotationButtonGroup.setSelected(b, true);
           return true;
        } else if (e.target == this.btnSaveAnnot) {
           // The save button keeps the current tool selected while annotationSaver writes the
           // shapes.
           IconButton b = annotationButtonGroup.getSelected();
           annotationSaver.saveAnnotations();
           annotationButtonGroup.setSelected(b, true);
           return true;
        } else {
           ((Component) imgCanvas).requestFocus();
           return super.handleEvent(e);
        }
}

                        
boolean handleKeyAction(Event evt) {

   // Only an exact Ctrl modifier counts: Ctrl+PgUp and Ctrl+PgDn jump to the ends, and Ctrl+Left
   // and Ctrl+Right move a page instead of a line. After each move saveValues stores the position
   // so paint's restoreValues keeps it.
   switch (evt.key) {
      case Event.PGUP :
         if (sScrPane.isSbVenabled()) {
            if (evt.modifiers == Event.CTRL_MASK)
               sScrPane.sbVert.setValue(sScrPane.sbVert.getMinimum());
            else
               sScrPane.sbVert.setValue(sScrPane.sbVert.getValue() - 
                                        sScrPane.sbVert.getPageIncrement());
            sScrPane.saveValues();
            repaint();
         }
         return true;
      case Event.PGDN :
         if (sScrPane.isSbVenabled()) {
            if (evt.modifiers == Event.CTRL_MASK)
               sScrPane.sbVert.setValue(sScrPane.sbVert.getMaximum());
            else
               sScrPane.sbVert.setValue(sScrPane.sbVert.getValue() +
                                        sScrPane.sbVert.getPageIncrement());
            sScrPane.saveValues();
            repaint();
         }
         return true;
      case Event.LEFT :
         if (sScrPane.isSbHenabled()) {
            int val = sScrPane.sbHoriz.getLineIncrement();
            if (evt.modifiers == Event.CTRL_MASK)
               val = sScrPane.sbHoriz.getPageIncrement();
            sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getValue() - val);
            sScrPane.saveValues();
            repaint();
         }
         return true;
      case Event.RIGHT :
         if (sScrPane.isSbHenabled()) {
            int val = sScrPane.sbHoriz.getLineIncrement();
            if (evt.modifiers == Event.CTRL_MASK)
               val = sScrPane.sbHoriz.getPageIncrement();
            sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getValue() + val);
            sScrPane.saveValues();
            repaint();
         }
         return true;
      case Event.HOME :
         if (sScrPane.isSbHenabled()) {
            sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getMinimum());
            sScrPane.saveValues();
            repaint();
         }   
         return true;
      case Event.END :
         if (sScrPane.isSbHenabled()) {
            sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getMaximum());
            sScrPane.saveValues();
            repaint();
         }   
         return true;
      case Event.UP :
         if (sScrPane.isSbVenabled()) {
            sScrPane.sbVert.setValue(sScrPane.sbVert.getValue() -
                                     sScrPane.sbVert.getLineIncrement());
            sScrPane.saveValues();
            repaint();
         }
         return true;
      case Event.DOWN :
         if (sScrPane.isSbVenabled()) {
            sScrPane.sbVert.setValue(sScrPane.sbVert.getValue() +
                                     sScrPane.sbVert.getLineIncrement());
            sScrPane.saveValues();
            repaint();
         }
         return true;
      // Delete removes the shapes tagged on the current page and redraws, but only in annotation
      // mode.
      case Event.DELETE :
         if (annotationMode() && imgInfo.shapeLists[imgInfo.page - 1].taggedCount() > 0) {
            imgInfo.shapeLists[imgInfo.page - 1].removeTaggedShapes();
            forceImageUpdate();
         }
         return true;
      case Event.F1 :
         showKeyHelp();
         return true;
      default :
         return super.handleEvent(evt);
   }
}

                        
boolean handleKeyPress(Event evt) {
   
   // Upper-casing makes 'p' and 'i' behave like 'P' and 'I'. Characters without a case here go to
   // handleKeyAction.
   char ch = Character.toUpperCase((char) evt.key);
   switch (ch) {
   case '+' :
      zoomIn();
      return true;
   case '-' :
      zoomOut();
      return true;
   // '0' has the same effect as the fit-in-window button.
   case '0':
      if (!fitInWindow) {
         fitInWindow = true;
         fitHoriz = false;
         repaint();
      }
      return true;
   case '1' :
      zoom1To1();
      return true;
   case '>' :
      return setNextPage();
   case '<' :
      return setPreviousPage();
     // 'P' prints asynchronously when the print control is enabled, and otherwise steps back one
     // page like '<'.
     case 'P' :
        if (cPrint.isEnabled()) {
     return printImage(true);
        }
        return setPreviousPage();
   case 'I' :
      imgSrc.invert();
      forceImageUpdate();
      return true;
   case '#' :
      toggleSmoothScaling();
      return true;
   // Enter opens the slide selected in the catalog.
   case Event.ENTER : 
      showSelectedSlide();
      return true;
   default :
      return handleKeyAction(evt);
   }
}

                        
boolean handleScrollbarEvent(Event e) {

   ((Component) imgCanvas).requestFocus();
   // For each step event, compares how far the scrollbar has already moved from its saved value
   // with the step size and hands the result to doScrollStep through needStepAdjust. For example,
   // old value 100, new value 95 and a line increment of 10 give a movement of 5, so
   // needStepAdjust is true.
   switch (e.id) {
   case Event.SCROLL_LINE_UP :
      if (e.target == sScrPane.sbHoriz) {
         sScrPane.needStepAdjust = sScrPane.oldHvalue - sScrPane.sbHoriz.getValue() 
            < sScrPane.sbHoriz.getLineIncrement();
      } else {
         sScrPane.needStepAdjust = sScrPane.oldVvalue - sScrPane.sbVert.getValue() 
            < sScrPane.sbVert.getLineIncrement();
      }
      doScrollStep(e.target, -1, false);
      return true;
   case Event.SCROLL_LINE_DOWN :
      if (e.target == sScrPane.sbHoriz) {
         sScrPane.needStepAdjust = sScrPane.sbHoriz.getValue() - sScrPane.oldHvalue 
            < sScrPane.sbHoriz.getLineIncrement();
      } else {
         sScrPane.needStepAdjust = sScrPane.sbVert.getValue() - sScrPane.oldVvalue 
            < sScrPane.sbVert.getLineIncrement();
      }
      doScrollStep(e.target, 1, false);
      return true;
   case Event.SCROLL_PAGE_UP :
      if (e.target == sScrPane.sbHoriz) {
         sScrPane.needStepAdjust = sScrPane.oldHvalue - sScrPane.sbHoriz.getValue() 
            < sScrPane.sbHoriz.getPageIncrement();
      } else {
         sScrPane.needStepAdjust = sScrPane.oldVvalue - sScrPane.sbVert.getValue() 
            < sScrPane.sbVert.getPageIncrement();
      }
      doScrollStep(e.target, -1, true);
      return true;
   case Event.SCROLL_PAGE_DOWN :
      if (e.target == sScrPane.sbHoriz) {
         sScrPane.needStepAdjust = sScrPane.sbHoriz.getValue() - sScrPane.oldHvalue 
            < sScrPane.sbHoriz.getPageIncrement();
      } else {
         sScrPane.needStepAdjust = sScrPane.sbVert.getValue() - sScrPane.oldVvalue
            < sScrPane.sbVert.getPageIncrement();
      }
      doScrollStep(e.target, 1, true);
      return true;
   // A dragged thumb needs no step logic; the position is saved and the view repainted.
   case Event.SCROLL_ABSOLUTE :
      sScrPane.saveValues();
      repaint();
      return true;
   default :
      return super.handleEvent(e);
   }
}


boolean handleMouseEvent(Event evt) {
   // if single canvas
   if (imgCanvas instanceof ImgCanvas && evt.target != imgCanvas)
      return super.handleEvent(evt);

   // Event coordinates are made relative to imgPanel, which is the space used by mouseStart,
   // mouseMove, the editor and zoomToRect.
   Rectangle r = imgPanel.bounds();
   evt.translate(-r.x, -r.y);
   
   switch (evt.id) {
   case Event.MOUSE_DOWN :
      // Meta-press starts panning with the move cursor. In annotation mode the editor may take the
      // press. Otherwise a rubber-band rectangle is started with an XOR outline.
      if (inside(evt.x, evt.y)) {           
         mouseDown = true;
         mouseStart.move(evt.x, evt.y);
         mouseMove.move(evt.x, evt.y);
         Graphics g = ((Component) imgCanvas).getGraphics();
         if ((evt.modifiers & Event.META_MASK) != 0) {
            setCanvasCursor(Cursor.MOVE_CURSOR);
         } else if (annotationMode() &&
                    graphEd.handleMouseDown(evt.x, evt.y, evt.modifiers, evt.clickCount, g)) {
            // handled by the graphic editor
         } else {
            setCanvasCursor(Cursor.CROSSHAIR_CURSOR);
            drawMouseRect(g);
            // Java 1.0 and XOR mode problem
            if (!versionEqualGreater1_1 && getToolkit().getColorModel() instanceof IndexColorModel
                && !paletteCorrected) {
               // On Java 1.0 with an indexed colour model, the panel is repainted once in XOR mode
               // and the outline drawn again; paletteCorrected prevents repeats.
               g.setColor(Color.black);
               g.setXORMode(Color.white);
               update(g);
               paletteCorrected = true;
               drawMouseRect(g);
            }
        }
        g.dispose();
        return true;
      }
      return super.handleEvent(evt);
   // Drags are ignored unless a press inside the panel started them.
   case Event.MOUSE_DRAG : 
      if (!mouseDown)
         return super.handleEvent(evt);
      Graphics g = ((Component) imgCanvas).getGraphics();
      if (annotationMode() &&
          graphEd.handleMouseDrag(mouseMove.x, mouseMove.y, evt.x, evt.y,
                                  evt.modifiers, g)) {
         mouseMove.move(evt.x, evt.y);
      } else if ((evt.modifiers & Event.META_MASK) != 0) {
         // Panning moves the image with the pointer. With p.x 200, last x 50, current x 40 and
         // zoom 2, the image x is (200 + 10) / 2 = 105, which scrollAbs turns back into a scroll
         // value of 210.
         Point p = imageOffset();
         scrollAbs((int) ((p.x + mouseMove.x - evt.x) / xZoom),
         (int) ((p.y + mouseMove.y - evt.y) / yZoom));
         mouseMove.move(evt.x, evt.y);
      } else { 
         // Drawing the XOR outline again at the old position erases it before the new one is
         // drawn.
         drawMouseRect(g);
         mouseMove.move(evt.x, evt.y);
         drawMouseRect(g);
      }
      g.dispose();
      return true;
   case Event.MOUSE_UP :
      if (!mouseDown)
         return super.handleEvent(evt);
      // If tagged shapes were dragged in annotation mode, the view is redrawn to show them at
      // their new place.
      if (annotationMode() && imgInfo.shapeLists != null &&
          imgInfo.shapeLists[imgInfo.page - 1].taggedCount() > 0 &&
          !mouseMove.equals(mouseStart)) {
         forceImageUpdate();
      } else if ((evt.modifiers & Event.META_MASK) != 0) {
         setCanvasCursor(Cursor.CROSSHAIR_CURSOR);
      } else {
         // When the editor does not take the release, the outline is erased and the spanned
         // rectangle is zoomed into; a zero-sized rectangle leaves the zoom unchanged.
         g = ((Component) imgCanvas).getGraphics();
         if (annotationMode() &&
             graphEd.handleMouseUp(evt.x, evt.y, evt.modifiers, g)) {
            forceImageUpdate();
         } else { 
            // remove graphics once
            drawMouseRect(g); // removes the interval on the screen
            mouseMove.move(evt.x, evt.y);
            mouseDown = false;
            zoomToRect(new PRectangle(mouseStart, mouseMove));
         }
         g.dispose();
      }
      return true;
   default :
      return super.handleEvent(evt);
   }
}


public boolean handleEvent(Event evt) {
   // While a message box exists, clicks, actions and keys only bring it to the front and are
   // passed to the superclass without reaching this panel's handlers.
   if ((evt.id == Event.MOUSE_DOWN || evt.id == Event.ACTION_EVENT || evt.id == Event.KEY_ACTION ||
       evt.id == Event.KEY_PRESS) && OkBox.currentOkBox != null) {
      OkBox.showCurrentOkBox();
      return super.handleEvent(evt);
   }       
   switch (evt.id) {
   // Closing the window runs cleanUp, which may exit the VM.
   case Event.WINDOW_DESTROY :
      cleanUp();
      return true;
   case Event.ACTION_EVENT :
      return handleActionEvent(evt);
   // Key events from other components, such as the text fields, go to the superclass, so their
   // typing is not taken as commands.
   case Event.KEY_PRESS :  
      if (evt.target != this && evt.target != imgCanvas)
         return super.handleEvent(evt);
      return handleKeyPress(evt);
   case Event.KEY_ACTION : 
      if (evt.target != this && evt.target != imgCanvas)
         return super.handleEvent(evt);
      return handleKeyAction(evt); // returns true if extended event was handled
   case Event.MOUSE_DOWN :
   case Event.MOUSE_DRAG :
   case Event.MOUSE_UP :
      return handleMouseEvent(evt);
   // The catalog reports its finished list of entries through this event.
   case CATALOGFINISHED :
      slides =(String[]) evt.arg;
      // The pages of a single file become slides: the shown page is the current slide.
      if (slideIdx < 0)
         slideIdx = imgInfo.page - 1;
      // The page-count display now shows one page per catalog entry.
      tbc.setNumPagesText(slides.length);
      return true;
   default :
      // Scrollbar and scroll-component events are handled here and then still passed to the
      // superclass; other events go only to the superclass.
      if (!(evt.target instanceof Scrollbar) && !(evt.target instanceof ScrollComponent))
         return super.handleEvent(evt);
      handleScrollbarEvent(evt);
      return super.handleEvent(evt);
   }
}


public boolean action(Event evt, Object obj) { // should not come in here because of handleEvent();
   System.err.println("Unexpected action: " + evt.toString());
   return super.action(evt, obj);
}


void trackImage(Image img) {
   // Blocks until the image is loaded or fails; an interrupt ends the wait early.
   MediaTracker t = new MediaTracker(this); 
   t.addImage(img, 42);
   try {
      t.waitForID(42);
   } catch (InterruptedException e) {}
}


void trackEMemImageSource(EMemImageSource src) {
   // Polls every 50 ms until the source is initialized, then every 100 ms until it is complete;
   // either wait stops early when the source reports an error, and an interrupt aborts the source.
   while (!src.isInitialized() && src.errorMsg == null) {
      try {
         Thread.sleep(50);
      } catch (InterruptedException e) {
         src.abort();
      }
   }
   while (!src.isComplete() && src.errorMsg == null) {
      try {
         Thread.sleep(100);
      } catch (InterruptedException e) {
         src.abort();
      }
   }
}


public void imageProducerUpdate(ImageProducer src, String errorMsg, ImageInfo info) {

   // A loader error clears imgSrc and stores the message in the field, which paint then draws.
   if (errorMsg != null && errorMsg.length() > 0) {
      this.errorMsg = DemoLocal.s_fileNotFoundOrError + "\r\n" + errorMsg; 
      imgSrc = null;
   } else {
      try {
                // An EMemImageSource is used as it is. Any other producer is copied into a new one
                // and waited for. A source error or zero height shows a message box and leaves
                // imgSrc null.
                if (src instanceof EMemImageSource) {
                   imgSrc = (EMemImageSource) src;
            } else {
                   EMemImageSource imgSrc0 = new EMemImageSource(src, true);
                   trackEMemImageSource(imgSrc0);
                   if (imgSrc0.errorMsg != null) {
                       showOkBox(DemoLocal.s_error, imgSrc0.errorMsg + ": " + info.imgName);
                       imgSrc0 = null;
                   } else if (imgSrc0.height <=0) { 
                       errorMsg = DemoLocal.s_fileNotFoundOrError + " " + info.imgName;
                       showOkBox(DemoLocal.s_error, errorMsg);
                       imgSrc0 = null;
                   } 
                   imgSrc = imgSrc0;
                }
        } catch (Throwable t) {
           errorMsg = DemoLocal.s_fileNotFoundOrError + " " + info.imgName;
           showOkBox(DemoLocal.s_error, errorMsg);
        }
   }

   // Each option-driven transformation runs on every newly loaded image, in this order: invert,
   // turn and unskew.
   if (imgSrc != null) {
      // taken before -R, whose turned copies start at page 1 of 1
      imgInfo.page = imgSrc.page;
      imgInfo.numPages = imgSrc.numPages;
      if (doInvert)
         imgSrc.invert();
      if (doRotate != 0) {
         switch (doRotate) {
         case 1:
            imgSrc = imgSrc.getRotated090();
            applyShapeListRotation(1);
            break;
         case 2:
            imgSrc.rotate180();
            applyShapeListRotation(2);
            break;
         case 3:
            imgSrc = imgSrc.getRotated270();
            applyShapeListRotation(3);
            break;
         }
      }
      // Sources whose horizontal and vertical dpi differ are replaced by an unskewed copy.
      if (unskewAllowed && imgSrc.horizDpi != imgSrc.vertDpi)
         imgSrc = imgSrc.unskew();
   } else {
      // Without an image, the page display falls back to 1 of 1.
      imgInfo.page = 1;
      imgInfo.numPages = 1;
   }
   // Existing shapes for the loaded page are shown; otherwise the annotation toolbar is removed
   // and the editor is detached.
   if (imgInfo.shapeLists != null && imgInfo.shapeLists.length >= info.page &&
       imgInfo.shapeLists[imgInfo.page - 1] != null)
      enableAnnotations(info.shapeLists[info.page - 1]);
   else 
      disableAnnotations();
   if (!annotationMode())
      setCanvasCursor(Cursor.CROSSHAIR_CURSOR);
   else
      setCanvasCursor(Cursor.DEFAULT_CURSOR);
   // Lays out the catalog, updates the page number and resizes the window for the new image.
   showPanel();
   // continue a running batch print job
   if (printJob != null) {
      // The page just loaded is printed and the next selected page is requested. setPageNum starts
      // another load, and this method runs again for it. When no page remains, the job is ended or
      // its book printed and the batch state is cleared.
      try {
         autoPrintImage(printJob);
      } catch (Throwable t) {}
      printPageNum = nextPageFromPrintPageSelection(printPageSelection, printPageNum); 
      if (printPageNum >= 0) {
         setPageNum(printPageNum);
      } else {
         if (printJob instanceof PrintJob) {
            ((PrintJob) printJob).end();
         } else {
            PrintImage2.printBook(printJob, book);
            book = null;
         }
         printJob = null; 
      }      
   }

   // -PRINT prints the first loaded image synchronously and then runs cleanUp, which exits the VM
   // unless hosted by an applet.
   if (cmdLinePrint) {
      printImage(false);
      cmdLinePrint = false;
      cleanUp();
   }
}


void checkAnnotationsModified() {
   // The prompt appears if any page's shape list is modified. It runs before each load and when a
   // standalone window closes.
   boolean modified = false;
   if (imgInfo.shapeLists != null) {
      for (int i = 0; i < imgInfo.shapeLists.length; i++)
         if (imgInfo.shapeLists[i].isModified())
            modified = true;
   }
   if (modified) {
      // The box is modal; only a YES answer calls annotationSaver.
      YesNoBox yesNoBox =
         new YesNoBox(dummyFrame, DemoLocal.s_Annotations, DemoLocal.s_Save + "?");
      yesNoBox.show(); // modal
      if (yesNoBox.getAnswer() == YesNoBox.YES)
         annotationSaver.saveAnnotations();
      yesNoBox.dispose();
   }
}


/** Loads image from URL or file on disk in a separate thread. The image
  * is passed to imageProducerUpdate when it is available.
  * @param imgInfo image to load
  */

public void loadImage(ImageInfo imgInfo) {

   setCanvasCursor(Cursor.WAIT_CURSOR);
   // Changed annotations are offered for saving before imgInfo is replaced, while the old shape
   // lists are still reachable.
   checkAnnotationsModified();
   errorMsg = null;
   Toolkit toolkit = getToolkit();
   // The panel switches to the new ImageInfo before the loader starts, so the callback sees it as
   // current.
   this.imgInfo = imgInfo;
   System.gc();
		imgInfo.setAsynchronousTools(toolkit, this, false);
		// ImageInfo is run on its own thread, which the doc comment above says delivers the image
		// through imageProducerUpdate.
		Thread t = new Thread(imgInfo);
		t.start();
   // The navigation dialog shows the previous image, so it is discarded.
   if (navDialog != null) {
      navDialog.dispose();
      navDialog = null;
   }
}


/** Repaint and stop further updates when loading of the image was aborted.
  */
                        
public boolean imageUpdate(Image img, int infoFlags, int x, int y, int w, int h) {
   // On ABORT the panel repaints and returns false; an ImageObserver returning false receives no
   // further updates for that image.
   if ((infoFlags & ImageObserver.ABORT) != 0) {
      repaint();
      return false;
   } else {
      return super.imageUpdate(img, infoFlags, x, y, w, h);
   }
}


/** draws rectangle without clearing the background of the panel
  */

void drawMouseRect(Graphics g) {
   // XOR mode means drawing the same rectangle twice restores the pixels, which is how the rubber
   // band is erased.
   g.setColor(Color.black);
   g.setXORMode(Color.white);
   Rectangle r = new PRectangle(mouseStart, mouseMove); 
   g.drawRect(r.x, r.y, r.width, r.height);
}


public void paint(Graphics g) {
   // With ImgComponent, super.paint runs at the end so the canvas paints over this panel's
   // drawing; otherwise it runs first.
   if (!(imgCanvas instanceof ImgComponent))
      super.paint(g);
   try {
      if (imgSrc != null && imgCanvas != null && imgSrc.height > 0) {
         int x0, y0, w = imgSrc.width, h = imgSrc.height;
         int x1, y1;

         frameUpdated = true;
         // Annotations given to setAnnotations are parsed here on the first paint with an image,
         // then shown for the current page and laid out.
         if (bufferedAnnotations != null) {
            imgInfo.shapeLists = (new Annotations()).createShapeLists(bufferedAnnotations);
            bufferedAnnotations = null;
            enableAnnotations(imgInfo.shapeLists[imgInfo.page - 1]);
            showPanel();
         }

         // update catalog panel
         if (showCatalog && catSlides != null && catSlides.length > 0) {
            // Thumbnails are requested once for each new catSlides list, which is then cleared.
            catPanel.addImageList(catSlides, new Dimension(thumbNailWidth, thumbNailHeight), Image.SCALE_SMOOTH);
            catSlides = null;
         }

         // calculate zoom if fitHoriz or fitInWindow
         if (fitHoriz) {
            // ImgComponent layouts are validated first so the visible width is current. A viewport
            // 800 wide and an image 1600 wide give a zoom of 0.5.
            if (imgCanvas instanceof ImgComponent)
               validate();
            int viewportW = sScrPane.getVisibleWidth(imgPanel);
            xZoom = (double) viewportW / (double) imgSrc.width;
            yZoom = xZoom;
         } else if (fitInWindow) {
            // Fit-in-window disables scrolling and fits the width unless the height would
            // overflow. With viewport 800x600 and a 1000x1000 image, 0.8 would give 800 rows, more
            // than 600, so both factors become 0.6.
            sScrPane.disableScrollPane();
            if (imgCanvas instanceof ImgComponent)
               validate();
            xZoom = sScrPane.getVisibleWidth(imgPanel) / (double) imgSrc.width;
            if (xZoom * imgSrc.height <= sScrPane.getVisibleHeight(imgPanel)) {
               yZoom = xZoom;
            } else {
               yZoom = sScrPane.getVisibleHeight(imgPanel) / (double) imgSrc.height;
               xZoom = yZoom;
            }
         }
      
         // Zoomed image size, truncated to whole pixels; the scrollbars and drawing use it.
         int wi = (int) (xZoom * w), hi = (int) (yZoom * h);
         // Restoring the saved values first keeps positions set by scrollAbs and the key handlers
         // when the scrollbar ranges are updated.
         sScrPane.restoreValues();
         sScrPane.updateScrollbars(imgPanel, new Dimension(wi, hi));
      
         // adjust x,y to scrollbar setting
         x0 = - sScrPane.getHorizValue(imgPanel, wi);
         // x0 and y0 are the canvas position of the image origin, negative when scrolled; for
         // example, a horizontal scroll value of 150 gives x0 −150.
         y0 = - sScrPane.getVertValue(imgPanel, hi);

         // pass coordinates to annotation engine
         if (imgInfo.shapeLists != null && imgInfo.shapeLists.length >= imgInfo.page &&
             imgInfo.shapeLists[imgInfo.page - 1] != null)
            imgInfo.shapeLists[imgInfo.page - 1].applyBounds(new Rectangle(x0, y0, wi, hi));

         // x1 and y1 start as the visible size, and the canvas is resized to it when they differ.
         x1 = sScrPane.getVisibleWidth(imgPanel);
         y1 = sScrPane.getVisibleHeight(imgPanel);

         if (((Component) imgCanvas).size().width != x1 || ((Component) imgCanvas).size().height != y1)
            imgCanvas.resize(x1, y1);
         imgCanvas.checkFocus(); 

         // The viewport converted to image pixels and clipped to the image, for example
         // (105,60,150,100) at zoom 2 with offset (200,100).
         newTmpImgRect = getRealCoordinates(new Rectangle(0, 0, x1, y1));
         newTmpImgRect = newTmpImgRect.intersection(new Rectangle(0, 0, w, h));
                        
         boolean newImg = false;
         // When magnified and only part of the image is visible, only that region is extracted
         // into tmpImg, scaled to the viewport on Java 1.1+ unless the zoom is exactly 1. It is
         // rebuilt only when the region changes.
         if ((xZoom >= 1.0 || yZoom >= 1.0) &&
               (newTmpImgRect.width < w || newTmpImgRect.height < h)) {
            newImg = true;
            if (!newTmpImgRect.equals(tmpImgRect)) {
               tmpImgRect = newTmpImgRect;
               try {
                  if (!versionEqualGreater1_1 || xZoom == 1.0 && yZoom == 1.0) { // Java 1.0
                     tmpImg = createImage(imgSrc.extractMemImgRegion(tmpImgRect.x, tmpImgRect.y, 
                        tmpImgRect.width, tmpImgRect.height));
                  } else {  // Java 1.1
                     tmpImg = createImage(imgSrc.extractMemImgRegion(tmpImgRect.x, tmpImgRect.y, 
                        tmpImgRect.width, tmpImgRect.height, x1, y1));
                  }   
               } catch (Exception e) {
               }
            }
            // A cropped axis starts at canvas position 0 because tmpImg begins at the visible
            // edge; an uncropped axis keeps its offset and the full zoomed size.
            if (newTmpImgRect.width < w) {
               x0 = 0;
            } else {
               x1 = wi;
            }  
            if (newTmpImgRect.height < h) {
               y0 = 0;
            } else {
               y1 = hi;
            }
         }   
         // When reduced, tmpImg is rebuilt when the visible region changes. For 1-bit sources it
         // is also rebuilt when a cached full-image copy no longer has width wi.
         if (xZoom < 1.0 || yZoom < 1.0) {
            newImg = true;
            if (!newTmpImgRect.equals(tmpImgRect) || imgSrc.calcPixelSize() == 1 &&
                  tmpImgRect.width == imgSrc.width && tmpImg.getWidth(this) != wi) {
               tmpImgRect = newTmpImgRect;
               try {
                  // With a partly visible image, only the region is scaled to the viewport;
                  // otherwise the whole image is scaled to wi x hi.
                  if (newTmpImgRect.width < w && newTmpImgRect.height < h) {
                     // only a region of the image is visible
                     if (scaledInstanceSupported && imgSrc.calcPixelSize() > 1) {
                        // Multi-bit sources use getScaledInstance with scaleHint, and the result
                        // is copied and waited for before use.
                        try {
                           EMemImageSource memImgSrc = 
                              new EMemImageSource(createImage(imgSrc.extractMemImgRegion(tmpImgRect.x,
                                 tmpImgRect.y, tmpImgRect.width, tmpImgRect.height))
                                 .getScaledInstance(x1, y1, scaleHint). // Java 1.2
                                                  getSource(), false);
                           trackEMemImageSource(memImgSrc);
                           tmpImg = createImage(memImgSrc);
                        } catch (NoSuchMethodError err) {
                           // A missing getScaledInstance falls back to region scaling, clears
                           // scaledInstanceSupported and reports this once, since the flag now
                           // blocks the branch.
                           tmpImg = createImage(
                              imgSrc.extractMemImgRegion(tmpImgRect.x, tmpImgRect.y, 
                                 tmpImgRect.width, tmpImgRect.height, x1, y1));
                           scaledInstanceSupported = false;
                           showOkBox("Antialiasing", DemoLocal.s_scaleSmooth + DemoLocal.s_notSupportedByVM);
                        }
                     } else {
                        tmpImg = createImage(imgSrc.extractMemImgRegion(tmpImgRect.x, tmpImgRect.y, 
                           tmpImgRect.width, tmpImgRect.height, x1, y1));
                     }
                  } else {
                     // The same two ways of scaling, applied to the whole image.
                     if (scaledInstanceSupported && imgSrc.calcPixelSize() > 1) {
                        try {
                           EMemImageSource memImgSrc = 
                              new EMemImageSource(createImage(imgSrc).getScaledInstance(wi, hi, scaleHint). // Java 1.2
                                                  getSource(), false);
                           trackEMemImageSource(memImgSrc);
                           tmpImg = createImage(memImgSrc);
                        } catch (NoSuchMethodError err) {
                           tmpImg = createImage(imgSrc.extractMemImgRegion(0, 0, w, h, wi, hi));
                           scaledInstanceSupported = false;
                           showOkBox("Antialiasing", DemoLocal.s_scaleSmooth + DemoLocal.s_notSupportedByVM);
                        }  
                     } else {
                        tmpImg = createImage(imgSrc.extractMemImgRegion(0, 0, w, h, wi, hi));
                     }   
                  }
               } catch (Exception e) {
               }
            }
            // A region cropped on both axes is drawn at 0,0; otherwise the scroll offset is kept
            // and the full zoomed size is used.
            if (newTmpImgRect.width < w && newTmpImgRect.height < h) {
               x0 = 0; y0 = 0;
            } else {
               x1 = wi; y1 = hi;
            }
         }   
         // The excluded area is first set to the image's size in image pixels.
         imgCanvas.setBackgroundExclusion(x0, y0, w, h); // not compensated for zoom
         // With a zoom other than 1, the exclusion is replaced by the size actually drawn: the
         // cached region size or the full zoomed size.
         if (xZoom != 1.0 || yZoom != 1.0)
            if (newImg)
               imgCanvas.setBackgroundExclusion(x0, y0, x1, y1);
            else
               imgCanvas.setBackgroundExclusion(x0, y0, wi, hi);
                        
         // draw image
         if (xZoom == 1.0 && yZoom == 1.0) {
            // At 1:1 the image is drawn unscaled, from the cache or from the full source.
            if (newImg)
               imgCanvas.drawImage(tmpImg, x0, y0);
            else
               imgCanvas.drawImage(createImage(imgSrc), x0, y0);
         } else if (newImg) {
            // A cache that already matches x1 x y1 is drawn as it is; any other cache is scaled
            // while drawing with scaleHint.
            if (tmpImg.getWidth(this) == x1 && tmpImg.getHeight(this) == y1)
               imgCanvas.drawImage(tmpImg, x0, y0);
            else
               imgCanvas.drawImage(tmpImg, x0, y0, x1, y1, scaleHint);
         } else {
            imgCanvas.drawImage(createImage(imgSrc), x0, y0, wi, hi, scaleHint);
         }
         // A collection is requested after frames that used tmpImg.
         if (newImg) { // clean up
            System.gc();
         }

         // only if annotation mode is active
         if (annotationMode() && imgInfo.shapeLists.length >= imgInfo.page)
            imgCanvas.drawShapes(imgInfo.shapeLists[imgInfo.page - 1]);
         else
            imgCanvas.drawShapes(null);

         // Next is disabled on the last page of the last slide and enabled otherwise. The state
         // changes only when it differs, using setEnabled on 1.1+ and disable or enable before.
         if (imgInfo.numPages <= imgInfo.page && (slides == null || slideIdx >= slides.length - 1)) {
            if (cNextPage.isEnabled()) { 
               if (versionEqualGreater1_1) cNextPage.setEnabled(false); else cNextPage.disable();
            }
         } else {
            if (!cNextPage.isEnabled()) { 
               if (versionEqualGreater1_1) cNextPage.setEnabled(true); else cNextPage.enable();
            }
         }
         // Previous follows the same rule for the first page of the first slide.
         if (imgInfo.page <= 1 && (slides == null ||  slideIdx <= 0)) {
            if (cPrevPage.isEnabled()) { 
               if (versionEqualGreater1_1) cPrevPage.setEnabled(false); else cPrevPage.disable();
            }
         } else {
            if (!cPrevPage.isEnabled()) { 
               if (versionEqualGreater1_1) cPrevPage.setEnabled(true); else cPrevPage.enable();
            }
         }

         // The zoom text goes to tbc so an external controller shows it too.
         tbc.setZoomText(xZoom);

         // Keeps the smooth-scaling button pressed whenever the smooth hint is active, including
         // when -SMOOTH set it.
         if (scaleHint == Image.SCALE_SMOOTH) {
            btnScaleSmooth.setToggleState(true);
         }

         // The thumbnails button is pressed exactly when the catalog is in the container and
         // showCatalog is set.
         if (isAncestorOf(catPanel) && showCatalog) {
            cThumbnails.enable();
            btnThumbnails.setToggleState(true);
         } else {
            btnThumbnails.setToggleState(false);
         }

         // if navigation panel open update value - if sensefull
         if (navDialog != null) {
            // An open navigation dialog gets the new visible region, and a closed one is
            // forgotten.
            if (navDialog.isShowing()) {
               navDialog.setViewRect(newTmpImgRect);
            } else {
               navDialog = null;
            }
         }
      }

   } catch (NullPointerException e) {
      // image data may have been released in the meantime
   }     
   // Any error message is drawn over the cleared canvas and also printed to standard error on
   // every paint.
   if (errorMsg != null) {
      imgCanvas.setBackgroundExclusion(0, 0, size().width, size().height);
      Graphics cg = ((Component) imgCanvas).getGraphics();
      cg.clearRect(0, 0, size().width, size().height);
      cg.dispose();
      imgCanvas.drawError(errorMsg);
      System.err.println(errorMsg);
   }
   // allow canvas to paint on graphics context if ImgComponent
   if (imgCanvas instanceof ImgComponent)
      super.paint(g);
}


/**
 * Unlike Component.update, which clears the background first, this calls paint directly and
 * ignores a NullPointerException.
 */
public void update(Graphics g) {
   try {
      paint(g);
   } catch (NullPointerException e) {
      // image data may have been released in the meantime
   }     
}

}
