/*
 * Builds a modal or modeless dialog around a read-only, scrollable text area, with an optional
 * description label above and up to two buttons below. Subclasses supply the button behaviour
 * through button1Action and button2Action, write their text into infoTextArea, then call display
 * to center and show the dialog. The constructor packs the layout, so display can use the final
 * size for centering.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public abstract class TextAreaDialog extends JDialog {
	
	protected JTextArea infoTextArea;
	
	protected abstract void button1Action();
	protected abstract void button2Action();

	public TextAreaDialog(Frame owner, boolean lineWrapping, boolean modal, boolean useCustomTitleBar, int textRows, String title, String description, String button1Title, String button2Title) {
		super(owner);
		
		setTitle(title);
		setModal(modal);
		
		// The decoration style only changes the title bar look; ERROR_DIALOG is used when
		// useCustomTitleBar is true.
		getRootPane().setWindowDecorationStyle(useCustomTitleBar ? JRootPane.ERROR_DIALOG : JRootPane.INFORMATION_DIALOG);		
		JPanel buttonPanel = new JPanel();
		
		//remap the esc key to keyStroke hack
		final KeyStroke escKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		
		final int  mapName = JComponent.WHEN_IN_FOCUSED_WINDOW;
		// Escape is bound at window level and fires a WINDOW_CLOSING event. It therefore acts like
		// the title bar close button and goes through the dialog's normal close handling rather
		// than hiding the window directly.
		Action mapAction = new AbstractAction()
		{
		    public void actionPerformed(ActionEvent ev)
		    {
		    	TextAreaDialog.this.dispatchEvent(new WindowEvent(TextAreaDialog.this, WindowEvent.WINDOW_CLOSING));
		    }
		};
		InputMap inputMap = getRootPane().getInputMap(mapName);
		inputMap.put(escKeyStroke, "close");
		getRootPane().getActionMap().put("close", mapAction);
		
		// A null title leaves that button out entirely, and its abstract action is then never
		// invoked.
		if(button1Title != null) {
			JButton bt = new JButton(button1Title);
			bt.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					button1Action();
				}
			});
			buttonPanel.add(bt);
		}
		
		if(button2Title != null) {
			JButton bt = new JButton(button2Title);
			bt.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					button2Action();
				}
			});
			buttonPanel.add(bt);
		}
		
		//info panel
		infoTextArea = new JTextArea(textRows, 80);
		infoTextArea.setEditable(false);

		if (lineWrapping) {
			infoTextArea.setLineWrap(true);
			infoTextArea.setWrapStyleWord(true);
		}

		JScrollPane scroller = new JScrollPane(infoTextArea);

		JPanel contentPabenl = new JPanel(new BorderLayout(10, 10));
		contentPabenl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		if(description != null)
			contentPabenl.add(new JLabel(description), BorderLayout.NORTH);
		contentPabenl.add(scroller, BorderLayout.CENTER);
		contentPabenl.add(buttonPanel, BorderLayout.SOUTH);

		setContentPane(contentPabenl);
		pack();
	}
	
	public void display() {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation(dim.width/2-this.getWidth()/2, dim.height/2-this.getHeight()/2);
		// Moving the caret to the start scrolls the view back to the top after text has been set.
		infoTextArea.setCaretPosition(0);
		setVisible(true);
	}
}
