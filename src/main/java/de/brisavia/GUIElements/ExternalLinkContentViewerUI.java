package de.brisavia.GUIElements;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;

import javax.help.JHelpContentViewer;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * The standard user interface for the content viewer so that a link to an
 * external site opens up a web browser instead of trying to load the page
 * in the Jpanel
 * 
 */
public class ExternalLinkContentViewerUI extends BasicContentViewerUI {
	
	/**
   * the version number
   */
  private static final long serialVersionUID = 1L;

	//create a ExternalLinkContentViewerUI
	public ExternalLinkContentViewerUI(JHelpContentViewer b) {
		// The text/html kit below replaces the default one even when default.css cannot be read,
		// so pages then render with the kit's own styles.
		super(b);
		
		HTMLEditorKit myHTMLEditorKit = new HTMLEditorKit();
		
		try {
		  
	    // default.css is resolved against the working directory of the process; if it is missing
	    // or unreadable, the catch below handles it.
	    FileInputStream is = new FileInputStream(new File("default.css"));
	    System.out.println("is " + is);
	    if(is != null) {
	      StyleSheet styleSheet = new StyleSheet();
	      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	      try {
	        styleSheet.loadRules(reader, null);
	      } finally {
	        reader.close();
	      }
	      myHTMLEditorKit.setStyleSheet(styleSheet);
	    }
		  
		} catch (Exception e) {
		  System.out.println("Failed to load new default style sheet");
		}
		setEditorKit("text/html", myHTMLEditorKit);
	}



	//static method to create the ui
	public static ComponentUI createUI(JComponent c) {
		// Swing calls this factory with the component this UI is for; anything other than a
		// JHelpContentViewer fails the cast.
		return new ExternalLinkContentViewerUI((JHelpContentViewer)c);
	}    



	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		//if a link update is detected
		if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
			//instance desktop
			try {
				// Any failure in this block, such as a URL that is not a valid URI, is swallowed,
				// and the link goes to the default handling below.
				URL u = e.getURL();
				Desktop desktop = Desktop.getDesktop();
				//check if desktop is supported and if it is, attempt to open website in
				//the browser
				if(Desktop.isDesktopSupported()){
					// Only http, https and ftp links go to the browser; the return after browsing keeps
					// the viewer from also loading the page itself.
					if((u.getProtocol().equalsIgnoreCase("http")
							|| u.getProtocol().equalsIgnoreCase("https")
							|| u.getProtocol().equalsIgnoreCase("ftp"))
							&& desktop.isSupported(Desktop.Action.BROWSE) ){
						URI uri = u.toURI();
						//attempt to open link
						Desktop.getDesktop().browse(uri);
						
						return;
					}
					if (u.getProtocol().equalsIgnoreCase("mailto")
							&& desktop.isSupported(Desktop.Action.MAIL)){
						URI uri = u.toURI();
						desktop.mail(uri);
						return;
					}
				}

			} catch (Throwable t) {/* continue */      
			}
		}


		//if all else fails, and you need to continue working like normal
		super.hyperlinkUpdate(e);

	}
}
