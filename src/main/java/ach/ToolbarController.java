package ach;

/**
 * Receives and supplies the page and zoom values shown in the toolbar.
 */
public interface ToolbarController {
	void setPageNumText(int num);
	void setNumPagesText(int numPages);
	int getPageNum();
	void setZoomText(double zoom);
	double getZoomFactor(double defaultZoom);
}
