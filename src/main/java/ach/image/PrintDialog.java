/*
 * Builds and runs a modal AWT dialog where the user picks paper format, printer resolution,
 * orientation, margins, page range, and the printed image's size and position, with a scaled page
 * preview. Every length is kept internally in 1/1000 cm; the public getters convert the print area
 * and paper size to printer dots through printDpi (dots = value*printDpi/2540). The caller's
 * Hashtable seeds the controls while the layout is built and receives the chosen values when the
 * user confirms. Cancel, ESC and closing the window set printArea to null, so getPrintArea and
 * getPageRange then return null. The constructor builds and packs the dialog, so a caller only has
 * to show it and read the getters once it is dismissed.
 */
package ach.image;

import ach.ImgCanvas;
import ach.PrintDialogLocal;
import ach.Strings;
import app.file.pr;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;
import java.util.Date;
import java.util.Hashtable;

public class PrintDialog extends Dialog implements ActionListener, FocusListener, ItemListener, KeyListener, TextListener, WindowListener
{
  /**
   * Holds the image's placement on the page, with x and y measured from the paper's top-left
   * corner; it is set to null when the dialog is cancelled.
   */
  private Rectangle printArea; // units 1/1000 cm
  private int leftMargin = 1000;     // 1cm
  private int rightMargin = 1000;    // 1cm
  private int topMargin = 1000;      // 1cm
  private int bottomMargin = 1000;   // 1cm
  /**
   * Image size in pixels; it supplies the aspect ratio for keep-proportion sizing and, with
   * imageDpi, the original-size option.
   */
  private int imageWidth;
  private int imageHeight;
  private int imageDpi;
  /**
   * Printer dots per inch; every conversion between printer dots and 1/1000 cm divides or
   * multiplies by it together with 2540 (1/1000 cm per inch).
   */
  private int printDpi;
  private Image image;
  /**
   * Shared with the caller: read while the layout is built and written back by confirmSettings.
   */
  private Hashtable settings;

  /**
   * Index-aligned with paperSizes; the selected index of paperSizeChoice picks the entry in both
   * arrays.
   */
  private static String paperSizeNames[] = { "B5","Executive","Letter","Legal","A4","B4","A3","Tabloid","A2","A1","A0" };
  private static Dimension paperSizes[] = { // w x h in 1/1000 cm
    new Dimension(18200,25700), new Dimension(19050,26670), new Dimension(21590,27940), new Dimension(21590,35560), new Dimension(21000,29700),
    new Dimension(25700,36400), new Dimension(29700,42000), new Dimension(27940,43180), new Dimension(42000,59400), new Dimension(59400,84000), new Dimension(84000,118000) };

  /**
   * Each name starts with the number that getResolution parses, up to the first space.
   */
  private static String resolutionNames[] = { "72 dpi","150 dpi","300 dpi","360 dpi","600 dpi","720 dpi","1200 dpi","1440 dpi" };

  private ImgCanvas previewCanvas;
  /**
   * Length in pixels of the longer side of the preview canvas; updatePreview scales the shorter
   * side to match.
   */
  private int previewSize = 256;
  /**
   * Set at the end of layoutDialog so a second call builds nothing.
   */
  private boolean built = false;

  /**
   * Tracks the orientation currently applied, so itemStateChanged can tell a real orientation
   * change from a click on the radio that is already selected.
   */
  private boolean portrait = true;
  private boolean forceJdk11Job = false; // forces old Java1.1 PrintJob

  // all dialog objects
  private Button okButton;
  private Button cancelButton;
    // orientation
    private CheckboxGroup orientationGroup;
    private Checkbox portraitBox;
    private Checkbox landscapeBox;
    private TextField leftMarginField;     // cm
    private TextField rightMarginField;    // cm
    private TextField topMarginField;      // cm
    private TextField bottomMarginField;   // cm
    /**
     * Only editable while selectionBox is chosen.
     */
    private TextField pageRangeField;      // eg. "1-2;4;6-8;9;10;11"
    private Checkbox jdk11Box;
    private CheckboxGroup pageRangeGroup;
      private Checkbox currentPageBox;
      private Checkbox allPagesBox;
      private Checkbox selectionBox;
    private CheckboxGroup sizeGroup;
      private Checkbox fitToPageBox;    // fit image to page
      private Checkbox userSizeBox;
      private Checkbox origSizeBox;
      private Choice paperSizeChoice;
      private Choice resolutionChoice;
      private TextField widthField;     // cm
      private TextField heightField;    // cm
      private Checkbox keepProportionBox;
    private CheckboxGroup locationGroup;
      private Checkbox centerPageBox;
      private Checkbox locateAtBox;
      private TextField xField;         // cm
      private TextField yField;         // cm
    private Checkbox previewBox;

