/*
 * Presents a modal AWT dialog for editing a shape's colors, XOR mode, font and stamp selection.
 * The constructor fills the stamp list, lays out the controls with buildControls and centers the
 * dialog. Color buttons open a ColorPickerDialog, and the browse button opens a StampDialog that
 * may replace the stamp array. OK builds a new ShapeProps and closes the dialog, while Cancel and
 * the window close button close it without changing props. After show returns, the caller reads
 * getProps, getStampIndex and getStamps.
 */
package vectorGraphics;

import ach.Strings;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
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
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/**
  * ShapePropsDialog - a properties dialog for vector drawing shapes.
  *                    It holds new property value into props field.
**/

public final class ShapePropsDialog extends Dialog implements ActionListener
{
  private Panel panel = new Panel();
  private GridBagLayout layout = new GridBagLayout();
  private Label titleLabel = new Label(),
                titleSubLabel = new Label(),
                widthLabel = new Label(),
                heightLabel = new Label(),
                anchorLabel = new Label(),
                anchorSubLabel = new Label();
  /**
   * Index 0 is the fill color, 1 the outline color and 2 the text color. Each button's background
   * holds the color, and a label equal to colorNames[0] marks "no color".
   */
  private Button[] colorButtons = new Button[3];
  private Button browseButton = new Button(),
                 okButton = new Button(),
                 cancelButton = new Button();
  private Checkbox xorCheckbox = new Checkbox(Strings.XOR_MODE, false);

  private Label fontNameLabel = new Label();
  private Choice fontFamilyChoice = new Choice();
  private Choice fontStyleChoice = new Choice();
  private TextField sizeField = new TextField("12", 4);
  private Label stampLabel = new Label();
  private Choice stampChoice = new Choice();

  /**
   * Holds the caller's object until OK replaces it with a new one, so after Cancel or a window
   * close getProps returns the original.
   */
  private ShapeProps props = null;
  private Stamp stamps[];

  /**
   * The palette handed to ColorPickerDialog; its first entry, null, stands for no color.
   * colorNames runs parallel to it, and this class reads only colorNames[0].
   */
  static final Color colorValues[] = {null, Color.white, Color.lightGray, Color.gray,
                                      Color.darkGray, Color.black, Color.red, Color.pink, Color.orange,
                                      Color.yellow, Color.green, Color.cyan, Color.blue, Color.magenta};
  static final String colorNames[] =  {"none", "white", "lightgray", "gray",
                                       "darkgray", "black", "red", "pink", "orange",
                                       "yellow", "green", "cyan", "blue", "magenta"};

  private static String fontFamilies[] = {"Dialog", "DialogInput", "Monospaced", "Serif",
                                          "SansSerif", "Symbol"};
  /**
   * Listed in the order of the Font style values PLAIN=0, BOLD=1, ITALIC=2 and BOLD|ITALIC=3, so a
   * Choice index and a style value are interchangeable, as the code relies on in buildControls and
   * on OK.
   */
  private static String fontStyles[] = {"PLAIN", "BOLD", "ITALIC", "BOLD|ITALIC"};


  /**
   * The modal argument is ignored; the dialog is always modal. With a stampIndex outside stamps
   * (none is left once all were deleted) the Choice keeps its first stamp, if any.
   */
  public ShapePropsDialog(Frame parent, String title, boolean modal,
                          ShapeProps props, Stamp[] stamps, int stampIndex)
  {
    super(parent, title, true);
    this.props = props;
    this.stamps = stamps;

    // Adds names in array order so that a Choice index equals the stamps index that getStampIndex
    // reports.
    for(int i = 0; i < stamps.length; i++) {
      stampChoice.add(stamps[i].stampName);
    }
    if(stampIndex >= 0 && stampIndex < stamps.length) stampChoice.select(stampIndex);

    // Needed so that processWindowEvent receives WINDOW_CLOSING.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // An exception while building is only printed, and the dialog is still constructed.
    try {
      buildControls();
      add(panel);
      pack();
      // move in the center of the screen if screen size is wider than 640x480
      Dimension dim = getToolkit().getScreenSize();
      if(dim.width >= 640 && dim.height >= 480) {
        // Centers the dialog. For example, a 1024x768 screen and a 300x200 dialog give a position
        // of (362,284).
        move((dim.width - bounds().width)/2, (dim.height - bounds().height)/2);
      }
      okButton.requestFocus();
    }
    catch(Exception ex) { ex.printStackTrace(); }
  }


