/*
 * Keeps application properties as a serialized Hashtable in a per-program directory under the
 * user's home, and reads and writes registration data (a number plus encoded user and organization
 * strings) in a binary file found relative to the host class, the code base or the program path.
 * The constructor derives both file names from the host object's class name and records the host
 * in shared static state. loadReg fills the static props table that saveReg, checkReg and the info
 * dialog then use, so it must run before saveReg can write anything. Browser privilege calls are
 * attempted first and any failure there is ignored.
 */
package app.file;

import ach.CodeChecker;
import ach.OkBox;
import ach.Strings;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import netscape.security.PrivilegeManager;

/**
 * Verwaltet gespeicherte Eigenschaften und Registrierungsdaten.
 * Der Klassenname wird zur Laufzeit ueber "app.file.pr" gesucht.
 */
public class pr
{

  /**
   * Shared by all instances: created by loadReg, read by saveReg and checkReg, and handed to the
   * info dialog; loadProperties does not touch it.
   */
  static public Hashtable props = null;
  /**
   * Last non-null object given to the constructor; saveReg asks it for a code base when it is an
   * Applet, and loadReg locates the registration file relative to its class.
   */
  static private Object host = null;

  /**
   * Both names are set only when the constructor gets a non-null object.
   */
  private String propsFileName;
  private String regFileName;
  public static String s_RegNum = "R" + "E" + "I" + "H" + "Z" + "A";
  public static String s_UserName = "U" + "S" + "E" + "R" + "N" + "A" + "M" + "E";
  public static String s_UserOrg = "U" + "S" + "E" + "R" + "O" + "R" + "G";
  private static String regResourceName = "p" + "r" + "." + "g" + "if";
  private static String helperClassName = "jtpkg.pr";
  /**
   * Run by cleanUp when set.
   */
  public Runnable continuation = null;
  /**
   * True while CodeChecker.minimumValue carries the extra 10000000, so loadReg subtracts it again
   * exactly once.
   */
  private static boolean loadingReg = false;

  public static int getRefCount() {
    return refCount;
  }

  /**
   * Plain string comparison: "1.0.2" is below "1.1", while "1.8.0" and "11" are not, because '1'
   * sorts after '.'.
   */
  private static boolean isVersionAtLeast11(){
    boolean atLeast11 = true;
    String jvmVersion = System.getProperty("java.version");
    if (jvmVersion.compareTo("1.1") < 0) {
      atLeast11 = false;
    }
    return atLeast11;
  }

  public pr(Object theApplet)
  {
    // Every construction counts, so once any pr exists, reg only returns the stored status.
    refCount++;
    if(theApplet != null) {
      String classname = (theApplet.getClass()).getName();
      String matstr = "T" + "I" + "F" + "F" + "Y";
      int matpos = -1;
      // If the upper-cased class name contains the five-letter marker, the name is cut to the
      // package prefix plus the five characters at the last match, e.g. "p.q.Abc" + marker + "Z"
      // becomes "p.q." + marker.
      if((matpos = classname.toUpperCase().lastIndexOf(matstr)) >= 0) {
        int splitpos = 0;
        if((splitpos = classname.substring(0, matpos).lastIndexOf(".")) >= 0) {
          classname = classname.substring(0, splitpos + 1)
              + classname.substring(matpos, matpos + 5);
        }
        else
          classname = classname.substring(matpos, matpos + 5);
      }
      // The two file names share the stem and differ only in extension.
      propsFileName = classname + ".prp";
      regFileName = classname + ".t";

      pr.host = theApplet;
    }
  }