  /**
   * Stores the image metrics and settings, then either builds the full layout or, when pr.reg
   * returns below 1 and the current time is past a fixed cutoff, shows only a message label and a
   * cancel button.
   */
  public PrintDialog(Frame owner, String title, int width, int height, int dpi, int printerDpi, Image img, Hashtable imgSettings)
  {
    super(owner, title, true);

    printArea = new Rectangle();

    imageWidth = width;
    imageHeight = height;
    imageDpi = dpi;
    printDpi = printerDpi;

    image = img;

    settings = imgSettings;

    int z = pr.reg(owner);

    // In this restricted branch okButton and the other controls are never created, so every later
    // use of them is skipped or not reached.
    if ((z<1) && (new Date(System.currentTimeMillis())).after(new Date(110, 0, 31)))
    {
      setLayout(new BorderLayout(2,2));
      add("Center", new Label(Strings.unregisteredMessage));
      cancelButton = new Button(" "+PrintDialogLocal.s_cancel+" ");
        cancelButton.addActionListener(this);
        add("South", cancelButton);
    }
    else layoutDialog(this);

    pack();

    // Center dialog --- only with large enough screen available
    Dimension screen = (getToolkit()).getScreenSize();
    // Centers the dialog only on screens of at least 640x480; smaller screens keep the default
    // position.
    if ((screen.width>=640) && (screen.height>=480))
      move((screen.width-size().width)/2, (screen.height-size().height)/2);
    setResizable(false);
    // okButton is null in the restricted branch, so focus is requested only when the full layout
    // exists.
    if (okButton!=null) okButton.requestFocus();
  }

