package ach.image.bmp;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * BMP image producer. The constructor reads and closes the stream through javax.imageio and keeps
 * the pixels: palette images as bytes with their IndexColorModel, all others as ints with the
 * default RGB model. A broken file sets the error message, and every consumer then gets
 * IMAGEERROR.
 */
public class BmpImageProducer implements ImageProducer {

   private int width, height;
   private ColorModel colorModel;
   private byte[] bytePixels;
   private int[] intPixels;

   private Vector consumers = new Vector();
   private String errorMsg = null;

   public BmpImageProducer(InputStream in) {
      try {
         try {
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
               throw new IOException("Unknown BMP format");
            }
            width = image.getWidth();
            height = image.getHeight();
            if (image.getColorModel() instanceof IndexColorModel) {
               int[] samples = image.getRaster().getSamples(0, 0, width, height, 0, (int[]) null);
               bytePixels = new byte[samples.length];
               for (int i = 0; i < samples.length; i++) {
                  bytePixels[i] = (byte) samples[i];
               }
               colorModel = image.getColorModel();
            } else {
               intPixels = image.getRGB(0, 0, width, height, null, 0, width);
               colorModel = ColorModel.getRGBdefault();
            }
         } finally {
            in.close();
         }
      } catch (Exception e) {
         //an IOException, or a runtime exception of the reader on a broken file
         errorMsg = e.toString();
      }
   }

   //The methods below implement the ImageProducer interface
   public void addConsumer(ImageConsumer ic) {
      synchronized (this) {
         if (consumers.contains(ic)) {
            return;
         }
         consumers.addElement(ic);
      }
      requestTopDownLeftRightResend(ic);
   }

   public synchronized boolean isConsumer(ImageConsumer ic) {
      return consumers.contains(ic);
   }

   public synchronized void removeConsumer(ImageConsumer ic) {
      consumers.removeElement(ic);
   }

   public void startProduction(ImageConsumer ic) {
      addConsumer(ic);
   }

   public void requestTopDownLeftRightResend(final ImageConsumer ic) {
      //deliver with separate thread for instantaneous return
      new Thread() {
         public void run() {
            if (errorMsg != null) {
               if (isConsumer(ic)) {
                  ic.imageComplete(ImageConsumer.IMAGEERROR);
                  removeConsumer(ic);
               }
               return;
            }
            if (isConsumer(ic)) {
               ic.setDimensions(width, height);
            }
            if (isConsumer(ic)) {
               ic.setColorModel(colorModel);
            }
            if (isConsumer(ic)) {
               ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                       | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
            }
            if (isConsumer(ic)) {
               if (bytePixels != null) {
                  ic.setPixels(0, 0, width, height, colorModel, bytePixels, 0, width);
               } else {
                  ic.setPixels(0, 0, width, height, colorModel, intPixels, 0, width);
               }
            }
            if (isConsumer(ic)) {
               ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
               removeConsumer(ic);
            }
         }
      }.start();
   }

   public String getErrorMsg() {
      return errorMsg;
   }

}
