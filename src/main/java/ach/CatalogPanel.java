/*
 * Shows thumbnails in a scrolling grid and loads a list of image names one at a time. addImage
 * turns a name into an ImageInfo that produces pixels and calls back imageProducerUpdate. That
 * method adds an ImagePanel2 which renders on its own thread and reports to imageUpdate.
 * imageUpdate may cache the image as a JPEG, then posts the next load event or tells the parent
 * the list is done. Load, stop, clear and forwarded events pass through handleEvent and the
 * pendingEvents queue, ordered by the pendingLoads and activeLoads counters. A wrapper with bevel
 * mode 3 marks an item as selected.
 */
package ach;

import app.file.ParamUtil;
import ach.image.EMemImageSource;
import ach.image.ImageInfo;
import ach.image.ImgProdObserver;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

public class CatalogPanel extends Panel implements ImgProdObserver,
								ComponentListener, KeyListener, MouseListener, MouseMotionListener,
								ImageObserver, Runnable
{
	/**
	 * When true, ImageInfo runs on its own daemon thread. When false, the producer is created on
	 * the calling thread.
	 */
	private boolean	threaded		= true;

	//	layout members	
	private int		hgap			= 2;
	private int		vgap			= 2;
	/**
	 * columns and rowCount hold the current grid shape, and updateLayout compares against them to
	 * skip needless relayouts.
	 */
	private int		columns			= 4;
	private int		rowCount		= 3;
	/**
	 * The last size given to resize or setSize, reported as both minimum and preferred size.
	 */
	private Dimension	explicitSize;
	/**
	 * Requested thumbnail size, passed to every ImagePanel2.
	 */
	private Dimension		imageSize = null;
	
	private ScrollPane scrollPane	= new ScrollPane();
	private Panel	gridPanel		= new Panel(new GridLayout(0, columns, hgap, vgap));

	//	items (thumbnails) and selection
	//
	private Vector	items			= new Vector(12);
	/**
	 * Index of the item last matched by findItem, used as the anchor for shift-click ranges.
	 */
	private int		selectedIndex;

	private String[]	imageNames = null;
	/**
	 * Index of the next name to load, so imageNames[imageIndex-1] is the one in progress; -1 when
	 * there is no list.
	 */
	private int			imageIndex = -1;
	/**
	 * The thumbnail currently rendering; imageUpdate clears it when the load ends.
	 */
	private ImagePanel2	currentTask = null;
	private int					quality = Image.SCALE_FAST;
	/**
	 * Producers requested by addImage but not yet delivered to imageProducerUpdate.
	 */
	private int			pendingLoads = 0;
	/**
	 * Thumbnails whose rendering has started and not yet finished or failed.
	 */
	private int			activeLoads = 0;
	/**
	 * Normally 99997, the next-load event. It becomes 99996 while a stop waits for an active load,
	 * so imageUpdate reposts the stop instead of a load and queueEvent holds back every other
	 * event.
	 */
	private int			pendingEventId = 99997;
	/**
	 * FIFO of held events; handleEvent releases one for each event it handles.
	 */
	private Vector  			pendingEvents = new Vector(2);
	/**
	 * Lists added while another list is in progress; the clear event starts the first of them.
	 */
	private Vector				queuedLists = new Vector(2);

	//	disk cache
	//
	private boolean			cacheable = true;
	private String			cacheDir;
	/**
	 * 640*750 = 480000 pixels; images larger than this qualify for caching.
	 */
	private long			sizeThreshold= 640*750;
	private boolean			withDescriptions = true;
	private boolean			enabled = false;
			
	public CatalogPanel(boolean enabled, String cacheDir, boolean threaded)
	{
		// The enabled argument controls whether load descriptions are built; a null cacheDir turns
		// disk caching off.
		this.withDescriptions = enabled;
		this.cacheDir = cacheDir;
		this.threaded = threaded;
		setLayout(new BorderLayout());
		try 
		{
	   	  add(scrollPane, BorderLayout.CENTER);
	   	  scrollPane.add(gridPanel);
		  addComponentListener(this);
		  addKeyListener(this);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}


	// layout overrides
	//

	public void resize(Dimension d) 
	{
	   	// The Dimension is copied so later changes to the caller's object do not alter the stored
	   	// size.
	   	explicitSize = new Dimension(d);
		super.resize(d);	
	}

	public void resize(int w, int h) 
	{	
		explicitSize = new Dimension(w, h);
		super.resize(w, h);	
	}

	public void setSize(Dimension d) 
	{
	   	explicitSize = new Dimension(d);
		super.setSize(d);	
	}

	public void setSize(int w, int h) 	
	{	
		explicitSize = new Dimension(w, h);
		super.setSize(w, h);
	}

	public Dimension getMinimumSize() 
	{
		if (explicitSize == null)
			return super.getMinimumSize();
		return explicitSize;
	}

	public Dimension minimumSize() 
	{
		if (explicitSize == null)
			return super.minimumSize();
		return explicitSize;
	}

	public Dimension preferredSize() 
	{
	   	return getMinimumSize();
	}

	public Dimension getPreferredSize() 
	{
	   	return preferredSize();
	}


	// Registers this panel as mouse and key listener on a component tree
	//

	private void addListeners(Component c) 
	{	
		// Registers on every nested child so clicks anywhere inside a thumbnail reach this panel;
		// findItem then maps the child to its item.
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
		c.addKeyListener(this);
		if (c instanceof Container) 
		{
		  Container container = (Container)c;
		  for (int i = 0; i < container.countComponents(); i++) 
		  {
			addListeners(container.getComponent(i));
		  }
		}
	}

	/**
	 * Wraps each item in a BevelPanel (mode 0, unselected) and a centering panel before placing it
	 * in the grid. Only the inner component is recorded in items.
	 */
	public Component add(Component c)
	{
		items.addElement(c);
		addListeners(c); 
		BevelPanel		bp= new BevelPanel(0);
		bp.add(c);
		Panel p= new Panel(new FlowLayout(FlowLayout.CENTER,0,0));
		p.add(bp);
		gridPanel.add(p);
		// validate runs first so the new wrappers have sizes when updateLayout measures them.
		validate();
		updateLayout();
		return c;
	}


	// ImgProdObserver interface
	//

	public void imageProducerUpdate(ImageProducer ip, String errorMessage, ImageInfo ii)
	{
		// A negative count means a stop or clear ran since the load was asked for, so the late
		// producer is aborted, nothing is added and the count starts again at zero.
		pendingLoads--;
		
		// A negative count means a stop ran after this load was requested, so the late producer is
		// aborted and nothing is added.
		if(pendingLoads < 0)
		{
			pendingLoads = 0;
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

			if(ip instanceof EMemImageSource)
			{
				((EMemImageSource)ip).abort();
			}
			
			return;
		}

		// handle potential multipage tiff
		//

		String	imgAlias = null, imgDescr = null;

		if(ii.imageDescription != null && ii.imageDescription.length() > 0)
		{
			// The description has the form quote, alias, quote, rest. "\"a.tif\" (12 KB)" gives
			// alias a.tif and description " (12 KB)".
			String	quoted = ii.imageDescription.substring(1);
			imgDescr = quoted.substring(quoted.indexOf('"')+1);
			imgAlias = quoted.substring(0,quoted.indexOf('"'));

			if(ii.numPages > 1)
			{
				imgAlias += "[" + ii.page + "]"; //$NON-NLS-1$ //$NON-NLS-2$

				// On page 1 the name list grows so each page gets its own entry. With {a,b,c},
				// imageIndex 2 and 3 pages, the list becomes {a,b[1],b[2],b[3],c}, and the next
				// load asks for "b[2]".
				if(ii.page == 1)
				{
					int		index, n;
					String[]	names= new String[imageNames.length + ii.numPages-1];

					for(index = 0; index < imageIndex; index++)
					{
						names[index] = imageNames[index];
					}

					// names for pages 2..numPages
					for(n = 2; n <= ii.numPages; n++)
					{
						names[imageIndex+n-2] = imageNames[imageIndex-1]+"["+n+"]"; //$NON-NLS-1$ //$NON-NLS-2$
					}

					// tag first page 
					names[imageIndex-1] = imageNames[imageIndex-1]+"[1]"; //$NON-NLS-1$

					// copy rest of imageNames
					for(; index < imageNames.length; index++)
					{
						names[index + ii.numPages-1] = imageNames[index];
					}

					// install page tags in place 
					imageNames = names;

				}
			}
		}

		// With an error there is no image: an ImagePanel2 shows the message and the chain moves on
		// as if the load had failed.
		if((errorMessage != null) && (errorMessage.length() > 0)) 
		{
			// no image to display, show only the error message
			//
			ImagePanel2 ip2 = new ImagePanel2(imgAlias, imgDescr, imageSize, null);
			add(ip2);
			ip2.showError(errorMessage);
			// this load has ended: go on with the next name (null simulates ERROR)
			imageUpdate(null, ERROR, 0, 0, 0, 0);
		}
		else
		{
			// Synchronised with imageUpdate so activeLoads and currentTask change together.
			synchronized(this)
			{
				activeLoads++;
				currentTask = new ImagePanel2(imgAlias, imgDescr, imageSize, this);
				add(currentTask);
				ImagePanel2 task = currentTask;
				Image image = createImage(ip);
				task.image = image;
				task.quality = quality;
				task.source = image.getSource();
				System.gc();
				// The task renders on its own thread with this panel as observer, so its end
				// arrives in imageUpdate.
				new Thread(task).start();
			}
		}
	}

	// ImageObserver interface
	//
	
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
	{
		// Only finished, failed or aborted loads are handled here; partial updates go straight to
		// the superclass.
		if ((infoflags & (FRAMEBITS | ALLBITS | ERROR | ABORT)) != 0)
		{
			synchronized(this)
			{
				/**
				 * The image has finished loading or failed.
				 */
				if (activeLoads > 0)
					activeLoads--;

				Dimension				size = null;
				String					name = null;
					
				if(currentTask != null)
				{
					// The pixel size is known only when the source is an EMemImageSource;
					// otherwise no caching happens.
					size = (currentTask.source instanceof EMemImageSource) ?
						new Dimension(((EMemImageSource) currentTask.source).width,
										((EMemImageSource) currentTask.source).height) :
						null;
						name = currentTask.getName(); 
					currentTask = null;
				}

				// has a source without errors... cache large or unnamed images
				//
				if(cacheable && 
					((infoflags & (ABORT | ERROR)) == 0) && 
					img != null &&  
					cacheDir != null &&
					size != null &&
					((size.width * size.height > sizeThreshold) || 
					(name == null || name.length() == 0)))
				{
					// Reached only for a clean load over the pixel threshold or with an empty
					// name. 800x600 = 480000 does not qualify, but 1000x600 does. Any failure
					// turns caching off for good.
					try
					{
						String pathName = ImageSaver.saveAsJpeg(img, imageNames[imageIndex-1], cacheDir);

						cacheable = (pathName != null);

						if(cacheable)
						{	
							// compute compressed size
							//
							File 	file = new File(pathName);

							// a file of at most one byte per 50 pixels is dropped
							//
							int		cacheSize = img.getWidth(null)*img.getHeight(null)/50;

							// The limit is one byte per 50 pixels, so for 1000x600 a saved file of
							// 12000 bytes or less is deleted again.
							if(file.length() <= cacheSize)
							{
								file.delete();
							}
						}
					}
					catch(Throwable tt)
					{
						cacheable = false;
					}
				}

				try 
				{
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
				catch(java.lang.Throwable e)
				{
					// ignore
				}


				// With no list, for example after a lone addImage call, nothing follows.
				if(imageNames != null)
				{
					// Posts an event with id pendingEventId: the next load normally, or the
					// deferred stop. Once the list is exhausted, the parent gets event 99993
					// carrying the names.
					if(imageIndex < imageNames.length)
					{
						// start next load
						//
						postEvent(new Event(this, pendingEventId, null));
					}
					else
					{
						// tell the parent that the list is done
						//
						getParent().postEvent(new Event(getParent(), 99993, imageNames));
					}
				}
			}
		}

		// The superclass result tells the image whether to keep sending updates.
		return super.imageUpdate(img, infoflags, x, y, width, height);
	}


	// Posts the event at once, or queues it behind pending events
	//
	private void queueEvent(Event e)
	{
		// Posts at once only when nothing is queued and no stop is waiting, which keeps events in
		// order.
		if(pendingEvents.isEmpty() && pendingEventId != 99996)
		{
			postEvent(e);
		}
		else
		{
			pendingEvents.addElement(e);
		}
	}
	
	private void postEventId(int id)
	{
		queueEvent(new Event(this, id, null));
	}

	public void addImage(String url, Dimension imageSize, int quality)
	{
		this.quality = quality;
		
		Toolkit 	toolkit	= getToolkit();
		ImageInfo	ii		= new ImageInfo();

		int index;
		
		// A "[n]" suffix selects a page: "scan.tif[3]" loads page 3 of "scan.tif". A non-numeric
		// token leaves the page at its default.
		if(url.endsWith("]") && (index = url.lastIndexOf('['))>0) //$NON-NLS-1$
		{
			String	token = url.substring(index+1, url.length()-1);

			try
			{
				ii.page = Integer.parseInt(token);
			}
			catch(Exception ex)
			{
			}

			url = url.substring(0,index);
		}

		ii.imgName = url;

		try
		{
			// Names are tried in order: relative to the document base, then as an absolute URL,
			// then as a local file.
			ii.imgURL= new URL(ParamUtil.documentBase, url);

			if(withDescriptions)
			{
				ii.imageDescription = "\"" + url + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			}

		}
		catch(Throwable ui)
		{
			try
			{
				ii.imgURL= new URL(url);

				if(withDescriptions)
				{
					ii.imageDescription = "\"" + url + "\""; //$NON-NLS-1$ //$NON-NLS-2$
				}

			}
			catch(Exception ex)
			{
				// it maybe a local file
				//
				try
				{
					File				file = new File(url);
					java.util.Date 		fileTime = new java.util.Date(file.lastModified());
					long				fileSize = file.length();
					String				info = null;

					if(withDescriptions)
					{
						//  file description
						//
						ii.imageDescription = "\"" + url + "\"" +  //$NON-NLS-1$ //$NON-NLS-2$
							java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,
							java.text.DateFormat.SHORT).format(fileTime);

						// More than 10 MB is shown in MB, more than 10 KB in KB, otherwise in
						// bytes; 2500000 bytes shows as "2441 KB".
						if(fileSize > 10485760L)
						{
							info = Long.toString(fileSize/1048576L) + " MB"; //$NON-NLS-1$
						}
						else 
						{
							if(fileSize > 10240L)
							{
								info = Long.toString(fileSize/1024L) + " KB"; //$NON-NLS-1$
							}
							else 
							{
								info = Long.toString(fileSize) + " B"; //$NON-NLS-1$
							}
						}

						ii.imageDescription += " (" + info + ")"; //$NON-NLS-1$  //$NON-NLS-2$
					}

					// use the cached JPEG if it is newer than the file
					//
					if(cacheDir != null)
					{
						String	parent;

						if(!(parent = file.getAbsoluteFile().getParent()).endsWith(File.separator))
						{
							parent+= File.separatorChar;
						}

						// The cache copy sits in cacheDir beside the file: /img/a.tif with
						// cacheDir "cache" maps to /img/cache/a.tif.jpg.
						String	pathName = parent + cacheDir + File.separatorChar + file.getName() +
									".jpg" ; //$NON-NLS-1$

						file = new File(pathName);

						java.util.Date cacheTime = new java.util.Date(file.lastModified());

						// The cached JPEG is used only if it exists and is newer than the
						// original.
						if(file.exists() && cacheTime.after(fileTime))
						{
							ii.imgName = pathName;
						}
					}
				}
				catch(Throwable tw)
				{
				}
			}
		}

		this.imageSize = imageSize;

		// show wait cursor while loading
		try 
		{
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
		}
		catch(java.lang.Throwable e)
		{
			// ignore
		}

		// Counted before the producer starts; it is balanced in imageProducerUpdate or by
		// stopLoading.
		pendingLoads++;

		try
		{
			// ImageInfo later calls imageProducerUpdate on this panel with the producer or an
			// error.
			ii.setAsynchronousTools(toolkit, this, threaded);

			if(threaded)
			{
				Thread pixelProducer;

				(pixelProducer = new Thread(ii)).setDaemon(true);

				pixelProducer.start();
			}
			else
			{
				ii.createImageProducer();
			}
		}
		catch(java.lang.Throwable ex)
		{
			System.err.println(ex.toString());
		}
	}

	public void addImageList(String[] imageUrls, Dimension imageSize, int quality)
	{
		// A null or empty list is ignored.
		if(imageUrls == null || imageUrls.length == 0)
		{
			return;
		}

		this.quality = quality;
		
		this.imageSize = imageSize;

		// If another list is still held, the new one waits in queuedLists until a clear.
		if(imageNames == null)
		{
			imageNames = imageUrls;
			imageIndex = 0;

			new Thread(this).start();
		}
		else
		{
			queuedLists.addElement(imageUrls);
		}
	}
		
	//	 starts loading of the next image of the list
	//
	public void run()
	{
		// Goes through queueEvent, so a waiting stop or held events come before this first load.
		postEventId(99997);
	}


	// Utility methods for dealing with layout and selection
	//

	private void updateLayout() 
	{
		//  number of columns
		//
		int columns, viewportWidth = scrollPane.getViewportSize().width;
		// Columns are the viewport width divided by the widest wrapper plus hgap, at least 1. A
		// 500-pixel viewport with 120-pixel wrappers gives 4 columns, so 10 items make 3 rows.
		int maxWidth = 0, rowCount;

		// widest thumbnail
		//
		for(int iii = 0; iii < items.size(); iii++)
		{
			Component bevel;
			
			if((bevel = ((Component) items.elementAt(iii)).getParent()) != null &&
											maxWidth < bevel.size().width)
			{
				maxWidth = bevel.size().width ;
			}
		}

		if(maxWidth > 0)
			columns  = viewportWidth / (maxWidth + hgap);
		else
			columns  = 0;
		
		if(columns == 0)
		{
			columns = 1;		
		}

		if( (rowCount = items.size() / columns) * columns < items.size())
		{
			rowCount++;
		}

		// only changes in row or column count justify revalidation
		//
		if(this.rowCount != rowCount || this.columns != columns)
		{
			System.gc();
			
			// The grid layout is replaced only when the column count changes.
			if(this.columns != columns)
				gridPanel.setLayout(new GridLayout(0, columns, hgap, vgap));
			this.rowCount = rowCount;
			this.columns = columns;

			validate();

			// Scrolls to the bottom so the newest thumbnails are in view.
			if(gridPanel.size().height > scrollPane.getViewportSize().height)
			{
				scrollPane.setScrollPosition(0, 
					gridPanel.size().height-scrollPane.getViewportSize().height);
			}

			validate();

		}
	}

	public void stopLoading()
	{
		// a producer still being created is dropped when it arrives
		if(pendingLoads > 0)
		{
			// If the producer is still on its way, it now drives the count below zero and is
			// aborted on arrival: 1 becomes 0 here, then -1 in imageProducerUpdate.
			pendingLoads--;
		}

		// forcefully terminate imageload
		//
		if(activeLoads > 0)
		{
			if(currentTask != null)
			{
				currentTask.abort();
			}
		}
		
		// drop queued load events
		for(int i = 0; i < pendingEvents.size(); i++)
		{
			// Removing at i-- re-examines the element that moved into slot i.
			if( ((Event) pendingEvents.elementAt(i)).id == 99997)
			{
				pendingEvents.removeElementAt(i--);
			}
		}
		
		// The stop goes through the queue; handleEvent defers it while a thumbnail is still
		// rendering.
		postEventId(99996);
	}

	public void clearCatalog()
	{
		// wait for stop
		stopLoading();
		// Queued behind the stop, so the grid is emptied only after the stop has been handled.
		postEventId(99995);
	}

	// queues the event for delivery to its target
	//
	public void scheduleParentEvent(Event event)
	{
		// The wrapped event reaches its own target through handleEvent, in order with the other
		// queued events.
		queueEvent(new Event(this, 99994, event));
	}
		
	/**
	 * Walks up the parent chain until it reaches a listed item, and records that item's index as
	 * selectedIndex.
	 */
	private Component findItem(Component c) 
	{	
		Component component = c;	
		if (component == null)
			return null;
		
		while (component != null) 
		{
			if (items.contains(component)) 
			{
				break;
			}
			component = component.getParent();
		}		
		if (component != null) 
		{
			selectedIndex = items.indexOf(component);
			return component;	
		}
		return null;
	}

	public String[] getSelected() 
	{
		Vector v= new Vector(12);
		Component c;

		for(int iii = 0; iii < items.size(); iii++) 
		{
			// Bevel mode 3 on the wrapper marks selection; the item's component name is reported.
			if(((BevelPanel)(c=(Component)items.elementAt(iii)).getParent()).getBevelMode() ==
				 3)
			{
				v.addElement(c.getName());
			}
		}
		// Returns null rather than an empty array when nothing is selected.
		if(v.size() == 0)
		{
			return null;
		}

		String[] rval = new String[v.size()];

		for(int iii = 0; iii < v.size(); iii++)
		{
			rval[iii] = (String) v.elementAt(iii);
		}

		return rval;
	}

	public void setSelected(Component c, boolean state) 
	{
		Component component = findItem(c);
		
		if (component == null)
			return;

		Container container;
		
		if(	(container = component.getParent()) != null &&
			container instanceof BevelPanel)
		{
			if(state)
				((BevelPanel)container).setBevelMode(3);
			else
				((BevelPanel)container).setBevelMode(0);

		}
	}

	public void setSelected(int index, boolean state) 
	{
		// Out-of-range indexes are ignored.
		if (index < 0 || index >= items.size())
			return;
			
		setSelected((Component) items.elementAt(index), state);
	}

	public boolean isSelected(Component c) 
	{
		Component component = findItem(c);
		
		if (component == null)
			return false;

		Container container;
		
		if(	(container = component.getParent()) != null &&
			container instanceof BevelPanel &&
			((BevelPanel)container).getBevelMode() == 3)
		{
			return true;
		}

		return false;
	}

	public void toggleSelected(Component c) 
	{
		setSelected(c, !isSelected(c));
	}

	public void toggleSelected(int index) 
	{
		toggleSelected((Component) items.elementAt(index));
	}

	public void setSelectedRange(int first, int last, boolean state) 
	{	
		// Works in either direction: (5,2) sets items 5, 4, 3 and 2.
		if (first <= last) 
		{
			for (int i = first; i <= last; i++) 
			{
				setSelected(i, state); 
			}
		} 
		else 
		{
			for (int i = first; i >= last; i--) 
			{
				setSelected(i, state); 
			}
		}
	}
	
	public void setSelectedAll(boolean state) 
	{
		setSelectedRange(0, items.size()-1, state);
	}

	public void removeSelected() 
	{
		// Walks backwards so removals do not shift the items still to be visited; the outer
		// centering panel is what leaves the grid.
		for(int iii = items.size()-1; iii >= 0; iii--) 
		{
			Component component, container;
			
			container = (component=(Component) items.elementAt(iii)).getParent();
			if(((BevelPanel)container).getBevelMode() == 3) 
			{
				items.removeElementAt(iii);
				gridPanel.remove(container.getParent());
			}
			repaint();
		}
	}
	
	public boolean handleEvent(Event e)
	{
		boolean	dispatch = true;

		if(e.id == 99997)
		{
			// load the next image of the list
			//
			addImage(imageNames[imageIndex++], imageSize, quality);
		}
		else if(e.id == 99996)
		{
			// stop loading
			//
			if(activeLoads > 0)
			{
				// A thumbnail is still rendering, so the stop is deferred: imageUpdate reposts
				// 99996 once that load ends.
				pendingEventId = 99996;

				if(currentTask != null)
				{
					currentTask.abort();
				}

				return true;
			}

			if(imageNames != null)
			{
				// Moving the index to the end means no further load is posted for this list.
				imageIndex = imageNames.length;
			}

			// Stop done; normal event flow resumes.
			pendingEventId = 99997;
		}
		else if(e.id == 99995)
		{
			imageNames = null;
			imageIndex = -1;
			items.removeAllElements();
			gridPanel.removeAll();
			repaint();

			// The oldest waiting list is started with a fresh index.
			if(!queuedLists.isEmpty())
			{
				imageNames = (String[])queuedLists.elementAt(0);
				queuedLists.removeElementAt(0);
				imageIndex = 0;
				new Thread(this).start();
			}
		}
		else if(e.id == 99994)
		{
			((Component) ((Event) e.arg).target).postEvent((Event) e.arg);
		}
		else
		{
			// Unknown ids go to the superclass.
			dispatch = false;
		}

		// Releases one held event for each event handled, keeping their original order.
		if(!pendingEvents.isEmpty())
		{
			Event ee = (Event) pendingEvents.elementAt(0);
			pendingEvents.removeElementAt(0);
			postEvent(ee);
		}

		if(dispatch)
		{
			return true;
		}

		return super.handleEvent(e);
	}

	// MouseListener
	//
	
	public void mouseClicked(MouseEvent mouseEvent) 
	{	
		// Only single left clicks change the selection.
		if(mouseEvent.getClickCount() == 1 && (mouseEvent.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
		{
			// shift-click extends the range
			//
			if (mouseEvent.isShiftDown()) 
			{
				// Selects from the old anchor to the clicked item, then restores the anchor so
				// repeated shift-clicks extend from the same place. Adding Control keeps the
				// existing selection.
				int oldSelection = selectedIndex;
	
				if(!mouseEvent.isControlDown())
				{
					setSelectedRange(0, items.size()-1, false);
				}
				
				findItem(mouseEvent.getComponent());
				setSelectedRange(oldSelection, selectedIndex, true);
				selectedIndex = oldSelection;
			} 
			else if (mouseEvent.isControlDown()) 
			{
				// toggle as normal
				toggleSelected(mouseEvent.getComponent());
			} 
			else 
			{
				// normal case
				setSelectedRange(0, items.size()-1, false);
				setSelected(mouseEvent.getComponent(), true);
			}
		}
		else if(mouseEvent.getClickCount() == 2 && (mouseEvent.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
		{
			// pass a double click on to the parent as an Enter key press
			getParent().postEvent(new Event(getParent(), (new java.util.Date().getTime()),
				Event.KEY_PRESS, 0, 0, Event.ENTER, 0));
		} 
	}

	public void mousePressed(MouseEvent mouseEvent) 
	{
	}

	public void mouseReleased(MouseEvent mouseEvent) 
	{
	}

	public void mouseEntered(MouseEvent mouseEvent) 
	{
	}

	public void mouseExited(MouseEvent mouseEvent) 
	{
	}
	
	public void mouseMoved(MouseEvent mouseEvent) 
	{
	}

	public void mouseDragged(MouseEvent mouseEvent) 
	{	
		// A drag is replayed as a single click with the same modifiers, so dragging with Shift
		// extends the range.
		mouseClicked(new MouseEvent((Component)mouseEvent.getSource(), mouseEvent.getID(), 
			mouseEvent.getWhen(),mouseEvent.getModifiers(), mouseEvent.getX(), 
			mouseEvent.getY(), 1,false));
	}

	// Component listener interface
	//
	
	public void componentResized(ComponentEvent e) 
	{		
		updateLayout();
	}

	public void componentMoved(ComponentEvent e) 
	{
	}

	public void componentShown(ComponentEvent e) 
	{
	}

	public void componentHidden(ComponentEvent e) 
	{
	}

	// KeyListener interface
	public void keyTyped(KeyEvent e)
	{
		// Escape stops loading.
		if(e.getKeyChar() == KeyEvent.VK_ESCAPE)
		{
			stopLoading();
		}
		// with Control held, A types the control code 1
		else if((e.getKeyChar() == 'a' || e.getKeyChar() == 1) && (e.getModifiers() & e.CTRL_MASK) != 0)
		{
			setSelectedAll(true);
		}
	}

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}
}
