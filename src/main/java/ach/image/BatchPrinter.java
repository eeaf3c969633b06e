package ach.image;

/**
 * Prints the selected pages of its image to a print job (a java.awt.PrintJob or a
 * java.awt.print.PrinterJob).
 */
public interface BatchPrinter {
	void batchPrint(Object printJob, int resolution, String pageRange);
}