  public String getPropFilePath(String fname) {
    try {
      if(Class.forName("netscape.security.PrivilegeManager") != null) {
        //+ fordere necessary privileges an
        PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      } //+ end if
    } catch (Throwable th1) {}
    try {
      if(Class.forName("com.ms.security.PolicyEngine") != null) {
        //+ fordere necessary privileges an
        PolicyEngine.assertPermission(PermissionID.FILEIO);
        PolicyEngine.assertPermission(PermissionID.PROPERTY);
      } //+ end if
    } catch (Throwable th1) {}
    String pathstr = "";
    String usrhome = System.getProperty("user.home");
    String usrdir = System.getProperty("user.dir");
    String jvmpath = System.getProperty("java.home");
    //+ wenn user.home und java.home gleich lauten und user.dir auf "Desktop"
    //+ endet, wird user.home auf das Verzeichnis oberhalb von Desktop gesetzt:
    if(usrhome.equalsIgnoreCase(jvmpath) && usrdir.endsWith("Desktop")) {
      // Drops "Desktop" and the separator before it (8 characters), e.g. "C:\Users\x\Desktop"
      // becomes "C:\Users\x".
      usrhome = usrdir.substring(0, usrdir.length() - 8);
    }

    //+ erzeuge den zu findenden Pfad
    String dirname = usrhome + File.separatorChar + "."
        + fname.substring(0, fname.lastIndexOf('.'));
    // Directory is the home path plus "." and fname without its last extension, e.g. "/home/u" and
    // "p.q.prp" give "/home/u/.p.q".
    File pathref = new File(dirname);
    //+ wenn das Verzeichnis nicht existiert, will man es erzeugen
    try {
      // If the directory cannot be created, the program path is used instead.
      if (!pathref.exists()) pathref.mkdir();
      //+ wenn das file existiert, verwende es als Pfad:
      if (pathref.exists()) pathstr = pathref.toString();
      else pathstr = ParamUtil.progPath; //- keine Schreibrechte, nimm das Programmdir
    }
    catch (Exception ex) {pathstr = ParamUtil.progPath;}

    // Appends a separator only when the path does not already end in one of either kind.
    if(!pathstr.endsWith("\\") && !pathstr.endsWith("/")) pathstr +=
        File.separatorChar;
    return pathstr + fname;
  }

  public void saveProperties(Hashtable theProps)
  {
    if(isVersionAtLeast11()){
      // A null or empty table leaves any existing file unchanged.
      if (theProps == null || theProps.isEmpty()) return;
      //+ exclude critical information from reg
      Integer val = (Integer) theProps.get(s_RegNum);
      if (val != null) theProps.remove(s_RegNum);
      String userName = (String) theProps.get(s_UserName);
      if (userName != null) theProps.remove(s_UserName);
      String userOrg = (String) theProps.get(s_UserOrg);
      if (userOrg != null) theProps.remove(s_UserOrg);

      //+ Save Properties
      try {
          if(Class.forName("netscape.security.PrivilegeManager") != null) {
            //+ fordere necessary privileges an
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
          } //+ end if
      } catch (Throwable th1) {}

      try {
          if(Class.forName("com.ms.security.PolicyEngine") != null) {
            //+ fordere necessary privileges an
            PolicyEngine.assertPermission(PermissionID.FILEIO);
          } //+ end if
      } catch (Throwable th1) {}
      try
      {
        // Errors while writing are swallowed, so callers cannot tell whether the file was saved.
        String name = getPropFilePath(propsFileName);
        FileOutputStream fos = new FileOutputStream(name);
        try {
          ObjectOutputStream out = new ObjectOutputStream(fos);
          out.writeObject(theProps);
          out.flush();
        } finally {
          fos.close();
        }
      }
      catch (Throwable thr) {}
      //+ Restore removed Properties:
      if (val != null) theProps.put(s_RegNum, val);
      if (userName != null) theProps.put(s_UserName, userName);
      if (userOrg != null) theProps.put(s_UserOrg, userOrg);
    }
  }