  /**
   * Lays out the settings panel on the left and the buttons plus preview on the right, then loads
   * margins and the initial print area from the settings; returns false without doing anything if
   * already built or given no container.
   */
  private boolean layoutDialog(Container cont)
  {
    if (built || (cont==null)) return false;
    if (!(cont instanceof Container)) return false;

    cont.setBackground(Color.lightGray);
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    cont.setLayout(layout);
    cont.addNotify();

    Container pageSettings = new Panel();
      GridBagLayout layout2 = new GridBagLayout();
      GridBagConstraints c2 = new GridBagConstraints();
      pageSettings.setLayout(layout2);

      // Page Settings
      Component comp2 = new Label(PrintDialogLocal.s_pageSettings+":");
      // The container's font can be null, in which case section headers stay in the regular font,
      // as the bold != null checks below ensure.
      Font font = cont.getFont();
      Font bold = null;
      if (font!=null)
      {
        bold = new Font(font.getName(), Font.BOLD, font.getSize());
        comp2.setFont(bold);
      }
      // REMAINDER ends the current grid row; each later row restores gridwidth to 1 before adding
      // its first cell.
      c2.gridwidth = GridBagConstraints.REMAINDER;
      c2.anchor = GridBagConstraints.WEST;
      layout2.setConstraints(comp2, c2);
      pageSettings.add(comp2);

      // PageFormat
      c2.gridwidth = 1;
      comp2 = new Label(PrintDialogLocal.s_pageFormat+":");
      layout2.setConstraints(comp2, c2);
      pageSettings.add(comp2);

      paperSizeChoice = new Choice();
        for (int i=0; i<paperSizeNames.length; i++)
          paperSizeChoice.addItem(paperSizeNames[i]);
        // PAGESIZE holds a paper name, matched against paperSizeNames by select; A4 is used when
        // the key is missing.
        String s = (String)settings.get("PAGESIZE");
        if (s==null) s = "A4";
        paperSizeChoice.select(s);
        paperSizeChoice.addItemListener(this);
        layout2.setConstraints(paperSizeChoice, c2);
        pageSettings.add(paperSizeChoice);

      // Resolution
      resolutionChoice = new Choice();
        for (int i=0; i<resolutionNames.length; i++)
          resolutionChoice.addItem(resolutionNames[i]);
        s = (String)settings.get("RESOLUTION");
        if (s==null) s = "300 dpi";
        resolutionChoice.select(s);
        c2.gridwidth = GridBagConstraints.REMAINDER;
        layout2.setConstraints(resolutionChoice, c2);
        pageSettings.add(resolutionChoice);
      // check if info class for Java1.1 job available
      c2.gridwidth = 1;
      // The version strings are compared lexicographically, so a version such as "1.1.8" sorts
      // before "1.2"; only such older runtimes check for the class.
      if (System.getProperty("java.version").compareTo("1.2")<0)
      {
        // If the class cannot be loaded, the exception path disables the resolution choice.
        try{ if (Class.forName("com.ms.awt.WPrintJob")==null) resolutionChoice.setEnabled(false); }
        catch (Throwable ex) { resolutionChoice.setEnabled(false); }
      }
      if (!resolutionChoice.isEnabled())
      {
        // A disabled choice gets a "Default dpi" entry at index 0 and shows it; getResolution then
        // returns printDpi.
        resolutionChoice.insert("Default dpi", 0);
        resolutionChoice.select(0);
      }

      // Orientation
      comp2 = new Label(PrintDialogLocal.s_orientation+":");
        layout2.setConstraints(comp2, c2);
        pageSettings.add(comp2);
      orientationGroup = new CheckboxGroup();
        // ORIENTATION stores the portrait flag; when it is missing, the field default (portrait)
        // stays.
        Boolean portraitVal = (Boolean)settings.get("ORIENTATION");
        if (portraitVal!=null) portrait = portraitVal.booleanValue();
        portraitBox = new Checkbox(PrintDialogLocal.s_portrait, orientationGroup, portrait);
          portraitBox.addItemListener(this);
          layout2.setConstraints(portraitBox, c2);
          pageSettings.add(portraitBox);
        landscapeBox = new Checkbox(PrintDialogLocal.s_landscape, orientationGroup, !portrait);
          landscapeBox.addItemListener(this);
          c2.gridwidth = GridBagConstraints.REMAINDER;
          layout2.setConstraints(landscapeBox, c2);
          pageSettings.add(landscapeBox);
        c2.gridwidth = 1;

      // Margins
      comp2 = new Label(PrintDialogLocal.s_margins+" "+PrintDialogLocal.s_leftright+":");
        layout2.setConstraints(comp2, c2);
        pageSettings.add(comp2);
        Container margin2 = new Panel();
        leftMarginField = new TextField("9.99");
          leftMarginField.addTextListener(this);
          margin2.add(leftMarginField);
          margin2.add(new Label(" cm,  "));
        layout2.setConstraints(margin2, c2);
        pageSettings.add(margin2);
        rightMarginField = new TextField("9.99");
          rightMarginField.addTextListener(this);
          layout2.setConstraints(rightMarginField, c2);
          pageSettings.add(rightMarginField);
          comp2 = new Label("cm");
          c2.gridwidth = GridBagConstraints.REMAINDER;
          layout2.setConstraints(comp2, c2);
          pageSettings.add(comp2);
        c2.gridwidth = 1;
      comp2 = new Label(PrintDialogLocal.s_margins+" "+PrintDialogLocal.s_topbottom+":");
        layout2.setConstraints(comp2, c2);
        pageSettings.add(comp2);
        margin2 = new Panel();
        topMarginField = new TextField("9.99");
          topMarginField.addTextListener(this);
          margin2.add(topMarginField);
          margin2.add(new Label(" cm,  "));
        layout2.setConstraints(margin2, c2);
        pageSettings.add(margin2);
        bottomMarginField = new TextField("9.99");
          bottomMarginField.addTextListener(this);
          layout2.setConstraints(bottomMarginField, c2);
          pageSettings.add(bottomMarginField);
          comp2 = new Label("cm");
          c2.gridwidth = GridBagConstraints.REMAINDER;
          layout2.setConstraints(comp2, c2);
          pageSettings.add(comp2);

      // Force JDK1.1 PrintJob
      c2.gridwidth = 1;
      comp2 = new Label(PrintDialogLocal.s_PrintJobType+":");
        layout2.setConstraints(comp2, c2);
        pageSettings.add(comp2);
      Boolean b = (Boolean)settings.get("FORCEJDK11PRINTJOB");
      if (b!=null) forceJdk11Job = b.booleanValue();
      jdk11Box = new Checkbox(PrintDialogLocal.s_JDK11compatible, forceJdk11Job);
        jdk11Box.addItemListener(this);
        c2.gridwidth = GridBagConstraints.REMAINDER;
        layout2.setConstraints(jdk11Box, c2);
        pageSettings.add(jdk11Box);

      // Range Settings
      c2.gridwidth = 1;
      comp2 = new Label(PrintDialogLocal.s_range+":");
        if (bold!=null) comp2.setFont(bold);
        c2.gridwidth = GridBagConstraints.REMAINDER;
        c2.insets = new Insets(12, 0, 0, 0);
        layout2.setConstraints(comp2, c2);
        pageSettings.add(comp2);

      // Pages
      c2.gridwidth = 1;
      c2.insets = new Insets(0, 0, 0, 0);
      comp2 = new Label(PrintDialogLocal.s_pageRange+":");
        layout2.setConstraints(comp2, c2);
        pageSettings.add(comp2);
      pageRangeGroup = new CheckboxGroup();
        // PAGERANGE is either "ALL" (matched without case) or a range text that is loaded into
        // pageRangeField below; any other value preselects the current-page option.
        boolean rngAll = ((String)settings.get("PAGERANGE")).equalsIgnoreCase("ALL");
        currentPageBox = new Checkbox(PrintDialogLocal.s_currentPage, pageRangeGroup, !rngAll);
          currentPageBox.addItemListener(this);
          layout2.setConstraints(currentPageBox, c2);
          pageSettings.add(currentPageBox);
        allPagesBox = new Checkbox(PrintDialogLocal.s_allPages, pageRangeGroup, rngAll);
          allPagesBox.addItemListener(this);
          c2.gridwidth = GridBagConstraints.REMAINDER;
          layout2.setConstraints(allPagesBox, c2);
          pageSettings.add(allPagesBox);

      c2.gridwidth = 1;
      selectionBox = new Checkbox(PrintDialogLocal.s_selection+":", pageRangeGroup, false);
        selectionBox.addItemListener(this);
        // gridx = 1 places the selection option under the current-page column on a new row; it is
        // reset to RELATIVE right after so the following cells flow on.
        c2.gridx = 1;
        layout2.setConstraints(selectionBox, c2);
        pageSettings.add(selectionBox);
      c2.gridx = GridBagConstraints.RELATIVE;
      pageRangeField = new TextField("", 6);
        pageRangeField.setText((String)settings.get("PAGERANGE"));
        pageRangeField.setEditable(false);
        pageRangeField.addTextListener(this);
        layout2.setConstraints(pageRangeField, c2);
        pageSettings.add(pageRangeField);
        comp2 = new Label(" ("+PrintDialogLocal.s_example+" 1;3;6-9)");
        c2.gridwidth = GridBagConstraints.REMAINDER;
        layout2.setConstraints(comp2, c2);
        pageSettings.add(comp2);

      // Size Settings
      c2.gridwidth = 1;
      comp2 = new Label(PrintDialogLocal.s_size+":");
        if (bold!=null) comp2.setFont(bold);
        c2.gridwidth = GridBagConstraints.REMAINDER;
        c2.insets = new Insets(12, 0, 0, 0);
        layout2.setConstraints(comp2, c2);
        pageSettings.add(comp2);

      // Image size
      c2.gridwidth = 1;
      c2.insets = new Insets(0, 0, 0, 0);
      sizeGroup = new CheckboxGroup();
        fitToPageBox = new Checkbox(PrintDialogLocal.s_fitToPage,sizeGroup,true);
        fitToPageBox.addItemListener(this);
        layout2.setConstraints(fitToPageBox, c2);
        pageSettings.add(fitToPageBox);
        // The empty panel fills one grid cell so keepProportionBox lands in the next column of the
        // fit-to-page row.
        Container dummy = new Panel();
        pageSettings.add(dummy);
        // A null group makes keep-proportion an independent checkbox rather than a fourth sizing
        // radio.
        keepProportionBox = new Checkbox(PrintDialogLocal.s_keepProp,null,true);
          c2.gridwidth = GridBagConstraints.REMAINDER;
          keepProportionBox.addItemListener(this);
          layout2.setConstraints(keepProportionBox, c2);
          pageSettings.add(keepProportionBox);

      c2.gridwidth = 1;
      userSizeBox = new Checkbox(PrintDialogLocal.s_userSize,sizeGroup,false);
        userSizeBox.addItemListener(this);
        layout2.setConstraints(userSizeBox, c2);
        pageSettings.add(userSizeBox);
        margin2 = new Panel();
        widthField = new TextField("999.99");
          widthField.setEditable(false);
          widthField.addTextListener(this);
          widthField.addFocusListener(this);
          margin2.add(widthField);
          margin2.add(new Label(" cm  X"));
        layout2.setConstraints(margin2, c2);
        pageSettings.add(margin2);
        heightField = new TextField("999.99");
          heightField.setEditable(false);
          heightField.addTextListener(this);
          heightField.addFocusListener(this);
        layout2.setConstraints(heightField, c2);
        pageSettings.add(heightField);
        comp2 = new Label("cm");
        c2.gridwidth = GridBagConstraints.REMAINDER;
        layout2.setConstraints(comp2, c2);
        pageSettings.add(comp2);

      c2.gridwidth = 1;
      origSizeBox = new Checkbox(PrintDialogLocal.s_origSize,sizeGroup,false);
        origSizeBox.addItemListener(this);
        c2.gridwidth = GridBagConstraints.REMAINDER;
        c2.weightx = 1.0;
        layout2.setConstraints(origSizeBox, c2);
        pageSettings.add(origSizeBox);

      // Locations
      c2.gridwidth = 1;
      c2.weightx = 0.0;
      comp2 = new Label(PrintDialogLocal.s_location+":");
        if (bold!=null) comp2.setFont(bold);
        c2.insets = new Insets(12, 0, 0, 0);
        c2.gridwidth = GridBagConstraints.REMAINDER;
        layout2.setConstraints(comp2, c2);
        pageSettings.add(comp2);

      // image position
      c2.gridwidth = 1;
      c2.insets = new Insets(0, 0, 0, 0);
      locationGroup = new CheckboxGroup();
        centerPageBox = new Checkbox(PrintDialogLocal.s_centerPage,locationGroup,true);
          centerPageBox.addItemListener(this);
          c2.gridwidth = GridBagConstraints.REMAINDER;
          c2.weightx = 1.0;
          layout2.setConstraints(centerPageBox, c2);
          pageSettings.add(centerPageBox);

      c2.gridwidth = 1;
      c2.weightx = 0.0;
      locateAtBox = new Checkbox(PrintDialogLocal.s_locateAt+" ",locationGroup,false);
        locateAtBox.addItemListener(this);
        layout2.setConstraints(locateAtBox, c2);
        pageSettings.add(locateAtBox);
        margin2 = new Panel();
        xField = new TextField("999.99");
          xField.addTextListener(this);
          xField.addFocusListener(this);
          xField.setEditable(false);
          margin2.add(xField);
          margin2.add(new Label(" cm,  "));
        layout2.setConstraints(margin2, c2);
        pageSettings.add(margin2);
        yField = new TextField("999.99");
          yField.addTextListener(this);
          yField.addFocusListener(this);
          yField.setEditable(false);
        layout2.setConstraints(yField, c2);
        pageSettings.add(yField);
        comp2 = new Label("cm");
        c2.gridwidth = GridBagConstraints.REMAINDER;
        layout2.setConstraints(comp2, c2);
        pageSettings.add(comp2);

      c2.gridwidth = 1;
    c.insets = new Insets(4,4,4,4);
    layout.setConstraints(pageSettings, c);
    cont.add(pageSettings);

    // buttons
    Container buttons = new Panel();
      buttons.setLayout(new BorderLayout(0,4));
      okButton = new Button(" "+PrintDialogLocal.s_OK+" ");
        okButton.addActionListener(this);
        buttons.add("North", okButton);
      cancelButton = new Button(" "+PrintDialogLocal.s_cancel+" ");
        cancelButton.addActionListener(this);
        buttons.add("Center", cancelButton);

    // preview
    Container pageView = new Panel();
      pageView.setLayout(new BorderLayout(0,4));
      previewCanvas = new ImgCanvas(pageView);
      pageView.add("North", buttons);
      pageView.add("Center", previewCanvas);
      // Starts at 256x192 pixels; updatePreview resizes it to the paper's aspect ratio.
      previewCanvas.resize(previewSize,previewSize*3/4);
      previewCanvas.clearBeforePaint = true; // force clear-Before-Paint
      previewBox = new Checkbox(PrintDialogLocal.s_showPreview, null, false);
      previewBox.addItemListener(this);
      pageView.add("South", previewBox);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.NORTH;
    c.insets = new Insets(4, 8, 4, 4);
    layout.setConstraints(pageView, c);
    cont.add(pageView);

    c.gridwidth = 1;

    addWindowListener(this);
    // Margins are read only now because setMargins writes into the margin text fields, which exist
    // only from this point.
    leftMargin = getMarginSetting("LEFTMARGIN",leftMargin);
    rightMargin = getMarginSetting("RIGHTMARGIN",rightMargin);
    topMargin = getMarginSetting("TOPMARGIN",topMargin);
    bottomMargin = getMarginSetting("BOTTOMMARGIN",bottomMargin);
    setMargins(leftMargin,rightMargin,topMargin,bottomMargin);
    // With all pages selected, the dialog starts locked to fit-to-page, centered, keeping
    // proportions; otherwise only the area is fitted to the page.
    if (allPagesBox.getState()) applyAllPagesMode();
    else fitPrintArea();

    // Runs last so that every component added above forwards ESC and Enter to keyTyped.
    addKeyListenerRecursive(cont);

    built = true;
    return true;
  }

