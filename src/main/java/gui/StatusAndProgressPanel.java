package gui;

import data.ParsingIntermediateResult;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

import utils.Exitable;

public class StatusAndProgressPanel extends JPanel implements Exitable {

	private final String PROGRESS_BUSY_CARD = "busy";
	private final String PROGRESS_IDLE_CARD = "idle";
	private CardLayout progressCardLayout;
	private JTextArea messagesTextArea;
	private JPanel statusPanel;
	private MemoryInfoPanel memoryInfoPanel;
	private JPanel progressPanel;
	private JProgressBar mainProgressBar;
	
	public StatusAndProgressPanel() {
		setLayout(new BorderLayout(0, 0));
		
		messagesTextArea = new JTextArea();
		messagesTextArea.setRows(8);
		messagesTextArea.setText("Messages:\n");
		messagesTextArea.setEditable(false);
		messagesTextArea.setWrapStyleWord(true);
		messagesTextArea.setColumns(40);
		messagesTextArea.setFont(GUITools.WORKSPACE_TEXT_FONT);
		
		// Always scroll down to the bottom of the panel when
		// text is appended.
		((DefaultCaret)messagesTextArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
		scrollPane.setViewportView(messagesTextArea);
		
		statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout(0, 0));
		
		progressPanel = new JPanel();
		statusPanel.add(progressPanel, BorderLayout.CENTER);
		progressCardLayout = new CardLayout();
		progressPanel.setLayout(progressCardLayout);
		
		JLabel idleLabel = new JLabel("  Ready");
		progressPanel.add(idleLabel, PROGRESS_IDLE_CARD);
		
		mainProgressBar = new JProgressBar();
		mainProgressBar.setStringPainted(true);
		// Callers set values on the 0..MAX_PROGRESS scale through getProgressBar().
		mainProgressBar.setMaximum(ParsingIntermediateResult.MAX_PROGRESS);
		JPanel cardPanel = new JPanel();
		cardPanel.setLayout(new BorderLayout(0, 0));
		cardPanel.add(mainProgressBar, BorderLayout.CENTER);
		progressPanel.add(cardPanel, PROGRESS_BUSY_CARD);
		
		memoryInfoPanel = new MemoryInfoPanel();
		statusPanel.add(memoryInfoPanel, BorderLayout.EAST);
		
		add(scrollPane);
		add(statusPanel, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(500, 100));
	}
	
	/**
	 * Set if the program is currently busy or
	 * if it's idling (ready).
	 * 
	 * @param busy True for busy.
	 */
	public void setBusy(boolean busy) {
		// The idle card was added first, so "Ready" shows until setBusy(true).
		progressCardLayout.show(progressPanel, busy ? PROGRESS_BUSY_CARD : PROGRESS_IDLE_CARD);
	}
	
	/**
	 * Gets the current progress bar.
	 * 
	 * @return Progress bar.
	 */
	public JProgressBar getProgressBar() {
		return mainProgressBar;
	}
	
	/**
	 * Appends a message to be displayed
	 * in the log of this status panel.
	 * 
	 * @param s Message to append.
	 */
	public void addMessage(String s) {
		// No newline is added. Callers supply their own line breaks.
		messagesTextArea.append(s);
	}

	/**
	 * Removes all messages in the log.
	 */
	public void clearText() {
		// This also removes the initial "Messages:" header.
		messagesTextArea.setText("");
	}

	@Override
	public void exit() {
		// Cancels the memory timer so it stops posting label updates.
		memoryInfoPanel.stop();
	}
}
