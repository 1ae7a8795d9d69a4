package com.lannotia.vaultletsuite.attachment.editor;

import com.lannotia.dialog.GuiUtils;
import com.lannotia.platform.PlatformInfo;
import com.lannotia.vaultletsuite.ui.BaseDialog;
import com.lannotia.vaultletsuite.ui.BaseFrame;
import com.lannotia.vaultletsuite.vaultletmail.AttachmentFile;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;

/**
 * Simple dialog which allows the user to select file handles for attachments to append to their message
 */
public class AttachmentEditor extends BaseDialog
{
    private boolean verbose=true;
    /**
     * The model used to contain our list of AttachmentFile objects.
     */
    DefaultListModel attachmentModel;

    /**
     * The last directory we were in (so we can get you to the most likely start point the 2nd time around...).
     */
    private String lastDirectory=null;

    /**
     * Constructor.
     * @param parent Parent frame
     * @param modal true if the dialog is modal
     * @param attachments An array of AttachmentFile objects to display in the list
     */
    public AttachmentEditor(BaseFrame parent,boolean modal,AttachmentFile[] attachments){
        super(parent,modal);
        // The components must exist before setupOrientation and the model code below use them.
        buildUi();

        // Orientation is applied after buildUi, because it replaces the bottom panel's layout that
        // buildUi set.
        setupOrientation();
        attachmentModel = new DefaultListModel();
        // A null array throws here; an empty array leaves OK and Remove disabled.
        for (int ii = 0; ii < attachments.length; ii++){
            attachmentModel.addElement(attachments[ii]);
        }
        attachmentList.setModel(attachmentModel);
        // Selects the last entry and enables OK and Remove only when the list starts non-empty.
        updateButtonStates();

        ListDoubleClickListener listDoubleClickListener =
                new ListDoubleClickListener(this);
        attachmentList.addMouseListener(listDoubleClickListener);

        // the base dialog's message label is not used here
        messageLabel.setVisible(false);

        // Initial focus goes to Add, the only action available while the list is empty.
        addButton.requestFocus();

        // clear mnemonics for RU case and for Mac
        if (PlatformInfo.isMacOsX() ||
              Locale.getDefault().getLanguage().equals("ru"))
            GuiUtils.clearMnemonics(this);
    }

    /**
      * Mirrors the dialog for right-to-left languages.
      */
    private void setupOrientation(){
      // Support for RTL languages
      if(GuiUtils.isRtlLanguage()){
        this.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        // Left alignment in RTL mirrors the default right-aligned button row.
        bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      }
    }

