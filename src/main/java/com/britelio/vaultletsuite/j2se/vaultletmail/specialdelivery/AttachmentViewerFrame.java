/*
 * Shows one attachment in a window, either as an image in a centered label or as text in a
 * read-only editor pane, and puts whichever is current into a single scroll pane. For text,
 * callers set the content type first and then call showText; for images, they call setImage.
 * setContentType shows a source toggle only for "text/html", and that toggle switches the editor
 * between the rendered page and its markup. Button clicks and Enter presses reach the frame
 * through relay objects that call its package-private handlers. Closing hides and disposes the
 * frame.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.dialog.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * A frame that shows an attachment as text, html or image.
 */
public
class AttachmentViewerFrame extends JFrame
{

   /**
    * Type last passed to setContentType; toggleSource restores it when leaving the markup view.
    */
   private String contentType;

   /**
    * Only setImage reads it, to print a trace line.
    */
   private boolean debug;

   private JLabel imageLabel;

   private JScrollPane scrollPane;

   private JEditorPane editor;

   private JButton closeButton;

   private JToggleButton sourceToggle;

   /** Creates the frame. */
   public AttachmentViewerFrame()
   {

      // Must run first, because it creates closeButton, sourceToggle and centerPanel, which the
      // lines below use.
      this.initComponents();

      imageLabel = new JLabel();

      imageLabel.setHorizontalAlignment( JLabel.CENTER );

      imageLabel.setVerticalAlignment( JLabel.CENTER );

      // The one scroll pane whose viewport holds either imageLabel or editor; setImage and
      // showText choose which.
      scrollPane = new JScrollPane();

      editor = new JEditorPane();

      editor.setEditable( false );

      editor.setFont( new Font( "Dialog", Font.PLAIN, 14 ) );

      // Text color while setEditorEnabled(false) is in effect.
      editor.setDisabledTextColor( new Color(51, 51, 51) );

      this.centerPanel.add( scrollPane, BorderLayout.CENTER );

      closeButton.requestFocusInWindow();


   }

   public
   void setEditorEnabled( boolean enabled )
   {

      this.editor.setEnabled( enabled );

   }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents()
    {
        outerPanel = new JPanel();
        centerPanel = new JPanel();
        southPanel = new JPanel();
        buttonHolder = new JPanel();
        sourceToggle = new JToggleButton();
        closeButton = new JButton();

        // Closing from the title bar disposes the frame, matching closeWindow.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        outerPanel.setLayout(new BorderLayout());

        centerPanel.setLayout(new BorderLayout());

        outerPanel.add(centerPanel, BorderLayout.CENTER);

        southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // One row with a column per button, so both buttons get the same width.
        buttonHolder.setLayout(new GridLayout(1, 0));

        sourceToggle.setFont(new Font("Dialog", 0, 12));
        sourceToggle.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/Zoom16.png")));
        sourceToggle.setMnemonic((ResourceBundle.getBundle("SpecialDeliveryBundle").getString("view.source.button.mnemonic")).charAt(0));
        
        ResourceBundle bundle = ResourceBundle.getBundle("SpecialDeliveryBundle");
        sourceToggle.setText(bundle.getString("view.source.button.text"));
        // Clicks reach handleToggleAction, and key presses reach handleToggleKey, through these
        // relays.
        sourceToggle.addActionListener(new AttachmentViewerActionRelay( this ));
        sourceToggle.addKeyListener(new AttachmentViewerKeyAdapter( this ));

        buttonHolder.add(sourceToggle);

        closeButton.setFont(new Font("Dialog", 0, 12));
        closeButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/Close16.png")));
        closeButton.setMnemonic((ResourceBundle.getBundle("SpecialDeliveryBundle").getString("close.button.mnemonic")).charAt(0));
        
        closeButton.setText(bundle.getString("close.button.text"));
        closeButton.setToolTipText(bundle.getString("AttachmentViewerJFrame.btn_close.toolTipText"));
        // Clicks and Enter on the close button both end in closeWindow through these relays.
        closeButton.addActionListener(new AttachmentViewerDismissRelay( this ));
        closeButton.addKeyListener(new AttachmentViewerCloseKeyAdapter( this ));

        buttonHolder.add(closeButton);

        southPanel.add(buttonHolder);

        outerPanel.add(southPanel, BorderLayout.SOUTH);

        getContentPane().add(outerPanel, BorderLayout.CENTER);

        pack();
    }

