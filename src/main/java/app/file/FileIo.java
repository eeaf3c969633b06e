package app.file;

import ach.Gauge;
import ach.Strings;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import netscape.security.PrivilegeManager;

/**
 * Hilfsfunktionen zum Lesen, Kopieren und Auswaehlen von Dateien und Ressourcen.
 */
public final class FileIo {

  /****************************************************************************
   * Liest bis zu len Bytes aus input ein und legt sie ab dem
   * Offset off in buffer ab.<br> Der Return-Wert hat die Anzahl der gelesenen Bytes.
   * @param input InputStream, aus dem zu lesen ist
   * @param buffer Bytes-Block, in den einzulesen ist
   * @param off Offset, ab dem in buffer abgelegt wird
   * @param len maximal zu lesende Bytes
   */
  public static int readFully(InputStream input,
                                     byte[] buffer,
                                     int off,
                                     int len) throws IOException {
    // Loops because a single read may return fewer bytes than asked. It returns less than len only
    // at end of stream, and returns 0 right away when len is 0.
    int n = 0;

    do {
      int count = input.read(buffer, off+n, len-n);
      // -1 marks end of stream. Bytes already read are kept and counted.
      if(count<0)
        break;
      n += count;
    } while(n<len);
    return n;
  }

  /****************************************************************************
   * Liest bis zu len Bytes aus input ein und legt sie ab dem
   * Offset off in buffer ab.<br> Der Return-Wert hat die Anzahl der gelesenen Bytes.
   * @param input RandomAccessFile, aus dem zu lesen ist
   * @param buffer Bytes-Block, in den einzulesen ist
   * @param off Offset, ab dem in buffer abgelegt wird
   * @param len maximal zu lesende Bytes
   */
  public static int readFully(RandomAccessFile input,
                                     byte[] buffer,
                                     int off,
                                     int len) throws IOException {
    int n = 0;
    do {
      int count = input.read(buffer, off+n, len-n);
      // Unlike the InputStream variant, a read of 0 also ends the loop, so this cannot spin when
      // no bytes are left.
      if(count<=0)
        break;
      n += count;
    } while(n<len);
    return n;
  }

  /****************************************************************************
   * Liest bis zu buffer.length Bytes aus input in buffer ein.<br>
   * Der Return-Wert hat die Anzahl der gelesenen Bytes.
   * @param input InputStream, aus dem zu lesen ist
   * @param buffer Bytes-Block, in den einzulesen ist
   */
  public static int readFully(InputStream input, byte[] buffer) throws IOException {
    // Fills the whole buffer from index 0.
    return readFully(input, buffer, 0, buffer.length);
  }

  /****************************************************************************
   * Liest bis zu buffer.length Bytes aus input in buffer ein.<br>
   * Der Return-Wert hat die Anzahl der gelesenen Bytes.
   * @param input RandomAccessFile, aus dem zu lesen ist
   * @param buffer Bytes-Block, in den einzulesen ist
   */
  public static int readFully(RandomAccessFile input, byte[] buffer) throws IOException {
    return readFully(input, buffer, 0, buffer.length);
  }

