/*
 * Provides a black panel that holds one MWindow. add() attaches the window's panel, sizes it to
 * this display and refreshes it, and resize events keep the window matching while its panel is
 * visible. When no child is present, painting shows only a prompt to close the popup.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;

public class MidasDisplay extends MJPanel {
	private static final long serialVersionUID = 2012020910311L;
	public MidasDisplay() {
		this("MidasDisplay");
	}

	// Must allow this to be called by subclasses
	protected MidasDisplay(String title) {
		super(title);
		setBackground(Color.black);
		setForeground(Color.red);
		setSize(100, 100);
		setPreferredSize(new Dimension(100, 100));
		setLayout(new GridLayout(1, 1));

		// The display listens to its own component events so that componentResized below runs.
		addComponentListener(this);

		Theme.initialize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nxm.sys.libg.MJPanel#paintComponent(java.awt.Graphics)
	 */
	public void paintComponent(Graphics g) {
		if (this.getComponents().length == 0) {
			paintComponentBasic(g, getTitle() + ": Close " + "Popup "
					+ "to push back into panel");
			return;
		} else {
			super.paintComponent(g);
		}
	}

	void add(MWindow window) {
		// A window without an MW reference is made to point at itself before it is installed.
		if (window.MW == null) {
			window.MW = window;
		}

		setMWindow(window);

		window.setSize(getWidth(), getHeight());
		add(window.panel);
		window.process("REFRESH", 0);
	}

	public void componentResized(ComponentEvent e) {
		if (MW != null && MW.isPanelVisible()) {
			MW.setSize(getWidth(), getHeight());
		}
	}

	public String toString() {
		return getClass().getName();
	}

}
