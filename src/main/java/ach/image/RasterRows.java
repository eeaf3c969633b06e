package ach.image;

import ach.Strings;

import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/*** Get image raster rows. */

final public class RasterRows {

  /*** Read the specified row of the raster. */

  public static void readRow(Object image, int width, int y, byte[] row)
    throws UnknownFileFormatException {
    // The one-row rectangle keeps the copied raster small; the raster keeps image coordinates, so
    // the read below uses the same y.
    Raster raster = ((RenderedImage)image).getData
      (new Rectangle(0, y, width, 1));
    if (raster.getTransferType() == DataBuffer.TYPE_BYTE) {
      raster.getDataElements(0, y, width, 1, row);
      }
    else throw new UnknownFileFormatException(Strings.UNSUPPORTED_RASTER_TEXT);
    } //readRow()

  } //RasterRows