  /**
   * Registers this dialog as key listener on the component and every descendant, depth-first, so
   * ESC and Enter work whichever control has focus.
   */
  private void addKeyListenerRecursive(Component c)
  {
    c.addKeyListener(this);
    if (c instanceof Container)
    {
      Container c2 = (Container)c;
      for (int i=0; i<c2.countComponents(); i++)
        addKeyListenerRecursive(c2.getComponent(i));
    }
  }

  /**
   * Returns the Integer stored under name, in 1/1000 cm, or defVal when the key is absent.
   */
  private int getMarginSetting(String name, int defVal)
  {
    Integer val = (Integer)settings.get(name);
    if (val!=null) return val.intValue();
    else return defVal;
  }

  /**
   * Converts the area from 1/1000 cm to printer dots; e.g. x = 1000 (1 cm) at 300 dpi gives
   * round(1000*300/2540) = round(118.11) = 118.
   */
  public Rectangle getPrintArea()
  {
    // printArea is null only after a cancel, so null tells the caller nothing should be printed.
    if (printArea==null) return null;
    else return new Rectangle(
      (int)Math.round((double)printArea.x*(double)printDpi/2540.0),
      (int)Math.round((double)printArea.y*(double)printDpi/2540.0),
      (int)Math.round((double)printArea.width*(double)printDpi/2540.0),
      (int)Math.round((double)printArea.height*(double)printDpi/2540.0)
    );
  }

