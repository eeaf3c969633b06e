/*
 * Reads the Filename and Options applet parameters, builds an ImagePanel inside a bevelled panel,
 * and passes scripted calls (zoom, image loading, annotations, thumbnails) on to that panel.
 * imagePanel is only assigned in init, so the forwarding methods depend on init having built it.
 * On stop the current OkBox popup is cleaned up, and on start it is shown again; destroy cleans up
 * the panel.
 */
import ach.BevelPanel;
import ach.ImagePanel;
import ach.OkBox;
import app.file.ParamUtil;
import ach.image.ImageInfo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Label;
import java.net.MalformedURLException;
import java.net.URL;

public class TiffyApplet extends Applet 
{
   ImagePanel		imagePanel;
	/**
	 * The empty defaults stay whenever a parameter is absent.
	 */
	private String	m_Filename = "";
	private String m_Options   = "";
   private final String	PARAM_Filename	= "Filename";
   private final String PARAM_Options	= "Options";

	/** 
	 * Retrieves the applet parameters.
	 */
	void GetParameters ()
	{

		String param = null;
		param = getParameter (PARAM_Filename);
		if (param != null) 
		m_Filename = param;
		param = getParameter (PARAM_Options);
		if (param != null) 
		m_Options = param;

	}

	public void init()
	{
		GetParameters();

      setBackground(Color.lightGray);
	  	setLayout(new BorderLayout());

		ParamUtil.retrieveCodeBase(this);
		
      try 
      {
			// A name containing ';' is handed to ImagePanel as a plain string. Any other name is
			// resolved against the page URL, so "img/a.tif" points next to the page.
			if(m_Filename.indexOf(';') >= 0)
			{
				imagePanel= new ImagePanel(this, m_Filename, m_Options, true);
			}
			else
			{
	        	URL url	 = new URL (getDocumentBase(), m_Filename);
				imagePanel= new ImagePanel(this, url, m_Options, true);
	    	}
      	BevelPanel	panel= new BevelPanel(2);

		// scrolling is built into ImagePanel
		panel.add(imagePanel);
      add("Center",panel);
      }
      catch (java.net.MalformedURLException e) 
      {
      	// imagePanel stays null on this path, which is why destroy checks for null.
      	add(new Label("Can not access image URL \""+m_Filename+"\""));
      }
   }
	
	public void destroy()
	{
		if (imagePanel != null)
		{
			try
			{
				imagePanel.cleanUp();
			}
			catch(java.lang.Throwable e)
			{
				// ignore any errors
			}
		}

		// Only when the runtime version is exactly "1.1.5" does destroy block for two seconds.
		if(System.getProperty("java.version").equals("1.1.5"))
		{
			try 
			{
	            Thread.sleep(2 * 1000);
			}
			catch(java.lang.InterruptedException e)
			{
			}
		}
	}
	
	/**
	 * Shows the current popup again, if there is one.
	 */
	public void start()
	{
		if (OkBox.currentOkBox != null)
				OkBox.showCurrentOkBox();
	}

	/**
	 * Removes the current popup and calls the garbage collector. The image panel stays for a
	 * following start; destroy cleans it up.
	 */
	public void stop()
	{
		if (OkBox.currentOkBox != null)
			OkBox.currentOkBox.cleanUp();
				
	
		System.gc();
	}

	public void zoomIn()
	{
		imagePanel.zoomIn();
	}
	
	public void zoomOut()
	{
		imagePanel.zoomOut();
	}
	
	public void zoomTo(double zoom)
	{
		imagePanel.zoom(zoom);
	}

	public void loadImage(String url)
	{
		ImageInfo	ii= new ImageInfo();
		ii.imgName= url;
		try 
		{
			ii.imgURL = new URL (getDocumentBase(), url);
		}
		catch (java.net.MalformedURLException e) 
		{
			// imgURL stays unset after a malformed URL, but loadImage is still called with the
			// name.
			System.err.println(e.toString());
		}
		imagePanel.loadImage(ii);
	}
	
	public void setAnnotations(String annos)
	{
		imagePanel.setAnnotations(annos);
	}
	
	public String getAnnotations(boolean clear)
	{
		return imagePanel.getAnnotations(clear);
	}
	
	public void toggleThumbnails()
	{
		imagePanel.toggleThumbnails();
	}
}