    private void buildUi(){
      //List with added attachments
    	listLabel = new JLabel();
    	listScrollPane = new JScrollPane();
    	attachmentList = new JList();

      //Panel containing buttons: Add, Finish, Cancel
    	bottomPanel = new JPanel();
    	buttonPanel = new JPanel();
    	addButton = new JButton();
    	removeButton = new JButton();
    	okButton = new JButton();
    	cancelButton = new JButton();

      // Closing by the window box is handled by WindowCloseListener, which closes the dialog with
      // true as Cancel does.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowCloseListener(this));
      getContentPane().setLayout(new GridBagLayout());

      // fill "Attachments" label - above attachment list
      listLabel.setDisplayedMnemonic(
        ResourceBundle.getBundle("VaultletMailBundle").getString("attachment.editor.attachment.list.mnemonic").charAt(0));
      listLabel.setFont(new java.awt.Font("Verdana", java.awt.Font.PLAIN,12));
      listLabel.setLabelFor(attachmentList);
      final ResourceBundle bundle =
        ResourceBundle.getBundle("VaultletMailBundle");
        listLabel.setText(bundle.getString("attachment.editor.attachment.list.label"));
      final java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();

      gridBagConstraints3.gridx = 0;
      gridBagConstraints3.gridy = 0;
      gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints3.insets = new java.awt.Insets(16, 16, 0, 16);
      getContentPane().add(listLabel, gridBagConstraints3);

      // attachment list (with the paths added)
      attachmentList.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
      // Single selection keeps removeSelected working on exactly one index.
      attachmentList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
      attachmentList.addKeyListener(new ListKeyListener(this));

      attachmentList.addListSelectionListener(new AttachmentSelectionListener(this));
      listScrollPane.setViewportView(attachmentList);

      final java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
      gridBagConstraints.weightx = 0.5;
      gridBagConstraints.weighty = 0.5;
      gridBagConstraints.insets = new java.awt.Insets(4, 16, 0, 16);
      getContentPane().add(listScrollPane, gridBagConstraints);

      // bottom panel that the user can "add", "remove" and press OK / Cancel
      bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      // Zero columns with one row puts all buttons in one row with equal widths.
      buttonPanel.setLayout(new GridLayout(1, 0));

      //Add button
      addButton.setIcon(
        new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/More16.png")));
      addButton.setToolTipText(bundle.getString("attachment.editor.add.button.tooltip"));

      addButton.addActionListener(new AddButtonListener(this));

      addButton.addKeyListener(new AddKeyListener(this));
      buttonPanel.add(addButton);

      //Remove button
      removeButton.setIcon(
        new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/Less16.png")));
      removeButton.setToolTipText(bundle.getString("attachment.editor.remove.button.tooltip"));
      // Remove and OK start disabled; updateButtonStates enables them once the list has entries.
      removeButton.setEnabled(false);
      removeButton.addActionListener(new RemoveButtonListener(this));

      removeButton.addKeyListener(new RemoveKeyListener(this));
      buttonPanel.add(removeButton);

      //Ok button
      okButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
      okButton.setIcon(
        new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/Okay16.png")));
      okButton.setMnemonic(ResourceBundle.getBundle("VaultletMailBundle").
        getString("okay.button.mnemonic").charAt(0));
      okButton.setText(bundle.getString("okay.button.text"));
      okButton.setToolTipText(bundle.getString("attachment.editor.finish.button.tooltip"));
      okButton.setEnabled(false);
      okButton.addActionListener(new OkButtonListener(this));
      okButton.addKeyListener(new OkKeyListener(this));
      buttonPanel.add(okButton);

      //Cancel button
      cancelButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
      cancelButton.setIcon(
        new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/Close16.png")));
      cancelButton.setMnemonic(ResourceBundle.getBundle("VaultletMailBundle").
        getString("cancel.button.mnemonic").charAt(0));
      cancelButton.setText(bundle.getString("cancel.button.text"));
      cancelButton.setToolTipText(bundle.getString("attachment.editor.cancel.button.tooltip"));
      cancelButton.addActionListener(new CancelButtonListener(this));

      cancelButton.addKeyListener(new CancelKeyListener(this));
      buttonPanel.add(cancelButton);
      bottomPanel.add(buttonPanel);

      final java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
      gridBagConstraints2.gridx = 0;
      gridBagConstraints2.gridy = 2;
      gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
      gridBagConstraints2.insets = new java.awt.Insets(8, 16, 16, 16);
      getContentPane().add(bottomPanel, gridBagConstraints2);

      // Sizes the dialog to the preferred sizes of the components added above.
      pack();
    }

    void onWindowClosing(WindowEvent e){
      // The close box closes with true, the same argument Cancel and dismiss pass.
      closeDialog(true);
    }
    void onAddKey(KeyEvent e){
      if(isEnterKey(e))
          chooseAttachments();
    }
    void onAddClicked(ActionEvent e){
      chooseAttachments();
    }
    void onRemoveKey(KeyEvent e){
      if(isEnterKey(e))
          removeSelected();
    }
    void onRemoveClicked(ActionEvent e){
      removeSelected();
    }
    void onOkKey(KeyEvent e){
      if(isEnterKey(e))
          closeDialog(false);
    }

    final void onCancelKey(KeyEvent e){
      if(isEnterKey(e))
        closeDialog(true);          //Abort the dialog
    }

    final void focusOkOrCancel(KeyEvent e){
      if(isEnterKey(e)) // move focus to OK, or to Cancel while OK is disabled
        if(okButton.isEnabled())
            okButton.requestFocus();
        else
            cancelButton.requestFocus();
    }

    void onSelectionChanged(ListSelectionEvent e){}
    void onOkClicked(ActionEvent e){
      closeDialog(false);
    }
    void onCancelClicked(ActionEvent e){ //Abort the dialog
      closeDialog(true);
    }


    @Override
    public void dismiss(){
     // Closing from outside is treated like Cancel and passes true.
     closeDialog(true);
    }
    /**
     * For debugging purposes...
     */
    public void setVerbose(boolean verbose){
        this.verbose=verbose;
    }

    /**
     * Set the last directory we were in so that the next time user opens this up,
     * we take them close to where they were last time.  If set to null, we remove
     * hint as to where they should be...
     */
    public void setLastDirectory(String lastDirectory){
        this.lastDirectory=lastDirectory;
    }

    /**
     * Method to get the new directory we were in, for caching purposes...
     * @return the last directory, or null if none is known
     */
    public String getLastDirectory(){
        return lastDirectory;
    }

    /**
     * Removes the selected attachment file, and resets the Remove button state.
     * Works in the UI...
     */
    private void removeSelected(){
        // With no selection (a control-click clears it) nothing is removed; the branch below then
        // selects the last entry.
        if (attachmentList.getSelectedIndex() != -1)
            attachmentModel.remove(attachmentList.getSelectedIndex());
        if (attachmentModel.getSize() == 0)
            removeButton.setEnabled(false);
        else {
            // Reselects the last entry so that repeated Remove presses work backwards through the
            // list.
            attachmentList.setSelectedIndex(attachmentModel.getSize()-1);
        }
    }

    /**
     * Returns the attachments we have in the model list....
     * @return AttachmentFile[]
     */
    public AttachmentFile[] getAttachments(){
        if(verbose)
            System.out.println("getAttachments() called...");
        // The array is sized from the model at the time of the call; an empty list gives a
        // zero-length array, not null.
        AttachmentFile[] attachments = new AttachmentFile[attachmentModel.getSize()];
        if(verbose)
            System.out.println("AttachmentFile[].length ["+attachments.length+"]");
        for(int ii=0;ii<attachments.length;ii++){
            // The model only ever receives AttachmentFile objects, so this cast holds.
            attachments[ii]=(AttachmentFile)attachmentModel.getElementAt(ii);
        }
        return attachments;
    }

    private JButton addButton;
    private JButton cancelButton;
    private JButton okButton;
    private JButton removeButton;
    private JScrollPane listScrollPane;
    private JLabel listLabel;
    private JList attachmentList;
    private JPanel buttonPanel;
    private JPanel bottomPanel;

    /**
     * Internal method to get the new attachment files which the user wishes to add to the
     * list of outgoing attachments for a draft message.
     */
    final void chooseAttachments(){
        if(verbose)
            System.out.println("getNewAttachment() called...");
        JFileChooser fileChooser = new JFileChooser();
        // position the chooser in the middle of the screen
        Dimension screenSize = getUsableScreenSize();
        // The chooser has not been shown yet, so its width and height may still be zero and it is
        // centred by its corner.
        fileChooser.setLocation((screenSize.width/2) - fileChooser.getWidth()/2,
                                (screenSize.height/2) - fileChooser.getHeight()/2);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // With multi-selection, getSelectedFiles below returns every chosen file.
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setDialogTitle(java.util.ResourceBundle.getBundle("VaultletMailBundle").getString("attachment.editor.file.selector.title"));

        // don't set current directory if value is null
        if(lastDirectory!=null)
            fileChooser.setCurrentDirectory(new File(lastDirectory));

        // Support for RTL languages
        if(GuiUtils.isRtlLanguage())
          fileChooser.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);

        // Cancelling or closing the chooser leaves the list, the buttons and lastDirectory
        // unchanged.
        int choice=fileChooser.showOpenDialog(this);
        if (choice == JFileChooser.APPROVE_OPTION){

            File[] selectedFiles=fileChooser.getSelectedFiles();
            // store the last directory used
            lastDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
            AttachmentFile[] selectedAttachments = new AttachmentFile[selectedFiles.length];
            for(int aa=0;aa<selectedFiles.length;aa++){
                selectedAttachments[aa] = new AttachmentFile(selectedFiles[aa].getAbsolutePath(),
                                                          selectedFiles[aa].getName(),
                                                          selectedFiles[aa].length());
            }
            for (int i = 0; i<selectedAttachments.length; i++){
                //Make sure we're getting a non-empty regular file then make sure we don't already have it in our list...
                if(!(selectedAttachments[i].isFile())||(containsAttachment(selectedAttachments[i]))||(selectedAttachments[i].length()<=0)){
                    // Only exact zero length raises an alert; a directory or a duplicate is
                    // skipped silently.
                    if (selectedAttachments[i].length()==0) {
                        //no 0 length files allowed
                        String filename = selectedAttachments[i].getName();
                        if(verbose)
                            System.out.println("zero length attachment name ["+filename+"]");

                        // The file name fills the first placeholder of the bundle message.
                        Object[] msgArgs = new Object[]{
                            filename
                        };
                        showAlert(MessageFormat.format(ResourceBundle.getBundle("VaultletMailBundle").
                                                     getString("attachment.editor.no.zero.length.files.allowed.msg"),
                                                     msgArgs),
                                  ResourceBundle.getBundle("VaultletMailBundle").
                                                     getString("attachment.editor.no.zero.length.files.allowed.title"),
                                  true);
                    } else {
                        //Looks like either the selected attachment isn't a file, or we already have it....
                        if(verbose)
                            System.out.println("attachments["+i+"] ["+selectedAttachments[i].getAbsolutePath()+"] is already in list (or is a directory).  NOT adding it.");
                    }

                } else {
                    //We have a new file and it is a file, so add it...
                    attachmentModel.addElement(selectedAttachments[i]);
                }
            }
            // Moves the selection to the newest entry and enables OK and Remove if anything is
            // listed.
            updateButtonStates();
        }
        if(verbose)
            System.out.println("getNewAttachment() called... DONE!");
    }

    /**
     * Internal method to return true if we are already in the list....
     * @param fileHandle the attachment to look for, compared by absolute path ignoring case
     */
    private boolean containsAttachment(AttachmentFile fileHandle){
        for(int ii=0;ii<attachmentModel.getSize();ii++){
            AttachmentFile tempAttachment = (AttachmentFile)attachmentModel.get(ii);
            // Paths that differ only in case count as the same file, so with two of them only the
            // first is kept.
            if (tempAttachment.getAbsolutePath().equalsIgnoreCase(fileHandle.getAbsolutePath()))
                return true;
        }
        return false;
    }

    /**
     * Set the selected index back to the last one in case the user attaches multiple files, so
     * you can have the click Remove and it does the LAST file in their selection...
     */
    private void updateButtonStates(){
        // Each change selects the last entry, so Remove removes the most recent file first.
        if (attachmentList.getModel().getSize()>0){
            attachmentList.setSelectedIndex(attachmentModel.getSize()-1);
            removeButton.setEnabled(true);
            okButton.setEnabled(true);
        } else {
            // With an empty list, -1 clears the selection, and OK and Remove are disabled so that
            // neither can act on nothing.
            attachmentList.setSelectedIndex(-1);
            removeButton.setEnabled(false);
            okButton.setEnabled(false);
        }
    }
}
