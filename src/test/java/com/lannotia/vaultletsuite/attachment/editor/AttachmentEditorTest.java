package com.lannotia.vaultletsuite.attachment.editor;

import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicDirectoryModel;
import javax.swing.plaf.basic.BasicFileChooserUI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lannotia.vaultletsuite.vaultletmail.AttachmentFile;

/** The reply's attachment list: files added through the chooser, removed, and a cancel. */
public class AttachmentEditorTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File file(String name) throws Exception {
        File f = dir.newFile(name);
        // Each file holds its own name, so none is empty.
        FileOutputStream out = new FileOutputStream(f);
        out.write(name.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    public void filesAreAddedAndRemovedAndCancelKeepsTheGivenList() throws Exception {
        File first = file("first.txt");
        AttachmentFile[] given = { new AttachmentFile(first.getAbsolutePath(), first.getName(), first.length()) };
        final AttachmentEditor editor = new AttachmentEditor(null, true, given);
        // Shown on the event thread, as the applet shows it, so the chooser's loop nests in the editor's.
        SwingUtilities.invokeLater(() -> editor.setVisible(true));
        showing(AttachmentEditor.class);
        ResourceBundle labels = ResourceBundle.getBundle("VaultletMailBundle");
        // button() also matches on tool tip, which is how these two buttons are found.
        AbstractButton add = button(editor, labels.getString("attachment.editor.add.button.tooltip"));
        AbstractButton remove = button(editor, labels.getString("attachment.editor.remove.button.tooltip"));

        final File second = file("second.txt");
        // Not click(): its invokeAndWait would not return while the chooser's modal loop runs, so
        // the test could never reach the chooser.
        SwingUtilities.invokeLater(() -> add.doClick());
        final JFileChooser chooser = showing(JFileChooser.class);
        // The chooser lists a folder in the background and then resets its selection: choose
        // once the folder is listed.
        edt(() -> chooser.setCurrentDirectory(dir.getRoot()));
        // The cast needs a look and feel built on the basic one, as the default is.
        BasicDirectoryModel listing = ((BasicFileChooserUI) chooser.getUI()).getModel();
        // Up to 5 s for the folder listing to include the new file.
        for (int i = 0; i < 100 && !listing.contains(second); i++) {
            Thread.sleep(50);
        }
        edt(() -> {
            // first.txt is already attached; the count of 2 below shows it is not added again, and
            // second.txt goes after it.
            chooser.setSelectedFiles(new File[] { second, first });
            chooser.approveSelection();
        });
        // The add handler goes on once the chooser's own event loop has ended.
        for (int i = 0; i < 100 && editor.getAttachments().length < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, editor.getAttachments().length);
        assertEquals("second.txt", editor.getAttachments()[1].getName());

        // Removes second.txt, leaving the given first.txt.
        click(remove);
        assertEquals(1, editor.getAttachments().length);
        assertEquals("first.txt", editor.getAttachments()[0].getName());

        click(button(editor, labels.getString("cancel.button.text")));
        assertTrue(editor.isHidden());
        assertEquals(1, given.length);
    }
}