  public Hashtable loadProperties()
  {
    // Returned as is when the JVM check fails or the file is missing or unreadable.
    Hashtable outputHash = new Hashtable();

    if(isVersionAtLeast11()){
      //+ Load Properties
      try {
          if(Class.forName("netscape.security.PrivilegeManager") != null) {
            //+ fordere necessary privileges an
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
          } //+ end if
      } catch (Throwable th1) {}
      try {
          if(Class.forName("com.ms.security.PolicyEngine") != null) {
            //+ fordere necessary privileges an
            PolicyEngine.assertPermission(PermissionID.FILEIO);
          } //+ end if
      } catch (Throwable th1) {}
      try {
        InputStream openedFile = null;
        String name = getPropFilePath(propsFileName);
        openedFile = new FileInputStream(name);
        try {
          ObjectInputStream in = new ObjectInputStream(openedFile);
          outputHash = (Hashtable) in.readObject();
        } finally {
          openedFile.close();
        }
      }
      catch (Throwable thr) {}
    }

    return outputHash;
  }

  public void saveReg() throws IOException
  {
    //+ get number from Property: if not, return
    Integer val = (Integer) props.get(s_RegNum);
    // Nothing is written unless props holds a number that CodeChecker accepts.
    if((val == null || !CodeChecker.isValid(val.intValue()))) return;

    //+ Save Properties
    OutputStream os = null;

    //+ try codeBase initalized variables (from main()):
    URL cbase = null;
    // Target order: the code base in ParamUtil, then the host applet's code base, then a file in
    // the program path.
    cbase = ParamUtil.codeBase;
    if (cbase == null) { //- try again from applet host
      if(host != null && host instanceof Applet) {
        try{cbase = ((Applet) host).getCodeBase();}
        catch(Exception ex){
          cbase = null;
        }
      } //* if (instanceof applet && get(codeBase) > Error)
    }

    if (cbase != null) {
      URL url = new URL(cbase, regFileName);
      URLConnection urlc = url.openConnection();
      os = urlc.getOutputStream();
    }
    else {
      os = new FileOutputStream(ParamUtil.progPath + regFileName);
    }

    if(os != null) {
      DataOutputStream dos = new DataOutputStream(os);
      // Layout: int number, then encoded user name and encoded organization as UTF strings, the
      // order loadReg reads them back; a missing string is written as an encoded empty string.
      if (val != null) dos.writeInt(val.intValue());
      else dos.writeInt(0);

      //+ encode username and orgname:
      String theString = (String) props.get(s_UserName);
      if (theString == null) theString = "";
      dos.writeUTF(CodeChecker.encode(theString));

      theString = (String) props.get(s_UserOrg);
      if (theString == null) theString = "";
      dos.writeUTF(CodeChecker.encode(theString));

      dos.flush();
      os.close();
    }
  }

  public void loadReg()
  {

    //+ create hash if necessary:
    if(props == null) props = new Hashtable();

    Class c = null;
    InputStream inputfile = null;
    // A class name of "ach.file.pr" selects the internal resource; any other name reads
    // regFileName relative to the host class, or with no class when there is no host.
    try {c = this.getClass();}
    catch(NoClassDefFoundError ex) {c = null;}
    catch(Throwable thr) {c = null;}

    //+ now look into own directory, if required resources are found:
    String className = "";
    try {
      String name = c.getName();
      className = name + ".";
      if(c != null && (className.equals("ach.file.pr."))) {
        //+ assess / adject CodeChecker minimum:
        if(!loadingReg) {
          CodeChecker.minimumValue += 10000000;
          loadingReg = true;
        }
        //+ lade internal stream / file
        inputfile = FileIo.openResource(regResourceName, c);
      } //- end if
      else {
        if(host != null)
          inputfile = FileIo.openResource(regFileName, host.getClass());
        else
          inputfile = FileIo.openResource(regFileName, null);
      }

    } catch (Throwable thr) {}

    try {
      if(inputfile != null) {
        //+ Versuche erst, binarische Daten zu lesen:
        int regNum = 0;
        String userName, orgName;
        DataInputStream dis = new DataInputStream(inputfile);
        // The two strings are read only after the number passes CodeChecker; otherwise regStatus
        // becomes 0 and props is left unchanged.
        regNum = dis.readInt();
        if(CodeChecker.isValid(regNum)) {
          userName = CodeChecker.decode(dis.readUTF());
          orgName = CodeChecker.decode(dis.readUTF());
          props.put(s_RegNum, new Integer(regNum));
          props.put(s_UserName, userName);
          props.put(s_UserOrg, orgName);
          regStatus = 1;
        } else
          regStatus = 0;
        inputfile.close();
      }

    } catch (Throwable thr) {}
    //+ falls automatisch kein Eintrag vorliegt, zeige Dialog und erfrage:
    if(regStatus <=0) {
      //- if registration information is not present, find it:
      showRegInfo(null);
      // The dialog can put a number into props; saving follows only when it then checks out.
      if (checkReg()) {
        try{saveReg();}
        catch(Throwable th){}
      }
    } //- end if registration file found
    //+ falls propertiesregister uebertragen wurde, zuruecksetzen:
    if(loadingReg) {
      CodeChecker.minimumValue -= 10000000;
      loadingReg = false;
    }
  } //* end method loadReg()

