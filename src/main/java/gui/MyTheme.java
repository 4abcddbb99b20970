/*
 * Ocean-based Metal theme whose control, user and menu text fonts all use
 * GUITools.DEFAULT_TEXT_FONT, each wrapped once in a FontUIResource so every getter call returns
 * the same instance.
 */
package gui;

import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.OceanTheme;

public class MyTheme extends OceanTheme {

	private final FontUIResource controlTextFont = new FontUIResource(GUITools.DEFAULT_TEXT_FONT);
	private final FontUIResource userTextFont = new FontUIResource(GUITools.DEFAULT_TEXT_FONT);
	private final FontUIResource menuTextFont = new FontUIResource(GUITools.DEFAULT_TEXT_FONT);

	@Override
	public FontUIResource getControlTextFont() {
		return controlTextFont;
	}
	
	@Override
	public FontUIResource getUserTextFont() {
		return userTextFont;
	}
	
	@Override
	public FontUIResource getMenuTextFont() {
		return menuTextFont;
	}
}