  /**
   * Copies position, span, anchor, fill and insets into a new GridBagConstraints, registers it
   * with layout, then adds the component. layout should be the parent's layout manager.
   */
  static void addToGrid(Container parent, Component target, GridBagLayout layout,
                        int gridx, int gridy, int gridwidth, int gridheight,
                        double weightx, double weighty, int anchor, int fill,
                        Insets insets, int ipadx, int ipady)
  {
    GridBagConstraints cstr = new GridBagConstraints();
    cstr.gridx = gridx;
    cstr.gridy = gridy;
    cstr.gridwidth = gridwidth;
    cstr.gridheight = gridheight;
    cstr.weightx = 0;
    cstr.weighty = 0;
    cstr.anchor = anchor;
    cstr.fill = fill;
    cstr.insets = insets;
    cstr.ipadx = 0;
    cstr.ipady = 0;
    layout.setConstraints(target, cstr);
    parent.add(target);
  }


  /**
   * Reads colors, XOR mode and font from props, so it runs only after the constructor has set
   * props. Rows 0-1 hold header labels in columns 1-3, row 2 the color buttons, row 3 XOR, row 4
   * the font, row 5 the stamp and row 6 OK and Cancel.
   */
  private void buildControls() {
    Insets insets0 = new Insets(0, 0, 0, 0);
    Insets insets = new Insets(1, 1, 1, 1);
    panel.setLayout(layout);

    Font f = new Font("SansSerif", Font.BOLD, 12);
    titleLabel.setFont(f);
    titleLabel.setText(Strings.TITLE);
    titleSubLabel.setFont(f);
    titleSubLabel.setText("(" + Strings.TITLE_NOTE + ")");
    widthLabel.setFont(f);
    widthLabel.setText(Strings.WIDTH);
    anchorLabel.setFont(f);
    anchorLabel.setText(Strings.ANCHOR);
    anchorSubLabel.setFont(f);
    anchorSubLabel.setText("(" + Strings.ANCHOR_NOTE + ")");
    addToGrid(panel, titleLabel, layout, 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.NONE, insets0, 0, 0);
    addToGrid(panel, titleSubLabel, layout, 1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.NONE, insets0, 0, 0);
    addToGrid(panel, widthLabel, layout, 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.NONE, insets0, 0, 0);
    addToGrid(panel, heightLabel, layout, 2, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.NONE, insets0, 0, 0);
    addToGrid(panel, anchorLabel, layout, 3, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.NONE, insets0, 0, 0);
    addToGrid(panel, anchorSubLabel, layout, 3, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.NONE, insets0, 0, 0);

    Label fillLabel = new Label(Strings.COLOR);
    fillLabel.setFont(f);
    addToGrid(panel, fillLabel, layout, 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
          GridBagConstraints.BOTH, insets, 0, 0);
    for(int i = 0; i < 3; ++i) {
      colorButtons[i] = new Button();
      addToGrid(panel, colorButtons[i], layout, i+1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, insets, 0, 0);
      colorButtons[i].addActionListener(this);
      // set initial color
      Color initColor = null;
      switch(i) {
      case 0: initColor = props.getFillColor(); break;
      case 1: initColor = props.getOutlineColor(); break;
      case 2: initColor = props.getTextColor(); break;
      }
      // A null color is shown by the "none" label; actionPerformed later reads that label to
      // decide whether the color is null.
      if(initColor != null) colorButtons[i].setBackground(initColor);
      else colorButtons[i].setLabel(colorNames[0]);
    }
    addToGrid(panel, xorCheckbox, layout, 1, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
          GridBagConstraints.BOTH, insets, 0, 0);
    xorCheckbox.setState(props.getXORMode());

    Font f2 = new Font("SansSerif", Font.BOLD, 12);
    fontNameLabel.setFont(f2);
    fontNameLabel.setText(Strings.FONT);
    addToGrid(panel, fontNameLabel, layout, 0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.BOTH, insets, 0, 0);
        
    for(int i=0; i<fontFamilies.length; i++) {
      fontFamilyChoice.addItem(fontFamilies[i]);
    }
    fontFamilyChoice.select(props.font.getName());
    addToGrid(panel, fontFamilyChoice, layout, 1, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.BOTH, insets, 0, 0);
    
    for(int i=0; i<fontStyles.length; i++) {
      fontStyleChoice.addItem(fontStyles[i]);
    }
    // Selects by index, using the style value as the position in fontStyles.
    fontStyleChoice.select(props.font.getStyle());
    addToGrid(panel, fontStyleChoice, layout, 2, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.BOTH, insets, 0, 0);

    sizeField.setText(String.valueOf(props.font.getSize()));
    addToGrid(panel, sizeField, layout, 3, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
          GridBagConstraints.BOTH, insets, 0, 0);

    stampLabel.setFont(f2);
    stampLabel.setText(Strings.STAMP);
    addToGrid(panel, stampLabel, layout, 0, 5, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.BOTH, insets, 0, 0);
    addToGrid(panel, stampChoice, layout, 1, 5, 2, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.BOTH, insets, 0, 0);

    browseButton.setLabel("...");
    browseButton.addActionListener(this);
    addToGrid(panel, browseButton, layout, 3, 5, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.BOTH, new Insets(1, 1, 1, 2), 0, 0);

    okButton.setLabel(Strings.OK);
    okButton.addActionListener(this);
    cancelButton.setLabel(Strings.CANCEL);
    cancelButton.addActionListener(this);
    addToGrid(panel, okButton, layout, 0, 6, 2, 1, 0, 0, GridBagConstraints.WEST,
          GridBagConstraints.BOTH, new Insets(1, 1, 1, 2), 0, 0);
    addToGrid(panel, cancelButton, layout, 2, 6, 2, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.BOTH, new Insets(1, 2, 1, 1), 0, 0);
  }


