/*
 * Prints an image across a grid of pages through the AWT Printable interface, optionally
 * overlaying annotation shapes. The constructor stores the image, its source pixel size, the size
 * it should have on paper, and options. On each call, print rebuilds the page grid from the
 * PageFormat, maps the requested page to a rectangle of source pixels, and draws that rectangle
 * scaled into the page's imageable area. computePageCount writes the fields pageWidth through
 * rows, and print then reads them.
 */
package ach.image;

import vectorGraphics.ShapeList;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Hashtable;

public final class ImagePrinter
    implements
    Printable
{
    private Image image = null;

    /**
     * Source pixel extent; print scales page coordinates by sourceWidth / imageWidth to find the
     * pixels for each page.
     */
    private int sourceWidth = 0;

    private int sourceHeight = 0;

    /**
     * Must be non-null before print runs, since computePageCount reads its width and height.
     */
    private Dimension imageSize = null;

    private ShapeList annotations = null;

    /**
     * Passed to applyQuadrantRotation on the annotation copy; stays 0 unless the ROTATIONINDEX
     * option is given.
     */
    private int rotationIndex;

    /**
     * Width of the drawable area of each page
     */
    private int pageWidth;

    /**
     * Height of the drawable area of each page
     */
    private int pageHeight;

    /**
     * Scaled image width for printing
     */
    private int imageWidth;

    /**
     * Scaled image height for printing
     */
    private int imageHeight;

    /**
     * Number of horizontal pages needed for printing
     */
    private int columns;

    /**
     * Number of vertical pages needed for printing
     */
    private int rows;

    private int pageCount = 1;

    public ImagePrinter(Image image, int sourceWidth, int sourceHeight, Dimension imageSize, Hashtable options)
    {
        this.image = image;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;

        this.imageSize = imageSize;

        // options must be non-null, and a ROTATIONINDEX entry must be an Integer or the cast
        // fails.
        annotations = (ShapeList) options.get("ANNOTATIONS");
        Object obj;
        if ((obj = options.get("ROTATIONINDEX")) != null)
        {
            rotationIndex = (Integer) obj;
        }
    }

    /**
     * Leaves image null, so print reports NO_SUCH_PAGE for every page.
     */
    public ImagePrinter()
    {

    }

    public final int computePageCount(PageFormat pf)
    {
        pageWidth = (int) pf.getImageableWidth();
        pageHeight = (int) pf.getImageableHeight();
        imageWidth = imageSize.width;
        imageHeight = imageSize.height;
        // Ceiling division with a floor of 1, so an image 1200 wide on pages 500 wide needs 3
        // columns.
        columns = Math.max((int) Math.ceil((double) imageWidth / (double) pageWidth), 1);
        rows = Math.max((int) Math.ceil((double) imageHeight / (double) pageHeight), 1);
        return columns * rows;
    }

    public final int print(Graphics g, PageFormat pf, int page)
    {
        if (image == null)
        {
            return NO_SUCH_PAGE;
        }

        g.translate((int) pf.getImageableX(), (int) pf.getImageableY());

        // Lazy computation of the number of pages - must not be done as long
        // as image == null!
        pageCount = computePageCount(pf);

        if (imageWidth == 0 || imageHeight == 0)
        {
            return NO_SUCH_PAGE;
        }

        // A single-page layout answers any index with page 0; otherwise an index past the grid
        // ends the job.
        if (page >= pageCount)
        {
            if (pageCount != 1)
            {
                return NO_SUCH_PAGE;
            }
            else
            {
                page = 0;
            }
        }

        // Pages run left to right, then top to bottom.
        int c = page % columns;
        int r = page / columns;

        // Example: with sourceWidth 2000, imageWidth 1000 and pageWidth 500 there are 2 columns;
        // column 1 starts at x 1000, width min(1000, 1000) = 1000, drawn 500 wide. The min trims
        // the last column or row to the pixels that remain.
        int x = c * pageWidth * sourceWidth / imageWidth;
        int y = r * pageHeight * sourceHeight / imageHeight;
        int width = Math.min(sourceWidth * pageWidth / imageWidth, sourceWidth - x);
        int height = Math.min(sourceHeight * pageHeight / imageHeight, sourceHeight - y);

        // Scale the clipping rectangle for printing.
        int drawWidth = width * imageWidth / sourceWidth;
        int drawHeight = height * imageHeight / sourceHeight;

        // The gauge flag is set only while this page's image and annotations are drawn.
        if (image.getSource() instanceof EMemImageSource)
        {
            ((EMemImageSource) image.getSource()).useProdGauge = true;
        }
        g.drawImage(image, 0, 0, drawWidth, drawHeight, x, y, x + width, y + height, null);

        if (annotations != null)
        {
            // Rotation and bounds are applied to a copy rather than to annotations itself.
            ShapeList annotationCopy = new ShapeList(annotations);
            annotationCopy.applyQuadrantRotation(rotationIndex);
            annotationCopy.applyBounds(new Rectangle(0, 0, drawWidth, drawHeight));
            annotationCopy.drawAll(g, false);
            annotationCopy.setAffineTransformAll(annotations.getAffineTransform());
        }
        if (image.getSource() instanceof EMemImageSource)
        {
            ((EMemImageSource) image.getSource()).useProdGauge = false;
        }
        System.gc();

        return Printable.PAGE_EXISTS;
    }
}