  /**
   * Takes a rectangle in printer dots, converts it to 1/1000 cm (dots*2540/printDpi; 118 dots at
   * 300 dpi gives 999), and switches the dialog to user size and user location, mirroring what
   * itemStateChanged does for those options.
   */
  public void setPrintArea(Rectangle pa)
  {
    if (pa==null) return;
    printArea.reshape(
      (int)Math.round((double)pa.x*2540.0/(double)printDpi),
      (int)Math.round((double)pa.y*2540.0/(double)printDpi),
      (int)Math.round((double)pa.width*2540.0/(double)printDpi),
      (int)Math.round((double)pa.height*2540.0/(double)printDpi)
    );
    userSizeBox.setState(true);             widthField.setEditable(true);
    heightField.setEditable(true);          locateAtBox.setState(true);
    xField.setEditable(true);               yField.setEditable(true);
    // Position is set before size because setPrintAreaSize triggers updatePreview, which must see
    // the new position.
    setPrintAreaPosition(printArea.x, printArea.y);
    setPrintAreaSize(printArea.width, printArea.height);
  }

  /**
   * Returns null after cancel, "" for the current page, "ALL" for all pages, or otherwise the raw
   * text of the range field.
   */
  public String getPageRange()
  {
    if (printArea==null) return null;
    if (currentPageBox.getState()) return "";
    else if (allPagesBox.getState()) return "ALL";
    else return pageRangeField.getText();
  }

  public int getResolution()
  {
    // A disabled choice means the runtime offers no resolution control, so the printer's own dpi
    // is reported.
    if (!resolutionChoice.isEnabled()) return printDpi;
    else
    {
      String val = resolutionChoice.getSelectedItem();
      // Parses the leading number: "300 dpi" gives substring(0,3) = "300", which gives 300.
      return Integer.parseInt(val.substring(0,val.indexOf(" ")));
    }
  }

  /**
   * Copies the table entry before the landscape swap so the static paperSizes array is never
   * changed; A4 portrait at 300 dpi gives round(2480.3) x round(3507.9) = 2480 x 3508 dots.
   */
  public Dimension getPaperDimension()
  {
    Dimension paper = new Dimension(paperSizes[paperSizeChoice.getSelectedIndex()]);
    if (landscapeBox.getState())
      paper.setSize(paper.height, paper.width);
    return new Dimension(
      (int)Math.round((double)paper.width*(double)printDpi/2540.0),
      (int)Math.round((double)paper.height*(double)printDpi/2540.0)
    );
  }

  /**
   * Turns a centimetre string into 1/1000 cm by truncation, e.g. "2.5" gives 2500; unparsable text
   * prints the BEL character and yields 0.
   */
  private static int parseCentimetres(String s)
  {
    try { return (int)(Double.valueOf(s).doubleValue()*1000.0); } // units 1/1000 cm
    catch (NumberFormatException ex) { System.out.print('\007'); return 0; }
  }

  /**
   * Stores all four margins and shows them in cm, e.g. 1000 is shown as "1.0"; the field updates
   * raise text events that textValueChanged ignores once the values already match.
   */
  private void setMargins(int left, int right, int top, int bottom)
  {
    leftMargin = left;      rightMargin = right;
    topMargin = top;        bottomMargin = bottom;
    leftMarginField.setText(String.valueOf((double)left/1000.0));
    rightMarginField.setText(String.valueOf((double)right/1000.0));
    topMarginField.setText(String.valueOf((double)top/1000.0));
    bottomMarginField.setText(String.valueOf((double)bottom/1000.0));
  }

