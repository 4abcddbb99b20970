/*
 * Shows one picture as a bordered tile that a CardLayout switches between a thumbnail card and a
 * size-bar card. The thumbnail card starts with a placeholder label and top and bottom captions.
 * updateImg later swaps the placeholder for the rendered image unless the picture was marked
 * undecodable. setSizeMode switches cards and the preferred size, and the size bar scales its
 * height against a maxSize that setMaxSize sets for every panel.
 */
package gui;

import data.Picture;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class ThumbnailPanel extends JPanel {

	private static final Border SELECTED_BORDER = new LineBorder(GUITools.THUMBNAIL_BORDER_SELECTED_COLOR, 2);
	private static final Border NORMAL_BORDER = new LineBorder(GUITools.THUMBNAIL_BORDER_COLOR, 2);
	private static final int BAR_HEIGHT = 120;
	private static final int BAR_WIDTH = 40;
	
	private BufferedImage thumbnailImage;
	private JLabel placeholderLabel;
	private Picture picture;
	private JPanel thumbContentPanel;
	private JPanel sizeBar;
	private CardLayout cl;
	private static String THUMB = "Thumbnail";
	private static String SIZEBAR = "Size bar";
	private boolean undecodable = false;
	private boolean sizeMode = false;
	/**
	 * This is static, so one setMaxSize call rescales the bars of all panels alike. It is measured
	 * in bits, matching getCompressedSizeInBits.
	 */
	private static int maxSize = 50000;
	
	public int getIdx() {
		return picture.getDecodeIndex();
	}
	
	public ThumbnailPanel(Picture picture) {
		
		this.picture = picture;
		setBorder(ThumbnailPanel.NORMAL_BORDER);
     	setLayout(this.cl = new CardLayout());
		
		thumbContentPanel = new JPanel(new BorderLayout(0, 0));
		placeholderLabel = new JLabel("Click to decode");
		placeholderLabel.setHorizontalAlignment(JLabel.CENTER);
		placeholderLabel.setVerticalAlignment(JLabel.CENTER);
		placeholderLabel.setPreferredSize(new Dimension(130, 70));
     	thumbContentPanel.add(placeholderLabel, BorderLayout.CENTER);
     	
     	String text = picture.getThumbnailBottomText();
     	if(text != null) {
			JLabel bottomLabel = new JLabel(text);
			bottomLabel.setFont(GUITools.WORKSPACE_TEXT_FONT);
			thumbContentPanel.add(bottomLabel, BorderLayout.SOUTH);
     	}
     	
     	text = picture.getThumbnailTopText();
     	JLabel topLabel = new JLabel(text);   
		topLabel.setHorizontalAlignment(JLabel.CENTER);
		thumbContentPanel.add(topLabel, BorderLayout.NORTH);
     	
		// Pictures known to be undecodable get the error text from the start, and updateImg then
		// leaves the placeholder in place.
		if(!picture.isDecodable()) {
			markAsUndecodable();
		}
		
 		this.add(thumbContentPanel, THUMB);
 		
		sizeBar = new JPanel() {
			
			@Override
			protected void paintComponent(Graphics g) {
				g.setColor(GUITools.SIZE_BAR_COLOR);
				int size = picture.getCompressedSizeInBits();
				// The height in pixels is proportional to size. With the default maxSize of 50000,
				// a 25000-bit picture gets a 60-pixel bar drawn up from the bottom edge.
				int height = size * BAR_HEIGHT / maxSize;

				g.fillRect(0, this.getHeight() - height, BAR_WIDTH, height);
				g.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
				g.setColor(this.getForeground());

				String sizeText;
				// Sizes show as bytes, rounded kilobytes or rounded megabytes. 6400 bits is 800
				// bytes and shows "800b". 12288 bits is 1536 bytes, and (1536+512)>>10 = 2 shows
				// "2k". For 3,000,000 bytes, half a megabyte is added before the shift by 20,
				// which shows "3M".
				int kbytes = ((size >> 3) + 512) >> 10;
				if((size >> 3) < 1024) {
					sizeText = (size >> 3) + "b";
				} else if (kbytes > 1024) {
					sizeText = (((size >> 3) + (512 << 10)) >> 20) + "M";
				} else {
					sizeText = kbytes + "k";
				}	
				Rectangle2D rect = g.getFontMetrics().getStringBounds(sizeText, g);
				g.drawString(sizeText, (int)(this.getWidth() - rect.getWidth()) / 2, (int)(this.getHeight() - rect.getHeight()));
			}
			
		};
 		this.add(sizeBar, SIZEBAR);
 		cl.show(this, THUMB);
	}
	
	public void setSelected(boolean selected) {
		setBorder(selected ? SELECTED_BORDER : NORMAL_BORDER);
		repaint();
	}
	
	public Picture getPic() {
		return picture;
	}
	
	public void markAsUndecodable() {		
		placeholderLabel.setText("Not Decodable");
		placeholderLabel.setForeground(GUITools.ERROR_COLOR);
		undecodable = true;
		this.repaint();
	}
	
	public void setSizeMode(boolean sizeMode) {
		this.sizeMode = sizeMode;
		cl.show(this, sizeMode ? SIZEBAR : THUMB);
	}
	
    @Override
	public Dimension getPreferredSize() {
		// In size mode the tile shrinks to the bar's fixed 40 by 120 size; otherwise the card
		// layout's preferred size is used.
		if(this.sizeMode) {
			return new Dimension(BAR_WIDTH, BAR_HEIGHT);
		} else return super.getPreferredSize();
    }
    
	public void updateImg() {
		if (undecodable)
			return;
		// A null thumbnail means there is nothing to show yet, so the placeholder stays.
		BufferedImage thmb = picture.getRGBThumbnail(120, 20);
		if (thmb == null) {
			return;
		}

		thumbnailImage = thmb;
		
		// The image is painted at the top-left corner at its own size, and the panel asks for
		// exactly that size.
		JPanel imgPanel = new JPanel() {
			protected void paintComponent(Graphics g) {
				g.drawImage(thumbnailImage, 0, 0, null);
			};
			public Dimension getPreferredSize() {
				return new Dimension(thumbnailImage.getWidth(),
						thumbnailImage.getHeight());
			}
		};
		
		thumbContentPanel.remove(placeholderLabel);
		thumbContentPanel.add(imgPanel, BorderLayout.CENTER);
	}
	
	public static void setMaxSize(int maxSize) {
		ThumbnailPanel.maxSize = maxSize;
	}
	
}
