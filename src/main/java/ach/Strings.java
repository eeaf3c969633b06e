package ach;

/**
 * Holds the user-visible strings of the viewer, the registration dialog, the decoders and the
 * printing code as public static, non-final fields, like DemoLocal and PrintDialogLocal, so
 * another language can be assigned at startup.
 */
public class Strings {

	// registration / info dialog (OkBox, pr)
	public static String clearText				= "Löschen";
	public static String infoText				= "Info";
	public static String registerText			= "Registrieren";
	public static String regNumText				= "Registriernummer";
	public static String userNameText			= "Benutzername";
	public static String orgText				= "Organisation";
	public static String titleMarker			= "Registrierung";
	public static String helpText1				= "F1: diese Hilfe";
	public static String helpText2				= "Enter: Dialog schließen";
	public static String invalidRegNumText		= "ist ungültig.";
	public static String emptyUserNameText		= "darf nicht leer sein.";
	public static String jvmLabel				= "Java VM";
	public static String regInfoTitle			= "Registrierung";
	public static String regInfoCaption			= "Diese Kopie ist nicht registriert.";
	public static String regInfoStart			= "Bildbetrachter für TIFF, PNG, BMP, GIF und JPEG.\r\n\r\n";
	/** Cleared by pr once a valid registration number is stored. */
	public static String unregisteredNotice		= "Die Testphase ist abgelaufen: ohne Registrierung werden\r\n"
												+ "keine Bilder mehr angezeigt oder gedruckt.\r\n\r\n";
	public static String regInfoEnd				= "Bitte geben Sie Ihren Namen und Ihre Registriernummer ein\r\n"
												+ "und wählen Sie \"Registrieren\".";

	// YesNoBox
	public static String yesText				= "Ja";
	public static String noText					= "Nein";

	// image production and decoding
	public static String productionProgress		= "Bild wird erzeugt";
	public static String cancelMessage			= "abgebrochen";
	public static String decodingProgress		= "Dekodieren";
	public static String expiryMessage			= "Testphase abgelaufen, bitte registrieren Sie das Programm";
	public static String expiredMessage			= "Testphase abgelaufen, bitte registrieren Sie das Programm";
	public static String regExpired				= "Testphase abgelaufen, bitte registrieren Sie das Programm";
	public static String UNSUPPORTED_RASTER_TEXT	= "Nicht unterstützter Rasterdatentyp";
	public static String UNKNOWN_FORMAT_TEXT	= "Unbekanntes Dateiformat";
	public static String cannotOpen				= "Kann nicht geöffnet werden";
	public static String unsupportedCompression	= "Nicht unterstützte Kompression";
	public static String unsupportedPixelDepth	= "Nicht unterstützte Farbtiefe";
	public static String decoding				= "Dekodieren";
	public static String decodeCancelled		= "Dekodieren abgebrochen";

	// file transfer (FileIo)
	public static String transferText			= "Datei wird übertragen";
	public static String cancelledText			= "abgebrochen";
	public static String saveDialogTitle		= "Speichern";
	public static String loadDialogTitle		= "Öffnen";

	// printing
	public static String unregisteredMessage	= "Drucken ist nur mit einer registrierten Kopie möglich.";
	public static String PRINT_TEXT				= "Drucken";
	public static String UNSUPPORTED_TEXT		= " wird von dieser Java VM nicht unterstützt.";
	public static String UNSUPPORTED_HINT_TEXT	= "Bitte verwenden Sie eine neuere Java VM.";
	public static String OUT_OF_MEMORY_HINT		= "Nicht genug Speicher: bitte mit geringerer Auflösung drucken.";
	public static String PRINT_FAILED_TEXT		= "Drucken fehlgeschlagen";
	public static String PRINT_JOB_ERROR_TITLE	= "Druckauftrag";
	public static String PRINT_JOB_ERROR_TEXT	= "Druckauftrag fehlgeschlagen - ";
	public static String PRINT_DIALOG_TITLE		= "Drucken";
	public static String MISSING_CLASS_TEXT		= "Drucken über java.awt.print";
	public static String NO_PRINT_JOB_TEXT		= "kein Drucker verfügbar.";

	// annotations (GraphicEditor, ShapePropsDialog)
	public static String SETTINGS_TITLE			= "Einstellungen";
	public static String XOR_MODE				= "XOR-Modus";
	public static String TITLE					= "Titel";
	public static String TITLE_NOTE				= "für Notizen";
	public static String WIDTH					= "Breite";
	public static String ANCHOR					= "Anker";
	public static String ANCHOR_NOTE			= "Ecke, an der der Text hängt";
	public static String COLOR					= "Farbe";
	public static String FONT					= "Schrift";
	public static String STAMP					= "Stempel";
	public static String OK						= "OK";
	public static String CANCEL					= "Abbrechen";

	// StampDialog
	public static String imageLabel				= "Bild";
	public static String imageFormatLabel		= "GIF";
	public static String otherImageFormatLabel	= "JPEG";
	public static String addLabel				= "Neu";
	public static String editLabel				= "Ändern";
	public static String deleteLabel			= "Löschen";
	public static String nameLabel				= "Name";
	public static String textLabel				= "Text";
	public static String dateLabel				= "Datum";
	public static String timeLabel				= "Uhrzeit";
	public static String okLabel				= "OK";
	public static String applyLabel				= "Übernehmen";
	public static String cancelLabel			= "Abbrechen";
	public static String browseLabel			= "Durchsuchen";
}
