package pixmap.image.png;

import app.file.pr;
import ach.Strings;

import java.awt.AWTException;
import java.awt.image.ImageProducer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * This class provides access to the PNG decoder through <code>ImageProducer</code> instances.<p>
 */
public class PngToolkit
{
    /**
     * Message about unavailable functionality.
     */
    private static String unavailableMessage = "No PNG-Decoder available - please install required classes.";

    /**
     * Creates an image producer for a PNG file.
     *
     * @param filename filename to decode
     * @exception java.awt.AWTException The image could not be decoded.
     * @return the <code>ImageProducer</code> to show with the desired image
     */
    public static ImageProducer getImageProducer( final String filename)
            throws  AWTException
    	{
 // Decoder classes that cannot be loaded or linked surface as Errors inside this block; they are
 // all mapped to the same AWTException below.
 try
        {

		// Allows the ClassNotFoundException handler below.
        if (false)
        {
            // Never runs; it only lets the ClassNotFoundException handler compile, since javac
            // rejects catching a checked exception the try block cannot throw.
            throw new ClassNotFoundException();
        }

        InputStream in = null;

        // Any value below 1 counts as unregistered.
        final int registration = pr.reg(null);
        final Date now = new Date(System.currentTimeMillis());

        // Unregistered use is refused once the current time passes a fixed cutoff; registered use
        // is never refused here.
        if(!(registration>=1)&&now.after(new Date(110,0,31)))
        {
            throw new AWTException(Strings.expiredMessage);
        }

        try
            {
            in = new FileInputStream(filename);
            // The opened stream is handed to the image source and not closed here.
            return new PngImageSource(in);
            }
        catch (IOException e)
            {
            // Only the exception text is kept; the original stack trace is lost.
            throw(new AWTException(e.toString()));
            }
        }
        catch (NoSuchMethodError ex)
        {
            // Linkage errors mean the decoder classes are missing or incompatible, so the caller
            // gets the install hint instead of an Error.
            throw(new AWTException(unavailableMessage));
        }
        catch (NoClassDefFoundError noDec)
        {
            throw(new AWTException(unavailableMessage));
        }
        catch (ClassNotFoundException noDec)
        {
            throw(new AWTException(unavailableMessage));
        }
}


    	/**
     * Creates an image producer for a PNG image at a URL.
     *
     * @param url URL to load from
     * @exception java.awt.AWTException The image could not be decoded.
     * @return the <code>ImageProducer</code> to show with the desired image
     */
    public static ImageProducer getImageProducer( final URL url)
            throws  AWTException
    {
        // Same structure and same registration check as the filename variant.
        try
        {
		// Allows the ClassNotFoundException handler below.
        if (false)
        {
            throw new ClassNotFoundException();
        }

        InputStream in = null;

        final int registration = pr.reg(null);
        final Date now = new Date(System.currentTimeMillis());

        if(!(registration>=1)&&now.after(new Date(110,0,31)))
        {
            throw new AWTException(Strings.expiredMessage);
        }

        try
            {
            in = url.openStream();
            // The stream from url.openStream() is handed to the image source and not closed here.
            return new PngImageSource(in);
            }
        catch(MalformedURLException e)
            {
            throw(new AWTException(e.toString()));
            }
        catch (IOException e)
            {
            throw(new AWTException(e.toString()));
            }
        }
        catch (NoSuchMethodError ex)
        {
            throw(new AWTException(unavailableMessage));
        }
        catch (NoClassDefFoundError noDec)
        {
            throw(new AWTException(unavailableMessage));
        }
        catch (ClassNotFoundException noDec)
        {
            throw(new AWTException(unavailableMessage));
        }
    }



}
