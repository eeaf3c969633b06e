package app.file;

import java.applet.Applet;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers for splitting parameter strings, locating the program directory and delegating
 * file, network and property work to FileIo and pr. The three static fields are shared by all
 * callers and read by FileIo and pr.
 */
public class ParamUtil {

  /**
   * Always ends with a separator once retrieveProgramPath has run. FileIo and pr append package
   * paths and file names to it directly.
   */
  static public String progPath = "";
  /**
   * Stays null outside an applet or when the applet throws. FileIo then falls back to progPath.
   */
  static public URL codeBase = null;
	static public URL documentBase = null;

	/****************************************************************************
	 * Spaltet einen String in einen Array von Parametern. Die Teilstrings sind durch
	 * das angegebene Trennzeichen voneinander getrennt. Die Teilstrings werden dem
	 * Array in der gleichen Reihenfolge angefuegt wie Sie im String stehen.<br>
	 * Paramter Strings, die in doppelte Anfuehrungszeichen eingeschlossen sind werden
	 * als zusammengehoerig interpretiert und als ein String in den Array uebertragen.
	 * @param line String der Parameter
	 * @param delim Trennzeichen
	 * @return String Array der Parameter
	 */
	static public String[] retrieveParameters(String line, char delim) {
	  Vector results = new Vector();
	  int lastPos = -1; //+ Position im String des letzten Trennzeichens
	  int pos = lastPos; //+ Position im String des neuen Trennzeichens
		// First pass: split on every delimiter. Consecutive delimiters give empty strings, and an
		// empty line gives one empty element. Example: a "b c" d with ' ' becomes [a, "b, c", d].
		do {
		  lastPos = pos;
			pos = line.indexOf(delim, pos+1);
			if(pos>=0)
				//+ Noch Trennzeichen im String: zuweisen bis zum neuen Trennzeichen
				results.addElement(line.substring(lastPos+1, pos));
			else
				//+ kein neues Trennzeichen: Parameter bis Stringende zuweisen
				results.addElement(line.substring(lastPos+1));
		} while(pos>=0);

		int i;
		// Second pass: an element starting with a quote absorbs the following elements up to the
		// first one ending with a quote, rejoined with the same delimiter; without a closing quote
		// it absorbs the rest of the line. The example above becomes [a, b c, d].
		for(i=0; i<results.size(); i++) {
			if(((String) results.elementAt(i)).startsWith("\"")) {
			  String out = ((String) results.elementAt(i)).substring(1);
				int j = i;
			 	while(j+1<results.size() && !out.endsWith("\"")) {
			  	j++;
			  	// i<j is always true after the increment. A quoted single word that ends with
			  	// its closing quote never enters the loop and is not doubled.
			  	if(i<j) {
			   		out = out + delim + results.elementAt(j);
			  	}
			 	}
			 	// Drops the closing quote, if there is one.
			 	if(out.endsWith("\""))
			 		out = out.substring(0, out.length()-1);
			 	results.setElementAt(out, i);
			 	// Removes the absorbed elements, always at index i+1, because each removal shifts
			 	// the rest down.
			 	for(int k=(i+1); k<=j; k++)
			  	results.removeElementAt(i+1);
			}
		}

		// Copies into a String array to keep the result type independent of Vector.
		String paramv[] = new String[results.size()];
		for(i=0; i<results.size(); i++)
		  paramv[i] = (String) results.elementAt(i);

		return paramv;
	}

	/****************************************************************************
	 * Spaltet einen String in einen Array von Parametern. Die Teilstrings sind durch
	 * Leerzeichen ( ) voneinander getrennt. Die Teilstrings werden dem
	 * Array in der gleichen Reihenfolge angefuegt wie Sie im String stehen.<br>
	 * Paramter Strings, die in doppelte Anfuehrungszeichen eingeschlossen sind werden
	 * als zusammengehoerig interpretiert und als ein String in den Array uebertragen.
	 * @param line String der Parameter
	 * @return String Array der Parameter
	 */
	static public String[] retrieveParameters(String line) {
	  // Space is the default delimiter.
	  return retrieveParameters(line, ' ');
	}

