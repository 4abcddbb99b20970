/*
 * Checks in the background for newer release notes and, only if some are found, fills and shows
 * the inherited text dialog. checkForUpdates runs the download on a SwingWorker thread and hands
 * the result to done on the event thread, where a null result leaves the dialog hidden. Download
 * opens the project page in the desktop browser, and Close disposes the dialog.
 */
package gui;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

public class UpdateDialog extends TextAreaDialog {
	
	public UpdateDialog(Frame owner) {
		super(owner, true, true, false, 15, "Update Available", "There is an update available", "Download", "Close");
	}
	
	public void checkForUpdates() {
		(new SwingWorker<String, Void>() {
			protected String doInBackground() throws Exception {
				URL url = new URL("http://downloads.example/HEVCAnalyzer/version.txt");
				BufferedReader entireWebPageInputStream = new BufferedReader(new InputStreamReader(url.openStream()));
				try {
				StringBuffer content = new StringBuffer();
				String line;
				boolean apply = false;
				
				// Every line is copied into the text, including lines before the first VERSION
				// line. A VERSION line above 1.0, such as 1.2, turns apply on. Once apply is on, a
				// VERSION line at 1.0 or below, such as 0.9, ends the read before that line is
				// copied.
				while ((line = entireWebPageInputStream.readLine()) != null) {
					if(line.startsWith("VERSION:")) {
						Pattern p = Pattern.compile("(\\d+)\\.(\\d+)");
						Matcher matcher = p.matcher(line);
						if (matcher.find()
								&& matcher.groupCount() >= 2) {
							int a = Integer.parseInt(matcher.group(1));
							int b = Integer.parseInt(matcher.group(2));
							if (a > 1 || (b > 0 && a == 1)) {
								apply = true;
							}
							if(apply && (a < 1 || (a == 1 && b <= 0))) {
								break;
							}
						}
					}
					content.append(line);
					content.append("\n");
				}
				content.insert(0, "URL: " + "http://downloads.example/HEVCAnalyzer" + "\n\n");
				return apply ? content.toString() : null;
				} finally {
					entireWebPageInputStream.close();
				}
			}
			
			protected void done(){
				try {
					// Any failure in the background download arrives here as an ExecutionException
					// and is ignored, so no dialog appears.
					String result = get();
					if(result != null) {
						infoTextArea.setText(result);
						UpdateDialog.this.display();
					}
				} catch (InterruptedException e) {}
				catch (ExecutionException e) {}
			}
		}).execute();		
	}

	@Override
	protected void button1Action() {
		try {
			// Browser errors, or a desktop that does not support browsing, are ignored without any
			// message.
			Desktop.getDesktop().browse(new URI ("http://downloads.example/HEVCAnalyzer"));
		} catch (IOException e) {
		} catch (URISyntaxException e) {
		} catch (UnsupportedOperationException e) {}
	}
	
	@Override
	protected void button2Action() {
		dispose();
	}
}
