/*
 * Loads the bundled license.txt into the inherited text area line by line and scrolls back to the
 * top; the first button hides the dialog and the second does nothing.
 */
package gui;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressWarnings("serial")
// Display software license in dialog
public class LicenseDialog extends TextAreaDialog {
	public LicenseDialog(Frame parent) {
		super(parent, true, false, false, 45, "License", null, "Close", null);
		BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/license.txt")));
		
		String line;
		
		try {
			while ((line = br.readLine()) != null)
				infoTextArea.append(line + "\n");
			br.close();
		} catch (IOException e) {
			// A read failure replaces any lines already appended with the error text.
			infoTextArea.setText("Error reading license text! " + e.getMessage());
		}
		
		// Moves the view back to the first line, since the appends leave the caret at the end.
		infoTextArea.setCaretPosition(0);
	}

	@Override
	protected void button1Action() {
		setVisible(false);
	}

	@Override
	protected void button2Action() {
		// No-op
		
	}
}