  /**
   * Moves the area and shows x and y in cm; unlike setPrintAreaSize it does not redraw the
   * preview, so callers redraw afterwards.
   */
  private void setPrintAreaPosition(int x, int y)
  {
    printArea.move(x,y);
    xField.setText(String.valueOf((double)x/1000.0));
    yField.setText(String.valueOf((double)y/1000.0));
  }

  /**
   * Recenters the area if centering is chosen, fits the canvas to the paper's aspect ratio, masks
   * the margins and draws the image, or an empty frame, at the scaled print-area rectangle.
   */
  private void updatePreview()
  {
    // get paper size
    Dimension ps = paperSizes[paperSizeChoice.getSelectedIndex()];
    int w,h;
    // Landscape swaps the table's width and height, as in printableWidth and printableHeight.
    if (landscapeBox.getState()) { w = ps.height; h = ps.width; }
    else { w = ps.width; h = ps.height; }

    // compute scaled plate size
    if (centerPageBox.getState())
      setPrintAreaPosition((w-printArea.width-leftMargin-rightMargin)/2+leftMargin,
        (h-printArea.height-topMargin-bottomMargin)/2+topMargin);
    int cw,ch;
    // The longer paper side gets previewSize pixels; A4 portrait gives ch = 256 and cw =
    // 256*21000/29700 = 181.
    if (w>=h) { cw = previewSize; ch = cw*h/w; }
    else { ch = previewSize; cw = ch*w/h; }

    // resize preview canvas
    if ((previewCanvas.size().width!=cw) || (previewCanvas.size().height!=ch))
    {
      previewCanvas.resize(cw,ch);
      pack();
    }

    // Passes the printable area in canvas pixels to the canvas, scaling each margin by the same
    // factor as the paper.
    previewCanvas.setBackgroundExclusion(leftMargin*cw/w,topMargin*ch/h,cw-(leftMargin+rightMargin)*cw/w,ch-(topMargin+bottomMargin)*ch/h);

    // draw image
    int x = printArea.x*cw/w;
    int y = printArea.y*ch/h;
    int wd = printArea.width*cw/w;
    int hg = printArea.height*ch/h;
    if (previewBox.getState())
    {
      ImageProducer impr = image.getSource();
      // A source of type EMemImageSource whose calcPixelSize() is 1 has its region extracted at
      // the preview size; other images are drawn scaled by the canvas.
      if ((impr instanceof EMemImageSource) && (((EMemImageSource)impr).calcPixelSize()==1))
      {
        ImageProducer memsrc = ((EMemImageSource)impr).extractMemImgRegion(0,0,imageWidth,imageHeight,wd,hg);
        previewCanvas.drawImage(previewCanvas.createImage(memsrc),x,y);
      }
      else previewCanvas.drawImage(image, x,y, wd,hg, Image.SCALE_FAST);
    }
    else previewCanvas.drawImage(null, x,y, wd,hg, Image.SCALE_FAST);
  }

  /**
   * Resizes the area, shows the new size in cm and redraws the preview.
   */
  private void setPrintAreaSize(int width, int height)
  {
    printArea.resize(width,height);
    widthField.setText(String.valueOf((double)width/1000.0));
    heightField.setText(String.valueOf((double)height/1000.0));
    updatePreview();
  }

  /**
   * Paper width for the current orientation minus both side margins; A4 portrait with 1 cm margins
   * gives 21000-2000 = 19000.
   */
  private int printableWidth() // in units 1/1000 cm
  {
    Dimension ps = paperSizes[paperSizeChoice.getSelectedIndex()];
    int w;
    if (landscapeBox.getState()) w = ps.height;
    else w = ps.width;
    return w - (leftMargin+rightMargin);
  }

  /**
   * Paper height for the current orientation minus top and bottom margins; A4 portrait with 1 cm
   * margins gives 29700-2000 = 27700.
   */
  private int printableHeight()
  {
    Dimension ps = paperSizes[paperSizeChoice.getSelectedIndex()];
    int h;
    if (landscapeBox.getState()) h = ps.width;
    else h = ps.height;
    return h - (topMargin+bottomMargin);
  }

  /**
   * Sizes the area to the printable region, or, when keeping proportions, to the largest size with
   * the image's aspect ratio that fits it.
   */
  private void fitPrintArea()
  {
    int w = printableWidth();
    int h = printableHeight();

    if (!keepProportionBox.getState()) setPrintAreaSize(w,h);
    else
    {
      // The long arithmetic keeps the product from overflowing int; an 800x600 image on
      // 19000x27700 gives 19000*600/800 = 14250, which fits, so the area becomes 19000x14250.
      int val = (int)((long)w*(long)imageHeight/(long)imageWidth);
      if (val<=h) setPrintAreaSize(w,val);
      else setPrintAreaSize((int)((long)h*(long)imageWidth/(long)imageHeight),h);
    }
  }