	/**
	 * Looks for the class file of drawingObject in each class path entry. Only ';' is treated as
	 * the entry separator. A non-empty progpath overrides the search result.
	 */
	static public void retrieveProgramPath(Object drawingObject,
	                                              String progpath) {
		/*************************************************************************
		 * Ermittelt den Pfad, in dem dieses Programm steht.
		 * Wird entweder ein String progPath uebergeben, wird dieser als Pfad verwendet,
		 * wenn progPath nicht leer ist. Andernfalls wird ueber das Drawing-Objekt
		 * ermittelt, in welchem Pfad die Datei zu finden ist.
		 */
		String classname = drawingObject.getClass().getName();
    // getName keeps the package dots, so only classes in the default package match a plain
    // directory entry.
    String filename = classname + ".class";
    String classPath = System.getProperty("java.class.path");
    int pos;
    do {
    String directory;
			// The loop consumes classPath entry by entry and runs once more for the last entry
			// without ';'.
			pos = classPath.indexOf(';'); //- separator der einzelnen Pfade
			if(pos < 0) {  //- kein neues Trennzeichen: letzter Eintrag
				directory = classPath;
			} else { //- erstes Element des classpath ins directory kopieren:
				directory = classPath.substring(0, pos);
				classPath = classPath.substring(pos+1);
			}
      File file;
      if(directory.toUpperCase().endsWith(".JAR"))
      {	//+ Eintrag ist ein .jar :: Ordner des .jar und filename verwenden
      	// A bare jar name has no parent. Prefixing "." makes getParent return the current
      	// directory instead of null.
      	if(directory.indexOf(File.separatorChar)<0)
    			directory = "." + File.separatorChar + directory;
        File jarFile = new File(directory);
  	    // For a jar, the class file is looked for beside the jar, not inside it.
  	    file = new File(jarFile.getParent(), filename);
      }
      else
  	    file = new File(directory, filename);
      if (file.isFile()) {
        // The first entry holding the class wins.
        progPath = new File(file.getParent()).getAbsolutePath();
        break;
      }
    } while(pos>=0);

		//* Ein uebergebener Pfad hat Vorrang; sonst wird der ermittelte Pfad
		//* bzw. das aktuelle Verzeichnis in progPath abgespeichert.
		if(progpath!=null && progpath.length()>0)
		  progPath = progpath;
		else if(progPath==null || progPath.length()<1) {
			// Fallback when nothing was passed or found: the current directory, which ends in "."
			// here.
			progPath = (new File(".")).getAbsolutePath();
		}

		//- modifiziere progPath, so dass an Laufwerksbezeichnungen ein "\." anhaengt
		if(progPath.endsWith(".")) progPath = progPath.substring(0, progPath.length()-1);
		if(progPath.endsWith(File.separator)) progPath = progPath.substring(0, progPath.length()-1);
		if(progPath.endsWith(":")) progPath = progPath.substring(0, 1).toUpperCase()
											 + progPath.substring(1) + File.separatorChar + ".";
		//- modifiziere progPath, so dass es mit einem absoluten Trennzeichen abschliesst
		progPath = progPath + File.separatorChar;

	} //. end retrieveProgramPath

  /*****************************************************************************
   * Ermittelt die Eintraege von codeBase (Servername bei Applets) und
   * documentBase. Wenn CodeBase Exceptions wirft, ist codeBase = null und
   * progPath wird ermittelt, falls progPath null ist.
   */
  static public void retrieveCodeBase(Applet theApplet) {
    // getCodeBase and getDocumentBase can throw outside a browser, for example when called on an
    // Applet that has no stub.
    try {
    	codeBase = theApplet.getCodeBase();
    	documentBase = theApplet.getDocumentBase();
    } catch (Exception e) {
    	codeBase = null;
    	// progPath starts as "", so this branch only runs if a caller reset it to null.
    	if(progPath==null) retrieveProgramPath(theApplet, null);
    }
  }

