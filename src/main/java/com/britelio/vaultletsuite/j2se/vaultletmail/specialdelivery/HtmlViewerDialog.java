/*
 * Shows html text in a read-only text pane inside a modal dialog and reacts to the links in it. A
 * HyperlinkForwarder passes link events to handleHyperlink. Hovering over a link shows its address
 * in the message area, and moving off it clears that area. Activating a link opens it in an
 * external browser while useExternalBrowser is set, as it is at construction; otherwise the link
 * is loaded into the same pane. The close button's listener and key adapter, and dismiss, all end
 * in closeDialog(true). The constructor builds the components first, then mirrors the layout for
 * right-to-left languages, and loads the message bundles last.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.platform.BrowserLauncher;
import com.lannotia.platform.PlatformException;
import com.lannotia.platform.PlatformInfo;
import com.lannotia.dialog.GuiUtils;
import com.lannotia.vaultletsuite.ui.BaseDialog;
import com.lannotia.vaultletsuite.ui.ConsoleLogger;
import com.lannotia.vaultletsuite.SuiteConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

/**
 * A modal dialog that shows html text and follows the links in it.
 */
public
class HtmlViewerDialog extends BaseDialog
{

   /**
    * When set, link failures are also printed to standard output.
    */
   boolean debug;

   /**
    * Chooses between BrowserLauncher and loading the link into textPane; starts true.
    */
   private boolean useExternalBrowser = true;

   private HyperlinkForwarder hyperlinkHandler = null;

   /**
    * VaultletMailBundle strings for status and alert text; null until the constructor's last lines
    * run, so handleHyperlink needs a fully built dialog.
    */
   ResourceBundle messages = null;

   private ResourceBundle labels = null;


    /** Creates the dialog. */

   public HtmlViewerDialog( JApplet applet, boolean modal )
   {

      super( applet, modal );
      // initComponents calls setModal(true), so the dialog ends up modal even when modal is false.
      initComponents();

      // Uses the panels that initComponents creates, so it has to come after it.
      applyRightToLeftOrientation();

      // Set once here, so every later showHtml call renders its text as html.
      this.textPane.setContentType( "text/html" );

      if( PlatformInfo.isMacOsX() )
      {
         GuiUtils.clearMnemonics( this );
      }

      messages  = ResourceBundle.getBundle( "VaultletMailBundle" );
      labels   = ResourceBundle.getBundle( "SpecialDeliveryBundle" );

   }