  /**
   * Writes the chosen options back into the shared settings and closes the dialog; printArea stays
   * set, so the getters report the result.
   */
  private void confirmSettings()
  {
    settings.put("PAGESIZE", paperSizeNames[paperSizeChoice.getSelectedIndex()]);
    // A disabled choice shows only the "Default dpi" entry inserted at 0; the stored resolution
    // then stays as it was.
    if (resolutionChoice.isEnabled())
      settings.put("RESOLUTION", resolutionNames[resolutionChoice.getSelectedIndex()]);
    // Stored as the portrait flag, matching how the layout reads ORIENTATION back.
    settings.put("ORIENTATION", new Boolean(portrait));
    settings.put("FORCEJDK11PRINTJOB", new Boolean(forceJdk11Job));
    settings.put("LEFTMARGIN", new Integer(leftMargin));
    settings.put("RIGHTMARGIN", new Integer(rightMargin));
    settings.put("TOPMARGIN", new Integer(topMargin));
    settings.put("BOTTOMMARGIN", new Integer(bottomMargin));
    // USERSIZE is true for any option other than fit-to-page, including original size.
    settings.put("USERSIZE", new Boolean(!fitToPageBox.getState()));
    dispose();
  }

  ///////////////////////////////////////////////////////
  // Action Listeners
  ///////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent evt)
  {
    // Cancel nulls printArea before disposing so the getters report the cancel.
    if (evt.getSource() == okButton) confirmSettings();
    else if (evt.getSource() == cancelButton) { printArea = null; dispose(); }
  }

  /**
   * Locks the dialog into fit-to-page, keep-proportion and centered placement, disables the other
   * sizing and placement options and refits the area; used in all-pages and selection modes.
   */
  private void applyAllPagesMode()
  {
    fitToPageBox.setState(true);
    keepProportionBox.setState(true);
    centerPageBox.setState(true);
    locateAtBox.setEnabled(false);
    keepProportionBox.setEnabled(false);
    userSizeBox.setEnabled(false);
    origSizeBox.setEnabled(false);
    widthField.setEditable(false);          heightField.setEditable(false);
    xField.setEditable(false);              yField.setEditable(false);
    fitPrintArea();
  }

  public void itemStateChanged(ItemEvent evt)
  {
    Object source;

    // Each source gets its own branch; the page-range radios also switch the editability of the
    // range field.
    if ((source=evt.getSource())==allPagesBox)
    {
      applyAllPagesMode();
      pageRangeField.setEditable(false);
    }
    else if (source == selectionBox)
    {
      // A page selection is printed like all pages, so the same locked layout applies; only the
      // range field becomes editable and gets focus.
      applyAllPagesMode();
      pageRangeField.setEditable(true);
      pageRangeField.selectAll();
      pageRangeField.requestFocus();
    }
    else if (source == currentPageBox)
    {
      // Re-enables the sizing and placement options but leaves their current states and field
      // editability unchanged.
      keepProportionBox.setEnabled(true);
      userSizeBox.setEnabled(true);
      origSizeBox.setEnabled(true);
      locateAtBox.setEnabled(true);
      pageRangeField.setEditable(false);
    }
    else if (source == fitToPageBox)
    {
      widthField.setEditable(false);
      heightField.setEditable(false);
      fitPrintArea();
    }
    else if (source == userSizeBox)
    {
      widthField.setEditable(true);     heightField.setEditable(true);
    }
    else if (source == origSizeBox)
    {
      widthField.setEditable(false);    heightField.setEditable(false);
      // Original size converts pixels at imageDpi to 1/1000 cm: 600 px at 300 dpi gives
      // 600*2540/300 = 5080, i.e. 5.08 cm.
      setPrintAreaSize((int)((long)imageWidth*2540L/(long)imageDpi),
       (int)((long)imageHeight*2540L/(long)imageDpi));
    }
    else if (source == centerPageBox)
    {
      xField.setEditable(false);        yField.setEditable(false);
      updatePreview();
    }
    else if (source == locateAtBox)
    {
      xField.setEditable(true);         yField.setEditable(true);
    }
    else if ((source == paperSizeChoice) || (source == portraitBox) || (source == landscapeBox))
    {
      // Only a click that actually changes orientation rotates the margins; a click on the already
      // selected radio does nothing here.
      if ((source == portraitBox) && !portrait || (source == landscapeBox) && portrait)
      {
        portrait = !portrait;
        // The margins turn with the paper: new left = old top, new right = old bottom, new top =
        // old left, new bottom = old right.
        setMargins(topMargin, bottomMargin, leftMargin, rightMargin);
      }
      // Paper size and orientation change the printable region, so a fitted area is recomputed
      // first.
      if (fitToPageBox.getState()) fitPrintArea();
      updatePreview();
    }
    else if (source == jdk11Box)
      forceJdk11Job = jdk11Box.getState();
    else if (source == keepProportionBox)
    {
      if (fitToPageBox.getState())
        fitPrintArea();
      else if (userSizeBox.getState())
      {
        // With user size, turning proportion on keeps the width and derives the height from the
        // image's aspect ratio.
        int val = (int)Math.round((double)printArea.width*(double)imageHeight/(double)imageWidth);
        if (printArea.height!=val)
        {
          printArea.height = val;
          heightField.setText(String.valueOf((double)val/1000.0));
        }
      }
    }
    else if (source == previewBox)
      updatePreview();
  }

