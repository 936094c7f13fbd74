package unnamed;

import com.seltera.j2me.photouploader.UploaderMIDlet;

import javax.microedition.lcdui.Form;

/*
 * Form for log messages.
*/

public final class LogScreen{
	
	/**
	 * Shared single form; null until init is called, so getForm returns null before that.
	 */
	public static Form form = null;

     /** Inits the form.
     *
     * @param listener The command listener of the form
     */
    public static void init(UploaderMIDlet listener)
    {
        // The form offers only a back command, handled by the MIDlet passed in.
        form = new Form("Logger");
        form.addCommand(UploaderMIDlet.backCommand);
        form.setCommandListener(listener);
    }

    /**
    * Gets the form.
    *
    * @return The form value
    */
   public static Form getForm()
   {
       return form;
   }
}
