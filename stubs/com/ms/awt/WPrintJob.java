/*
 * Stand-in for the Microsoft Java VM's print job class. No print job on a plain JVM is one, so
 * the casts to it fail and the code goes on as it does on other VMs.
 */
package com.ms.awt;

import java.awt.PrintJob;

public abstract class WPrintJob extends PrintJob {

	public void setPageDimensions(int width, int height) {
	}
}