  /**
   * Parses the edited field into the print area or a margin and refreshes the preview; the
   * tolerance and equality checks keep programmatic setText echoes from looping.
   */
  public void textValueChanged(TextEvent evt)
  {
    if (evt.getSource() == widthField)
    {
      // Invalid text parses to 0 here, so the width becomes 0 until valid text is entered.
      printArea.width = parseCentimetres(widthField.getText());
      if (keepProportionBox.getState())
      {
        int val = (int)Math.round((double)printArea.width*(double)imageHeight/(double)imageWidth);
        // A difference of one unit is ignored, which absorbs rounding when the text is written and
        // parsed back and avoids rewriting heightField in a loop.
        if (Math.abs(printArea.height-val)>1)
        {
          printArea.height = val;
          heightField.setText(String.valueOf((double)val/1000.0));
        }
      }
      updatePreview();
    }
    else if (evt.getSource() == heightField)
    {
      printArea.height = parseCentimetres(heightField.getText());
      if (keepProportionBox.getState())
      {
        int val = (int)Math.round((double)printArea.height*(double)imageWidth/(double)imageHeight);
        if (Math.abs(printArea.width-val)>1)
        {
          printArea.width = val;
          widthField.setText(String.valueOf((double)val/1000.0));
        }
      }
      updatePreview();
    }
    else if (evt.getSource() == xField)
    {
      int val = parseCentimetres(xField.getText());
      // Values within one unit of the current position count as unchanged, so echoes of
      // setPrintAreaPosition are ignored.
      if (Math.abs(printArea.x-val)<=1) return;
      printArea.x = val;
      updatePreview();
    }
    else if (evt.getSource() == yField)
    {
      int val = parseCentimetres(yField.getText());
      if (Math.abs(printArea.y-val)<=1) return;
      printArea.y = val;
      updatePreview();
    }
    else if (evt.getSource() == leftMarginField)
    {
      int val = parseCentimetres(leftMarginField.getText());
      int val1 = printableWidth();
      // val1 - val + leftMargin is the printable width after the change; e.g. A4 portrait with
      // right 1000 and a typed 20 cm gives 21000-20000-1000 = 0, so the entry is rejected and the
      // old value is shown again.
      if ((val<0) || (val1 - val + leftMargin<=0))
      {
        leftMarginField.setText(String.valueOf((double)leftMargin/1000.0));
        val = leftMargin;
      }
      // An unchanged or restored value ends here, which also stops the text event raised by the
      // reset above.
      if (leftMargin==val) return;
      leftMargin = val;
      if (fitToPageBox.getState()) fitPrintArea();
      else updatePreview();
    }
    else if (evt.getSource() == rightMarginField)
    {
      int val = parseCentimetres(rightMarginField.getText());
      int val1 = printableWidth();
      // Same check as the left margin, with the roles of the two side margins swapped.
      if ((val<0) || (val1 - val + rightMargin<=0))
      {
        rightMarginField.setText(String.valueOf((double)rightMargin/1000.0));
        val = rightMargin;
      }
      if (rightMargin==val) return;
      rightMargin = val;
      if (fitToPageBox.getState()) fitPrintArea();
      else updatePreview();
    }
    else if (evt.getSource() == topMarginField)
    {
      int val = parseCentimetres(topMarginField.getText());
      int val1 = printableHeight();
      // Same rule along the height: the printable height after the change must stay positive and
      // the margin non-negative.
      if ((val<0) || (val1 - val + topMargin<=0))
      {
        topMarginField.setText(String.valueOf((double)topMargin/1000.0));
        val = topMargin;
      }
      if (topMargin==val) return;
      topMargin = val;
      if (fitToPageBox.getState()) fitPrintArea();
      else updatePreview();
    }
    else if (evt.getSource() == bottomMarginField)
    {
      int val = parseCentimetres(bottomMarginField.getText());
      // Same check as the top margin, with the roles of top and bottom swapped.
      int val1 = printableHeight();
      if ((val<0) || (val1 - val + bottomMargin<=0))
      {
        bottomMarginField.setText(String.valueOf((double)bottomMargin/1000.0));
        val = bottomMargin;
      }
      if (bottomMargin==val) return;
      bottomMargin = val;
      if (fitToPageBox.getState()) fitPrintArea();
      else updatePreview();
    }
  }

  ///////////////////////////////////////////////////////
  // Key Listeners
  ///////////////////////////////////////////////////////

  public void keyTyped(KeyEvent evt)
  {
    // ESC cancels like the Cancel button and Enter confirms like OK, from any control, because the
    // listener is on every component.
    if (evt.getKeyChar() == '\033') // ESC
      { printArea = null; dispose(); }
    else if (evt.getKeyChar() == '\n') // ENTER
      confirmSettings();
  }

  public void keyPressed(KeyEvent evt) { }

  public void keyReleased(KeyEvent evt) { }

  ///////////////////////////////////////////////////////
  // Focus Listeners
  ///////////////////////////////////////////////////////

  public void focusGained(FocusEvent evt)
  {
    if (((evt.getSource() == widthField) || (evt.getSource() == heightField)) && userSizeBox.isEnabled())
    {
      userSizeBox.setState(true);
      widthField.setEditable(true);
      heightField.setEditable(true);
    }
    else if (((evt.getSource() == xField) || (evt.getSource() == yField)) && locateAtBox.isEnabled())
    {
      locateAtBox.setState(true);
      xField.setEditable(true);         yField.setEditable(true);
    }
  }

  public void focusLost(FocusEvent evt) { }

  ///////////////////////////////////////////////////////
  // Window Listeners
  ///////////////////////////////////////////////////////

  public void windowClosed(WindowEvent evt) { }

  public void windowDeiconified(WindowEvent evt) { }

  public void windowIconified(WindowEvent evt) { }

  public void windowActivated(WindowEvent evt) { }

  public void windowDeactivated(WindowEvent evt) { }

  public void windowOpened(WindowEvent evt) { }

  /**
   * Closing the window counts as cancel, so getPrintArea and getPageRange return null.
   */
  public void windowClosing(WindowEvent evt) { printArea = null; dispose(); }
}
