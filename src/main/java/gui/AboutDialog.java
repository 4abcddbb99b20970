/*
 * Shows a fixed heading followed by each line of the bundled about.txt resource in the inherited
 * text area; the first button hides the dialog and the second does nothing.
 */
package gui;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressWarnings("serial")
public class AboutDialog extends TextAreaDialog {
	public AboutDialog(Frame parent) {
		super(parent, true, true, false, 45, "About", null, "Close", null);
		BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/about.txt")));
		
		infoTextArea.setText("NextGen Video Analyzer, version 1.0\n\n");
		
		String line;	
		try {
			while ((line = br.readLine()) != null) {	
				infoTextArea.append(line + "\n");	
			}
			br.close();
		} catch (IOException e) {
			// A read failure replaces everything shown so far, heading included, with the error
			// text.
			infoTextArea.setText("Error reading license text! " + e.getMessage());
		}
		
		// After the appends the caret sits at the end, so it is moved back to make the view open
		// at the top.
		infoTextArea.setCaretPosition(0);
	}

	@Override
	protected void button1Action() {
		setVisible(false);
	}

	@Override
	protected void button2Action() {
		// No op
		
	}
}
