package sts.drivers.cardholder;

/**
 * This class implements the Layers to comunticate with the Verifone Vx670IP
 */
public class VerifoneVx670IPDriver extends VerifoneVx610IPDriver
{

    /**
     * 
     * variant of a VX610 with more lines on the LCD.
     * 
     */

	protected int getDisplayRows()
	{
		return 7;
	}

    protected boolean isLarge(String displayText)
    {
    	// Text is large when it starts with \lf or has neither a \sf nor a \hf prefix.
    	return displayText.startsWith("\\lf") || !(displayText.startsWith("\\sf") || displayText.startsWith("\\hf"));
    }
    
    protected String prefixForDisplayedText(String displayText)
    {
    	if(isLarge(displayText))
    		return isSized(displayText)?"":"\\lf"; 
    	else return "";
    }

}