   private
   void applyRightToLeftOrientation()
   {

      if( ConsoleLogger.isRightToLeft() )
      {
         contentPanel.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);

         // initComponents places the buttons on the right; a mirrored layout places them on the
         // left instead.
         bottomPanel.setLayout( new FlowLayout( FlowLayout.LEFT ) );
      }

   }


    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents()
    {
        contentPanel = new JPanel();
        scrollPane = new JScrollPane();
        textPane = new JTextPane();
        bottomPanel = new JPanel();
        buttonHolder = new JPanel();
        closeButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setModal(true);
        contentPanel.setLayout(new BorderLayout());

        // The pane never scrolls sideways.
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        textPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        textPane.setEditable(false);
        textPane.setFont(new Font("Lucida Sans", 0, 12));
        // Text stays black even while setViewEnabled(false) has disabled the pane.
        textPane.setDisabledTextColor(new Color(0, 0, 0));
        // Link events from the pane come back to handleHyperlink through this forwarder.
        textPane.addHyperlinkListener(new HyperlinkForwarder( this ));
        scrollPane.setViewportView(textPane);

        contentPanel.add(scrollPane, BorderLayout.CENTER);

        bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        buttonHolder.setLayout(new GridLayout(1, 0));

        closeButton.setFont(new Font("Dialog", 0, 12));
        closeButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/Hide16.png")));
        closeButton.setMnemonic((ResourceBundle.getBundle("SpecialDeliveryBundle").getString("HtmlViewerDialog.btn_close.mnemonic")).charAt(0));
        
        ResourceBundle bundle = ResourceBundle.getBundle("SpecialDeliveryBundle");
        closeButton.setText(bundle.getString("HtmlViewerDialog.btn_close.text"));
        closeButton.setToolTipText(bundle.getString("HtmlViewerDialog.btn_close.toolTipText"));
        // Clicks go to handleAction and key presses to handleKeyPress; both close the dialog.
        closeButton.addActionListener(new HtmlViewerCloseListener( this ));
        closeButton.addKeyListener(new HtmlViewerKeyAdapter( this ));

        buttonHolder.add(closeButton);

        bottomPanel.add(buttonHolder);

        contentPanel.add(bottomPanel, BorderLayout.SOUTH);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        pack();
    }

   void handleHyperlink( HyperlinkEvent hevt )
   {

      // Only ACTIVATED, ENTERED and EXITED are handled; ACTIVATED is a click on the link.
      if( hevt.getEventType() == HyperlinkEvent.EventType.ACTIVATED )
      {

         if( useExternalBrowser )
         {

            try
            {

               // getURL is null when the link target could not be turned into a URL; the user then
               // sees the broken-link status instead.
               if( hevt.getURL() != null )
               {

                  // Wait cursor while the browser launches; the finally block resets it on every
                  // path.
                  showWaitCursor();

                  BrowserLauncher.openUrl( hevt.getURL().toExternalForm() );

               }
               else
               {

                  setMessage( this.messages.getString( "vm.url.borked.status" ) );

               } // else

            }
            catch( PlatformException pe )
            {

               // Resets the cursor before the alert, so no wait cursor shows while the alert is
               // up.
               showDefaultCursor();

               showAlert( this.messages.getString( "vm.url.loading.problems.msg" ),
                          this.messages.getString( "vm.url.loading.problems.title" ), true );

               if( debug )
               {

                  System.out.println( "Can't follow link to " + hevt.getURL().toExternalForm() + ": " +
                                      pe.getMessage() );

               }

            }
            finally
            {

               showDefaultCursor();

            } // finally

         }
         else // use internalBrowser
         {

            if( hevt.getURL() != null )
            {

               showWaitCursor();

               try
               {

                  // Replaces the pane's content with the linked page; links inside it are handled
                  // the same way.
                  textPane.setPage( hevt.getURL() );

               }
               catch( IOException ioe )
               {

                  if( debug )
                  {

                     System.out.println( "Can't follow link to " + hevt.getURL().toExternalForm() + ": " + ioe );

                  }

                  // Appends the exception's own message to the status text, giving "<status>:
                  // <message>".
                  setMessage( this.messages.getString( "vm.url.borked.status" ) + ": " + ioe.getMessage() );

               }
               finally
               {

                  showWaitCursor();

               } // try - catch

            } //if ! null
            else
            {

               setMessage( this.messages.getString( "vm.url.borked.status" ) );

            } // else

         } // else use internal

      }
      else if( hevt.getEventType() == HyperlinkEvent.EventType.ENTERED )
      {
         // Shows where the link leads while the pointer is over it.
         if( hevt.getURL() != null )
         {

            this.setMessage( hevt.getURL().toExternalForm() );

         } // if
         else
         {

            this.setMessage( this.messages.getString( "vm.url.borked.status" ) );

         } // else

      }
      else if( hevt.getEventType() == HyperlinkEvent.EventType.EXITED )
      {

         // Leaving the link empties the message area.
         this.clearMessage();

      } // if entered

   } // handleHyperlink

   void handleKeyPress( KeyEvent kevt )
   {

      // isEnterKey comes from BaseDialog; only Enter closes the dialog.
      if( this.isEnterKey( kevt ) )
      {

         this.closeDialog( true );

      } // if

   } // handleKeyPress( kevt )

   void handleAction( ActionEvent aevt )
   {

      this.closeDialog( true );

   } // handleAction( aevt )

   @Override
   public
   void dismiss()
   {

        // Any dismiss request closes the dialog the same way the close button does.
        this.closeDialog( true );

   } // dismiss()

   public
   void setDebug( boolean debug )
   {

      this.debug = debug;

   } // setDebug( debug )

   public
   void showHtml( String text )
   {

      // Replaces the whole document; the text is parsed as html because the constructor set that
      // content type.
      this.textPane.setText( text );

   } // showHtml( text )

   public
   void setViewEnabled( boolean enabled )
   {

      textPane.setEnabled( enabled );

      // Enabled restores the white background and the 1-pixel empty border from initComponents.
      if( enabled )
      {

         textPane.setBackground( Color.white );

         textPane.setBorder( BorderFactory.createEmptyBorder( 1, 1, 1, 1 ) );

      } // if
      else // disabled...
      {

         // The disabled look is an SuiteConstants.IVORY background with an SuiteConstants.ORANGE
         // line border.
         textPane.setBackground( SuiteConstants.IVORY );

         textPane.setBorder( BorderFactory.createLineBorder( SuiteConstants.ORANGE ) );

      } // else


   } // setViewEnabled( enabled )

    private javax.swing.JScrollPane scrollPane;
    /**
     * Package-visible, unlike the other components, so classes in this package can reach the
     * button and text pane directly.
     */
    javax.swing.JButton closeButton;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JPanel buttonHolder;
    private javax.swing.JPanel contentPanel;
    JTextPane textPane;

}