	/****************************************************************************
	 * Liest eine im classpath vorhandene Ressourcendatei in ein RAM-Feld.
	 * Der String filename enthaelt die datei fuer die Resource.
	 */
	static public byte[] getResourceAsByteArray(String filename, Class classObj) throws IOException {
    // FileIo.readStream closes the stream itself. A null stream from openResource fails inside
    // readStream.
    return FileIo.readStream(FileIo.openResource(filename, classObj), false, -1);
	}

	/****************************************************************************
	 * Zeigt Dateiauswahldialog an und liefert bei Erfolg die im Dialog
	 * ausgewaehlte Datei.<br>
	 * Der Dateiauswahlfilter muss ein FilenameFilter-Objekt sein.
	 * @param theFrame Rahmen des Hauptdialogs
	 * @param filter FilenameFilter-Objekt
	 * @param fileName Name der Datei, als Vorschlag fuer den Anwender
	 * @param dirName Dateiname mit Verweis auf ein Verzeichnis (ehr Directory)
	 * @param file_dialogtyp Typ des Dateiauswahldialogs (Lesen/Schreiben)
	 */
	static public String getFilename(final Frame theFrame,
	                                        final FilenameFilter filter,
                                          final String fileName,
                                          final String dirName,
                                          final int file_dialogtyp) throws IOException {
	  // Returns null when the user cancels. Every failure arrives as an IOException.
	  return FileIo.chooseFile(theFrame, filter, fileName, dirName, file_dialogtyp);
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
  static public int netFileToLocalFile(URL url_addr,
                                               String filename,
                                               boolean showprogress)
                                throws IOException {
    // Returns the number of bytes written. The target file is closed even on error or cancel.
    return FileIo.downloadToFile(url_addr, filename, showprogress);
  }

	/****************************************************************************
	 * Liest eine File aus dem Netz in einen lokalen RAM-Speicher
	 * (Byte-Feld).
	 * Bei Erfolg wird das Byte-Feld mit dem Inhalt der Datei zurueckgegeben.
	 * Die Streams werden in jedem Fall wieder geschlossen.
	 * Dabei wird die Fortschrittsanzeige nicht, wenn der boolesche
	 * Wert showCopyGauge false ist, andernfalls wird sie aktualisiert.
	 * Wird die Kopieraktion abgebrochen (z.B. Abbruch durch Anwender oder Fehler),
	 * wird eine Exception geworfen.
	 * @param url_addr Internetadresse, von der die Datei kopiert wird
	 * @param showCopyGauge Anzeige der Fortschrittsanzeige bzw. -dialog
	 */
	static public byte[] netFileToRam(URL url_addr,
	                                         boolean showCopyGauge)
	                                  throws IOException {
    // The whole body is held in memory. A missing content length only affects the progress gauge.
    return FileIo.readUrl(url_addr, showCopyGauge);
	}

  /****************************************************************************
   * Laedt alle gespeicherten Eintrage in ein Hash-Objekt.
   * @param obj Objekt, aus dessen Klassennamen der Dateiname gebildet wird
   */
  static public Hashtable loadProps(Object obj) {
    // loadReg fills the shared pr.props as a side effect. The returned table comes from the
    // properties file only.
    pr props = new pr(obj);
    props.loadReg();
    return props.loadProperties();
  }

  /****************************************************************************
   * Speichert alle im Hash-Objekt enthaltenen Eintragungen. Alle bisher
   * abgespeicherten Daten gehen dabei verloren.
   * @param mElts Hash-Objekt, dass die Eintragungen enthaelt. Die Eintraege
   *        sind durch deren Ressourcenbezeichner in die Hashliste einemgetragen.
   * @param obj Objekt, aus dessen Klassennamen der Dateiname gebildet wird
   */
  static public void saveProps(Hashtable mElts, Object obj) {
    // saveProperties replaces the file completely and leaves nothing of earlier content.
    pr props = new pr(obj);
    props.saveProperties(mElts);
  }

}
