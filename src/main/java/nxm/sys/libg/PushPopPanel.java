/*
 * Holds a display panel under a header strip with a centered title, an "X" button and a "V" button
 * that opens a popup options menu. Each action goes to the window that the display returns from
 * getMWindow, if there is one, by calling its pop method with a different argument. The
 * constructor adds one extra menu item per screen device. Opening the menu enables or disables the
 * items to match whether that window reports itself as popped. The title is stored in the label
 * and copied to the display.
 */
package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A standardized Panel that has the following components:
 * a title label
 * a Push-Pop button
 * an options button
 * a MidasDisplay
 *
 */
public class PushPopPanel extends javax.swing.JPanel {

    /** Creates new form PushPopPanel */
    public PushPopPanel() {
        // initComponents must run first because it creates every field used below. The display
        // then receives the label's placeholder text as its starting title.
        initComponents();
        midasDisplay.setTitle(getTitle());
        GraphicsDevice[] screenDevices =
                GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        // The screen items are appended after Push and Pop, so the menu order is Push, Pop, then
        // one item per device. Each listener captures its own device d and calls pop(1, d). It
        // does nothing while the display has no window.
        for (final GraphicsDevice d : screenDevices) {
            final JMenuItem jmi = new JMenuItem();
            jmi.setText("  Pop to " + d.getIDstring());
            jmi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MWindow mWin = midasDisplay.getMWindow();
                    if (mWin != null) {
                        mWin.pop(1, d);
                    }
                }
            });
            optionsMenu.add(jmi);
        }
    }

    public MidasDisplay getMidasDisplay() {
        return midasDisplay;
    }

    /**
     * Sets the title on both the label and the display so they stay in step. getTitle reads it
     * back only from the label.
     */
    public void setTitle(String txt) {
        titleLabel.setText(txt);
        midasDisplay.setTitle(txt);
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Every field is created here, before any listener or layout uses it. The popup menu is
        // never added to the panel; it appears only when the options button shows it.
        optionsMenu = new javax.swing.JPopupMenu();
        pushMenuItem = new javax.swing.JMenuItem();
        popMenuItem = new javax.swing.JMenuItem();
        midasDisplay = new MidasDisplay();
        jPanel1 = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        pushPopButton = new javax.swing.JButton();
        optionsButton = new javax.swing.JButton();

        pushMenuItem.setText("Push");
        pushMenuItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    pushMenuItemActionPerformed(evt);
                }
            }
        );

        optionsMenu.add(pushMenuItem);

        popMenuItem.setText("Pop");
        popMenuItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    popMenuItemActionPerformed(evt);
                }
            }
        );

        optionsMenu.add(popMenuItem);

        // Layout: the display fills the center, and the header strip sits north. Inside the strip
        // the title is centered, the "X" button is east and the "V" button is west.
        setLayout(new java.awt.BorderLayout());

        midasDisplay.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        add(midasDisplay, java.awt.BorderLayout.CENTER);

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel1.setLayout(new java.awt.BorderLayout());

        titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        titleLabel.setText("  ----  TITLE  ----  ");
        titleLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        titleLabel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        titleLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                titleLabelMousePressed(evt);
            }
        });

        jPanel1.add(titleLabel, java.awt.BorderLayout.CENTER);

        pushPopButton.setText("X");
        pushPopButton.setToolTipText("Push/Pop");
        pushPopButton.setBorderPainted(false);
        pushPopButton.setContentAreaFilled(false);
        pushPopButton.setFocusable(false);
        pushPopButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        pushPopButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    pushPopButtonActionPerformed(evt);
                }
            }
        );

        jPanel1.add(pushPopButton, java.awt.BorderLayout.EAST);

        optionsButton.setText("V");
        optionsButton.setToolTipText("Options");
        optionsButton.setBorderPainted(false);
        optionsButton.setContentAreaFilled(false);
        optionsButton.setFocusable(false);
        optionsButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        optionsButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    optionsButtonActionPerformed(evt);
                }
            }
        );

        jPanel1.add(optionsButton, java.awt.BorderLayout.WEST);

        add(jPanel1, java.awt.BorderLayout.NORTH);

    }

    /**
     * The "X" button passes -1 to pop. Like every handler here, it is skipped when the display has
     * no window.
     */
    private void pushPopButtonActionPerformed(ActionEvent evt) {
        MWindow mWindow = midasDisplay.getMWindow();
        if (mWindow != null) {
            mWindow.pop(-1);
        }
    }

    private void optionsButtonActionPerformed(ActionEvent evt) {
        // show options menu
        optionsMenu.show(optionsButton, 0, 0);
        // The menu is first shown at the button's origin and then moved to just below the button.
        // Screen coordinates are used for the move. getLocationOnScreen succeeds here because the
        // button is on screen when it is clicked.
        Point p = optionsButton.getLocationOnScreen();
        optionsMenu.setLocation(p.x, p.y + optionsButton.getHeight());
        MWindow mWindow = midasDisplay.getMWindow();
        if (mWindow != null) {
            // Push is enabled only while the window is popped; Pop and every per-screen item only
            // while it is not. With no window, the items keep whatever state they had last.
            boolean isPopped = mWindow.isPopped();
            // enable/disable options menu buttons
            for (Component mi : optionsMenu.getComponents()) {
                if (mi instanceof JMenuItem) {
                    JMenuItem jmi = (JMenuItem)mi;
                    if (jmi == pushMenuItem) {
                        jmi.setEnabled(isPopped);
                    } else {
                        jmi.setEnabled(!isPopped);
                    }
                }
            }
        }
    }

    /**
     * The Push item passes 0 to pop, and the Pop item below passes 1.
     */
    private void pushMenuItemActionPerformed(ActionEvent evt) {
        MWindow mWindow = midasDisplay.getMWindow();
        if (mWindow != null) {
            mWindow.pop(0);
        }
    }

    private void popMenuItemActionPerformed(ActionEvent evt) {
        MWindow mWindow = midasDisplay.getMWindow();
        if (mWindow != null) {
            mWindow.pop(1);
        }
    }

    private void titleLabelMousePressed(java.awt.event.MouseEvent evt) {
    }


    /**
     * Every field is assigned in initComponents and never reassigned.
     */
    private javax.swing.JPanel jPanel1;
    private MidasDisplay midasDisplay;
    private javax.swing.JButton optionsButton;
    private javax.swing.JPopupMenu optionsMenu;
    private javax.swing.JMenuItem popMenuItem;
    private javax.swing.JMenuItem pushMenuItem;
    private javax.swing.JButton pushPopButton;
    private javax.swing.JLabel titleLabel;
}
