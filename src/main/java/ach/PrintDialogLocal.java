/*
 * German display texts for a print dialog: buttons, page format and orientation, print job type,
 * margins, page range, scaling and placement. The fields are public, static and not final, so any
 * code can read them as labels or reassign them.
 */
package ach;

public class PrintDialogLocal {
	public static String s_OK = "OK";
	public static String s_cancel = "Abbrechen";
	public static String s_pageSettings = "Seiteneinstellungen";
	public static String s_pageFormat = "Seitenformat";
	public static String s_orientation = "Orientierung";
	public static String s_portrait = "Hochformat";
	public static String s_landscape = "Querformat";
	public static String s_PrintJobType = "Druck-Job Typ";
	/**
	 * Option text for a JDK 1.1 compatible print job, worded as saving memory.
	 */
	public static String s_JDK11compatible = "JDK 1.1 kompatibel (spart Speicher)";
	/**
	 * Non-ASCII letters are written as Unicode escapes, keeping the source ASCII.
	 */
	public static String s_margins = "R\u00e4nder";
	public static String s_leftright = "links / rechts";
	public static String s_topbottom = "oben / unten";
	public static String s_range = "Bereich";
	public static String s_pageRange = "Seitenbereich";
	public static String s_currentPage = "aktuelle Seite";
	public static String s_allPages = "alle Seiten";
	public static String s_selection = "Auswahl";
	public static String s_example = "z.B.";
	public static String s_size = "Gr\u00f6\u00dfe";
	public static String s_fitToPage = "An Seite anpassen";
	public static String s_keepProp = "Proportionen erhalten";
	public static String s_userSize = "Benutzervorgabe";
	/**
	 * Original size label shows the scale as 1:1.
	 */
	public static String s_origSize = "Originalgr\u00f6\u00dfe (1:1)";
	public static String s_location = "Plazierung";
	public static String s_centerPage = "Auf Seite zentrieren";
	public static String s_locateAt = "Plazieren bei";
	public static String s_showPreview = "Vorschau anzeigen";
}
