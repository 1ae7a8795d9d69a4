/*
 * A JDialog base that binds the Escape key to a CloseAction in every constructor and keeps a flag,
 * set by closeDialog, that isHidden reports after the dialog is made invisible; subclasses supply
 * dismiss.
 */
package com.lannotia.dialog;

import java.awt.event.KeyEvent;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public abstract class EscapableDialog extends JDialog {
    public KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
    boolean escapeEnabled = true;
    boolean hidden = false;

    public EscapableDialog(JApplet parent, boolean modal) {
        // The applet is not passed on, so the dialog gets no owner window.
        super(((JFrame) null), modal);
        bindEscapeKey();
    }

    public EscapableDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        bindEscapeKey();
    }

    public EscapableDialog(JDialog parent, boolean modal) {
        super(parent, modal);
        bindEscapeKey();
    }

    /**
     * Field initializers such as escapeKey run before the constructor body, so the key exists
     * here; WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus.
     */
    private void bindEscapeKey() {
        CloseAction closeAction = new CloseAction(this);
        JRootPane rootPane = getRootPane();
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = rootPane.getActionMap();

        inputMap.put(escapeKey, "escape");
        actionMap.put("escape", closeAction);
    }

    public void closeDialog(boolean hidden) {
        this.hidden = hidden;
        setVisible(false);
    }

    public boolean isHidden() {
        return hidden;
    }
    
    public abstract void dismiss();
}