  /****************************************************************************
   * Kopiert die von input angegebene Ressource nach output.
   * Dabei wird eine Fortschrittsanzeige aktiv, wenn der boolesche Wert
   * showprogress true ist, andernfalls bleibt die Fortschrittsanzeige inaktiv.
   * Wird die Kopieraktion abgebrochen (z.B. durch Fehler),
   * wird eine Exception geworfen.
   * Bei erfolgreicher Aktion wird die Anzahl der bearbeiteten Bytes zurueckgegeben.
   * @param input Quelle der Daten
   * @param output Ziel der Daten
   * @param showprogress bool. Wert fuer die Anzeige der Fortschrittsanzeige
   * @param contentLength erwartete Groesse der Datei
   */
  private static int copyStream(InputStream input,
                                  OutputStream output,
                                  boolean showprogress,
                                  int contentLength)
                        throws IOException
  {
    // Gauge range used when the length is unknown (contentLength <= 0), for example a URL without
    // a Content-Length header.
    int DEFAULT_GAUGE_LENGTH = 50000;
    int valueEnd = (contentLength<=0) ? DEFAULT_GAUGE_LENGTH : contentLength;
    // Block size per read. Because readFully fills the whole buffer, every block except the last
    // is full.
    int TRANSFER_BYTESIZE = 1024;
    
    int n = 0;
    int gaugeValue = 0;
    int totalBytes = 0;
    Gauge readGauge = null;
    byte[] buf;  //- Buffer fuer aktuelle Bytes

    buf = new byte[TRANSFER_BYTESIZE];
    if(showprogress) {
      readGauge = new Gauge("Filetransfer", Strings.transferText, 0, valueEnd, true);
      // The gauge runs in its own thread. The short sleep gives it time to appear before copying
      // starts.
      new Thread(readGauge).start();
      try {Thread.yield(); Thread.sleep(50);} catch (InterruptedException ex1) {}
    }
    try {
      //+ Daten blockweise kopieren, auch wenn contentLength = -1 ist
      do {
        n = readFully(input, buf);
        if (n>0) {
          output.write(buf, 0, n);
          totalBytes += n;
          gaugeValue = totalBytes;
          //- Anzeige beginnt wieder bei 0, wenn das Ende erreicht ist
          if(totalBytes>=valueEnd) gaugeValue = 0;
        }
        //* update progress gauge, if necessary
        if(showprogress) {
          readGauge.setValue(gaugeValue);
          // The cancel flag is set by the gauge. It is checked once per block, so up to 1024 more
          // bytes may be written first.
          if(readGauge.cancelled)
            throw new IOException("Transfer " + Strings.cancelledText);
        }
      } while(n>0);
    } finally {
      // Both streams are closed here in every case, so callers must not reuse them. The gauge is
      // disposed even when the copy is cancelled.
      if(showprogress) {
        readGauge.dispose();
      }
      input.close();
      output.close();
    }
    return totalBytes;
  }

  /****************************************************************************
   * Liest die von input angegebene Ressource in ein Byte-Feld.
   * Dabei wird eine Fortschrittsanzeige aktiv, wenn der boolesche
   * Wert showprogress true ist, andernfalls bleibt die Fortschrittsanzeige inaktiv.
   * Wird die Kopieraktion abgebrochen (z.B. Abbruch durch Anwender oder Fehler),
   * wird eine Exception geworfen.
   * Bei erfolgreicher Aktion wird das Byte-Feld zurueckgegeben.
   * @param input Quelle der Daten
   * @param showprogress bool. Wert fuer die Anzeige der Fortschrittsanzeige
   * @param contentLength erwartete Groesse der Datei
   */
  public static byte[] readStream(InputStream input,
                                  boolean showprogress,
                                  int contentLength)
                        throws IOException
  {
    //Bytearray-output-stream deklarieren
    ByteArrayOutputStream byteargs = new ByteArrayOutputStream();
    // The byte count is not needed here; the buffer length gives it.
    copyStream(input, byteargs, showprogress, contentLength);
    //+   Bytestream-Daten ins byte-Feld uebertragen
    return byteargs.toByteArray();
  }

  /****************************************************************************
   * Liest die Url in das lokale Byte-Array.
   * Dabei wird die Fortschrittsanzeige nur aktualisiert, wenn der boolesche
   * Wert showprogress true ist, andernfalls bleibt die Fortschrittsanzeige inaktiv.
   * Wird die Kopieraktion abgebrochen (z.B. Abbruch durch Anwender oder Fehler),
   * wird eine Exception geworfen.
   * Bei erfolgreicher Aktion wird das Byte-Array zurueckgegeben.
   * @param url_addr Internetadresse, von der die Datei kopiert wird
   * @param showprogress bool. Wert fuer die Anzeige der Fortschrittsanzeige
   */
  public static byte[] readUrl(URL url_addr,
                               boolean showprogress)
                        throws IOException
  {
    // getContentLength returns -1 when unknown, which copyStream turns into the default gauge
    // range.
    URLConnection conn = url_addr.openConnection();
    BufferedInputStream reader =
        new BufferedInputStream(conn.getInputStream());
    return readStream(reader, showprogress, conn.getContentLength());
  }