   void handleToggleKey( KeyEvent evt )
   {

      // Only events that GuiUtils.isEnterKey accepts do anything; other keys are ignored.
      if( GuiUtils.isEnterKey( evt ) )
      {

         this.toggleSource();

      } // if

   } // handleToggleKey( evt )

    void   handleToggleAction( java.awt.event.ActionEvent evt )
    {

      this.toggleSource();

    } // handleToggleAction( evt )

    void   handleCloseKey( KeyEvent evt )
    {

      if( GuiUtils.isEnterKey( evt ) )
      {

         this.closeWindow();

      } // if


    } // handleCloseKey( evt )

    void   handleCloseAction( ActionEvent evt )
    {

      this.closeWindow();

    } // handleCloseAction( evt )

   public
   void closeWindow()
   {

      this.setVisible( false );

      this.dispose();

   } // closeWindow()

   

   public
   void setDebug( boolean debug )
   {

      this.debug = debug;

   } // setDebug( debug )

   public
   void setContentType( String contentType )
   {

      this.contentType = contentType;

      // When the type differs from the current one, the editor gets a new kit and an empty
      // document, so call this before showText; text set earlier is lost.
      editor.setContentType( this.contentType );

      // Only the exact string "text/html" matches; a type with parameters, such as "text/html;
      // charset=utf-8", hides the toggle.
      if( this.contentType.equals( "text/html" ) )
      {

         // These labels come from VaultletMailBundle, while initComponents took its labels from
         // SpecialDeliveryBundle.
         this.sourceToggle.setText(ResourceBundle.getBundle("VaultletMailBundle").getString("view.source.button.text"));

         this.sourceToggle.setMnemonic(ResourceBundle.getBundle("VaultletMailBundle").getString("view.source.button.mnemonic").charAt(0));

         // Unselected means the rendered view, so the next click switches to markup.
         this.sourceToggle.setSelected( false );

         this.sourceToggle.setVisible( true );

      }
      else // not hypertext...
      {

         this.sourceToggle.setVisible( false );

      }



   } // setContentType( contentType )

   public
   void setImage( Image image )
   {

      if( this.debug )
      {

         System.out.println( "setContent( image ) called..." );

      } // if

      // The label replaces the editor in the viewport; the editor keeps its text.
      this.imageLabel.setIcon( new ImageIcon( image ) );

      this.scrollPane.setViewportView( imageLabel );

   }


   public
   void showText( String htmlText )
   {

      editor.setText( htmlText );

      // Moves the caret to the start so the view opens at the top of the text.
      editor.setCaretPosition( 0 );

      this.scrollPane.setViewportView( editor );

   } // showText( htmlText )

   private
   void toggleSource()
   {

      String text = "";

      // After a click, the button is already in its new state, so selected means show markup.
      if( this.sourceToggle.isSelected() )
      {

         this.sourceToggle.setText(ResourceBundle.getBundle("VaultletMailBundle").getString("view.html.button.text"));

         this.sourceToggle.setMnemonic(ResourceBundle.getBundle("VaultletMailBundle").getString("view.html.button.mnemonic").charAt(0));

         // For html content, getText returns the markup, and setting it under text/plain shows
         // that markup literally; for example, bold "Hi" appears as "<b>Hi</b>" inside html and
         // body tags.
         text = this.editor.getText();

         editor.setText( "" );

         editor.setContentType( "text/plain" );

         editor.setText( text );

         text = "";

      }
      else
      {

         this.sourceToggle.setText(ResourceBundle.getBundle("VaultletMailBundle").getString("view.source.button.text"));

         this.sourceToggle.setMnemonic(ResourceBundle.getBundle("VaultletMailBundle").getString("view.source.button.mnemonic").charAt(0));

         text = this.editor.getText();

         editor.setText( "" );

         // Restores the type given to setContentType, so the markup set next is rendered again.
         editor.setContentType( contentType );

         editor.setText( text );

         text = "";

      }


   } // toggleSource()

    /**
     * outerPanel holds centerPanel (the content) in its center and southPanel (the buttons) at the
     * bottom.
     */
    private javax.swing.JPanel centerPanel;
    private javax.swing.JPanel southPanel;
    private javax.swing.JPanel buttonHolder;
    private javax.swing.JPanel outerPanel;

}