  private static int refCount = 0;
  /**
   * -1 until the first check, then 1 for a valid number and 0 otherwise.
   */
  private static int regStatus = -1;

  //+ checkreg does only check if regnum is valid:
  public static boolean checkReg() {
    // Sets regStatus as a side effect, so it reflects the last check.
    if (props == null) return false;
    Integer ival = (Integer) props.get(s_RegNum);
    if (ival != null && CodeChecker.isValid(ival.intValue())) {
      regStatus = 1;
      return true;
    } //- end if regNum is valid
    regStatus = 0;
    return false;
  }

  /**
   * Loads and checks only while no pr has been constructed yet; later calls return regStatus
   * unchanged.
   */
  public static int reg(Object host) {
    if(refCount > 0) {
      //+ registration already performed, return status:
      return regStatus;
    }
    //+ create new pr object:
    CodeChecker.minimumValue += 10000000;
    loadingReg = true;
    pr gpP = new pr(host);
    gpP.loadReg();
    // A valid number returns 1 without showing the dialog; otherwise the raise is taken back and
    // the dialog is shown before returning 0.
    if(checkReg()) {
      regStatus = 1;
      return 1;
    } else {
      regStatus = 0;
      CodeChecker.minimumValue -= 10000000;
      loadingReg = false;
    }
    showRegInfo(null);
    return regStatus;
  }

  /**
   * Owner frame for the info dialog, created when the class is initialized.
   */
  private static Frame frame = new Frame("");

  public static void showRegInfo(Runnable cont) {
    OkBox page = null;
    String title = Strings.regInfoTitle;
    // Once registered, the title becomes "Info" and the unregistered notice is cleared for all
    // later texts.
    if(checkReg()) {
      title = "Info";
      Strings.unregisteredNotice = "";
    }
    Class c = null;
    // The class is looked up once and cached in helperClass; loadClass turns a missing class into
    // NoClassDefFoundError, which switches to helperClassName.
    try {c = helperClass != null ? helperClass : (helperClass = loadClass("app.file.pr"));}
    catch(NoClassDefFoundError ex) {
      //+ try to load class from local jar:
      try{c = Class.forName(helperClassName);}
      catch(ClassNotFoundException cnfex) {c = null;}
      catch(Throwable th) {c = null;}
    }

    // The image is searched relative to the package of the class found above.
    Image img = FileIo.loadImage("vibrio.gif", c);

    page = new OkBox(frame, title, Strings.regInfoCaption,
                    Strings.regInfoStart+Strings.unregisteredNotice+Strings.regInfoEnd,
                    img, props, cont);
    try{
      // If the dialog cannot be shown, the page is cleaned up and the same text goes to standard
      // error.
      page.show();
    } catch(Throwable t) {
      page.cleanUp();
      System.err.println(Strings.regInfoStart+Strings.unregisteredNotice+Strings.regInfoEnd);
    }
  }

  public void cleanUp() {
    if(continuation != null) continuation.run();
  }

  private static Class helperClass;
  /**
   * Wraps ClassNotFoundException as NoClassDefFoundError so callers handle both cases in one
   * catch.
   */
  private static Class loadClass(String name){
    try{ return Class.forName(name);
    } catch(ClassNotFoundException ex){
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