  /****************************************************************************
   * Kopiert die mit url_addr angegebene Datei in die lokale Datei
   * filename. Dabei wird die Fortschrittsanzeige nur aktualisiert, wenn der boolesche
   * Wert showprogress true ist, andernfalls bleibt die Fortschrittsanzeige inaktiv.
   * Wird die Kopieraktion abgebrochen (z.B. Abbruch durch Anwender oder Fehler),
   * wird eine Exception geworfen.
   * Bei erfolgreicher Aktion wird die Anzahl der bearbeiteten Bytes zurueckgegeben.
   * @param url_addr Internetadresse, von der die Datei kopiert wird
   * @param filename Dateiname, nach dem die Datei abgespeichert wird
   * @param showprogress bool. Wert fuer die Anzeige der Fortschrittsanzeige
   */
  public static int downloadToFile(URL url_addr,
                                               String filename,
                                               boolean showprogress)
                                throws IOException {
    URLConnection conn = url_addr.openConnection();
    BufferedInputStream reader =
        new BufferedInputStream(conn.getInputStream());
    try {
      // Each privilege request runs only if its VM-specific class loads. Throwable is swallowed so
      // the code also runs on VMs without these classes.
      if (Class.forName("netscape.security.PrivilegeManager") != null) {
        PrivilegeManager.enablePrivilege("UniversalFileWrite");
      } //+ end if
    } catch (Throwable th1) {}
    try {
      if (Class.forName("com.ms.security.PolicyEngine") != null) {
        PolicyEngine.assertPermission(PermissionID.FILEIO);
      } //+ end if
    } catch (Throwable th1) {}
    // The file is created or truncated before any byte arrives. After a cancel or error it stays
    // partly written.
    FileOutputStream output;
    try {
      output = new FileOutputStream(filename);
    } catch (IOException e) {
      reader.close();
      throw e;
    }
    return copyStream(reader, output, showprogress, conn.getContentLength());
  }

  /**
   * Oeffnet eine Ressourcendatei.<br>
   * Wenn die Ressource nicht ueber class.getResourceAsStream gefunden
   * wird (z.B. in AppletViewer), wird versucht, die Datei im Unterordner
   * des Packages der Klasse relativ zur codebase bzw. zu progPath zu oeffnen.
   * @param filename Name der Ressourcendatei
   * @param selfclass Klasse, relativ zu deren Package gesucht wird
   * @return Eingabestream zum Lesen von der Resourcendatei, oder null
   */
  public static InputStream openResource(
                              String filename,
                              Class selfclass) {
    // Search order: class loader, then codeBase URL, then a file under progPath. Returns null if
    // all three fail.
    InputStream openedFile = null;

    //+ verwende spezielle Methode getResourceAsStream (if present),
    //+ um nach dem Dateinamen zu suchen
    try {
      // A null selfclass throws here. The throw is caught, and the lookup continues with an empty
      // package.
      openedFile = selfclass.getResourceAsStream(filename);
      if(openedFile != null)
        return openedFile;
    } catch (NoSuchMethodError err) {
    } catch (Throwable t) {
    }

    //+ Ressource nicht gefunden: relativ zu codebase bzw. progPath suchen
    String packageName = "";
    if(selfclass != null) {
      String name = selfclass.getName();
      // Keeps the trailing dot, so "a.b.C" gives "a.b." and a default-package class gives "".
      packageName = name.substring(0, name.lastIndexOf('.')+1);
    }

    //+ (Offene URL)
    if(ParamUtil.codeBase != null) {
      try {
                URL url = null;
                // URLs always use '/', whatever the platform separator is.
                String packageSub = packageName.replace('.','/');
        url = new URL(ParamUtil.codeBase, packageSub + filename);
        try {
          return url.openStream();
        } catch (Exception ex) {}
      } catch (MalformedURLException ex) {}
    }
    else {
      String packageSub = packageName.replace('.',File.separatorChar);
      try {
        // Relies on progPath ending with a separator.
        return new FileInputStream(ParamUtil.progPath + packageSub + filename);
      } catch (Exception ex) {}
    }
    return null;
  }

  /**
   * Laedt ein Bild als Ressource, analog zu openResource.
   * @param filename String
   * @param selfclass Class
   * @return Image
   */
  public static Image loadImage(String filename, Class selfclass) {

    // Any AWT component gives access to the default Toolkit.
    Label dummy = new Label(); //- Komponente zum Erzeugen von Images

    //+ verwende spezielle Methode getResource (if present),
    //+ um nach dem Dateinamen zu suchen
    try {
      URL imgURLCand;
      // getResource finds images inside jars and on the class path first.
      if((imgURLCand = selfclass.getResource(filename))!= null)
        return dummy.getToolkit().getImage(imgURLCand);

      InputStream openedFile = openResource(filename, selfclass);
      if(openedFile!= null) {
        byte[] imgBytes = null;
        try {
          // readStream closes openedFile.
          imgBytes = readStream(openedFile, false, -1);
          if (imgBytes != null)
            return dummy.getToolkit().createImage(imgBytes);
        } catch (IOException ex1) {
        }
      }  //+ end if
    } catch (NoSuchMethodError err) {
    } //+ end try


    //+ Ressource nicht gefunden: relativ zu codebase bzw. progPath laden
    String name = selfclass.getName();
    // A null selfclass fails here, outside any catch.
    String packageName = name.substring(0, name.lastIndexOf('.')+1);

    //+ (Offene URL)
    if(ParamUtil.codeBase != null) {
      try {
                URL url = null;
                String packageSub = packageName.replace('.','/');
        url = new URL(ParamUtil.codeBase, packageSub + filename);
        // Only a malformed URL is caught here. Whether the image exists is not checked before
        // returning.
        return dummy.getToolkit().getImage(url);
      } catch (MalformedURLException ex) {return null;}
    }
    //+ (eigener Verzeichnislistenzugriff)
    else {
      String packageSub = packageName.replace('.',File.separatorChar);
      try {
        return dummy.getToolkit().getImage(ParamUtil.progPath + packageSub + filename);
      } catch (Exception ex) {}
    }

    return null;
  } //- loadimage

