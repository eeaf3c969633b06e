package ach;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The ButtonGroup class is used to create a
 * multiple-exclusion scope for a set of buttons.
 * When a button is selected through the group, every other
 * button in the group has setToggleState(false) called on it.
 * <p>
 * The buttons keep track of their own state, so there is no
 * actual "enforcement" of a button group.  It is up to the
 * applet to turn the state of the buttons on and off.  Since all
 * buttons in a group may be turned off, it is possible that nothing
 * in the group is selected.
 */
public class ButtonGroup 
{
    private Vector buttons = new Vector();

    /**
     * Adds a button to this group.
     */
    public void add(IconButton button) 
    {
        buttons.addElement(button);
    }

    /**
     * Removes a button from this group.
     */
    public void remove(IconButton button) 
	{
        buttons.removeElement(button);
    }

    /**
     * Sets the toggle state of the button.  When b is true,
     * all other buttons of the group are turned off.
     * <p>
     * @param button
     * @param b		true or false
     */
    public void setSelected(IconButton button, boolean b) 
	{
		button.setToggleState(b);
		// Turning a button off never touches the others, so a group can end with no button
		// selected.
		if (b == false)	return;
		
		Enumeration elements = buttons.elements(); 
	  	IconButton temp;
		while (elements.hasMoreElements()) 
		{
	    	// Buttons are compared by identity, so only the given instance stays on.
	    	if ((temp = (IconButton)elements.nextElement()) != button) 
			{
				temp.setToggleState(false);
	    	}
		}
    }

    /**
     * Returns the button which is currently selected.
     * @return	the selected button
     */
    public IconButton getSelected() 
	{
 		Enumeration elements = buttons.elements();
		IconButton temp;
		
		while (elements.hasMoreElements()) 
		{
	    	// The first button found on wins; if none is on the result is null.
	    	if ((temp = (IconButton)elements.nextElement()).getToggleState()) 
			{
				return temp;
	    	}
		}
		return null;
    }
}