  /**
   * Closing the window disposes the dialog without building new props, the same as Cancel.
   */
  protected final void processWindowEvent(WindowEvent e) {
    if(e.getID() == WindowEvent.WINDOW_CLOSING) {
      dispose();
    }
    super.processWindowEvent(e);
  }


  /**
   * A temporary Frame serves as owner of the modal StampDialog; show blocks until that dialog
   * closes, after which the frame is released and the returned array replaces stamps.
   */
  private void editStamps() {
    Frame f = new Frame("");
    StampDialog dialog = new StampDialog(stamps, f, Strings.STAMP, true);
    dialog.show();
    f.dispose();
    stamps = dialog.getStamps();
    // update stampChoice
    int index = stampChoice.getSelectedIndex();
    stampChoice.removeAll();
    for(int i = 0; i < stamps.length; i++) {
      stampChoice.add(stamps[i].stampName);
    }
    // the list may have become shorter; the Choice then keeps its first stamp, if any
    if(index >= 0 && index < stamps.length) stampChoice.select(index);
  }


  /**
   * The three named buttons are tested first, so the final Button branch is reached only by the
   * color buttons.
   */
  public final void actionPerformed(ActionEvent e) {
    if(e.getSource() == okButton) {
      Color fill = colorButtons[0].getBackground();
      if(colorButtons[0].getLabel() == colorNames[0]) fill = null;
      Color outline = colorButtons[1].getBackground();
      if(colorButtons[1].getLabel() == colorNames[0]) outline = null;
      Color textColor = colorButtons[2].getBackground();
      if(colorButtons[2].getLabel() == colorNames[0]) textColor = null;
      
      // Falls back to size 12 when the field does not hold an integer.
      int size = 12;
      try {
        size = Integer.parseInt(sizeField.getText());
      } catch (NumberFormatException ex) {
      }
      // The style index doubles as the Font style constant, for example index 3 gives BOLD|ITALIC.
      Font font = new Font(fontFamilyChoice.getSelectedItem(),
                           fontStyleChoice.getSelectedIndex(), size);

      props = new ShapeProps(fill, outline, textColor,
                             xorCheckbox.getState(), font, 0.0);
      // Disposing ends the modal show, letting the caller read the new props.
      dispose();
    }
    else if(e.getSource() == cancelButton) {
      dispose();
    }
    else if(e.getSource() == browseButton) {
      editStamps();
    }
    else if(e.getSource() instanceof Button) {
      Frame f = new Frame("");
      ColorPickerDialog dialog = new ColorPickerDialog(colorValues, f, Strings.COLOR, true);
      dialog.show();
      f.dispose();
  
      // A null choice sets the "none" label, which OK treats as no color; any other choice clears
      // the label so the background color counts.
      Color c = dialog.getChosenColor();
      if(c == null) ((Button)e.getSource()).setLabel(colorNames[0]);
      else ((Button)e.getSource()).setLabel("");
      ((Button)e.getSource()).setBackground(c);
    }
  }
  

  public final ShapeProps getProps() {
    return props;
  }


  /**
   * Returns -1 when the Choice is empty, for example after every stamp was deleted.
   */
  public final int getStampIndex() {
    return stampChoice.getSelectedIndex();
  }


  public final Stamp[] getStamps() {
    return stamps;
  }


}