  /****************************************************************************
   * Zeigt Dateiauswahldialog an und liefert bei Erfolg die im Dialog
   * ausgewaehlte Datei. Fehler werden als IOException weitergegeben.<br>
   * Der Dateiauswahlfilter muss ein FilenameFilter-Objekt sein.
   * @param theFrame Rahmen des Hauptdialogs
   * @param filter FilenameFilter-Objekt
   * @param fileName Name der Datei, als Vorschlag fuer den Anwender
   * @param dirName Dateiname mit Verweis auf ein Verzeichnis (ehr Directory)
   * @param file_dialogtyp Typ des Dateiauswahldialogs (Lesen/Schreiben)
   */
  public static String chooseFile(final Frame theFrame,
                                         final FilenameFilter filter,
                                         final String fileName,
                                         final String dirName,
                                         final int file_dialogtyp)
                           throws IOException
  {
    // Stays null when the user cancels the dialog.
    String theFilename = null;

    try { //* alle Fehler werden als IOException weitergegeben
      String title = Strings.saveDialogTitle;
      if(file_dialogtyp == FileDialog.LOAD)
        title = Strings.loadDialogTitle;  //- Titel, wenn es sich um Ladedialog handelt

      try {
        if(Class.forName("netscape.security.PrivilegeManager") != null) {
          //+ fordere necessary privileges an
          PrivilegeManager.enablePrivilege("UniversalFileAccess");
        } //+ end if
      } catch (Throwable th1) {}

      //+ Repeat privilege acquirement for Microsoft systems:
      try {
        if(Class.forName("com.ms.security.PolicyEngine") != null) {
          //+ assert FILEIO
          PolicyEngine.assertPermission(PermissionID.FILEIO);
        }
      } catch (Throwable th1) {}

      FileDialog filedialog = new FileDialog(theFrame, title, file_dialogtyp);
      // Taken before show so it can be restored afterwards.
      String origDir = new File("").getAbsolutePath();

      if(filter != null) {
        filedialog.setFilenameFilter(filter);
      } //- end if

      String theDirName = "";
      if (dirName != null) theDirName = dirName;

      //+ Unter Windows den / durch \ als Trennzeichen ersetzen.
      if(File.separatorChar=='\\') {
        // Only on platforms whose separator is a backslash, so paths written with '/' still
        // resolve.
        theDirName = theDirName.replace('/', '\\');
      }
      //+ hole verzeichnisname des Parent-File, welches zum dirName gefunden wird,
      //+ falls es existiert.
      String dirFqname = new File(theDirName).getParent();
      if (dirFqname != null) {
        filedialog.setDirectory(dirFqname);
      } //- end if
      filedialog.setFile(fileName);  //- suggestion fuer Ladedateiname
      // Modal: this call blocks until the user closes the dialog.
      filedialog.show();

      //+ Ermittle selektiertes Dokument
      String directory = filedialog.getDirectory();
      // Without a directory the bare file name is returned. getDirectory normally ends with a
      // separator, so plain concatenation forms the path.
      if (directory == null) {theFilename = filedialog.getFile();}
      else if (filedialog.getFile() != null) {theFilename =
                    directory + filedialog.getFile();}
      //- restore previous directory setting
      filedialog.setDirectory(origDir);
      filedialog.dispose();
      return theFilename;
    } catch (Throwable th) {
      // Any throwable, including errors from the privilege classes or AWT, is reported as an
      // IOException carrying its text.
      throw new IOException(th.toString());
    }
  } //- end chooseFile


} //= class FileIo
