/*
 * Holds the settings and services for one applet session. The constructor loads mime.properties.
 * Callers then set flags, the fault handler and the key context before createProxies, which builds
 * the mail, global-key and preferences proxies from those values; applyProxyConfig can then copy
 * the signed-in user onto the other two. Attribute setters write through to an IntStringMap and
 * queue VaultEntry objects for the key service in pendingAttributes. Every log call, including
 * MessageListener's onMessage, goes to writeDebugLog. That method fills a capped buffer and, for
 * entries that mention an exception, asks the user through the callback whether to start a bug
 * report.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.account.AccountKeyGenerator;
import com.lannotia.dialog.GuiUtils;
import com.lannotia.io.IoUtils;
import com.lannotia.platform.PlatformInfo;
import com.lannotia.vaultletsuite.IntStringMap;
import com.lannotia.vaultletsuite.SignatureVerifier;
import com.lannotia.vaultletsuite.callbacks.MessageListener;
import com.lannotia.vaultletsuite.callbacks.UiCallback;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultEntry;
import com.lannotia.vaultletsuite.proxy.DefaultServiceProxy;
import com.lannotia.vaultletsuite.proxy.MailServiceProxy;
import com.lannotia.vaultletsuite.proxy.PreferencesServiceProxy;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

public class
SpecialDeliverySession implements MessageListener
{

   /**
    * Also stored as the callback; startBugReport is called on it once the user agrees to a report.
    */
   SpecialDeliveryLiteJApplet applet = null;

   private boolean debug = false;

   /**
    * createProxies copies it into each proxy, so later changes do not reach proxies already built.
    */
   private boolean secureMode = false;

   private boolean compressEnabled = false;

   /**
    * Starts true; writeDebugLog returns at once when it is false.
    */
   private boolean loggingEnabled = true;

   /**
    * When set, writeDebugLog prints each entry and its stack trace to standard output.
    */
   private boolean printTraces    = false;

   private boolean fullLogging    = false;

   private Properties mimeProperties = null;

   /**
    * Created empty on the first getContentTypes call; getMimeTypeMap copies it once.
    */
   private Hashtable  contentTypes = null;

   private Hashtable  mimeTypeMap = null;

   /**
    * VaultEntry objects keyed by Integer nameId, created on the first setStringAttribute call.
    */
   private Hashtable  pendingAttributes = null;

   /**
    * Must be set before getStringAttribute or getIntAttribute, which use it without a null check.
    */
   private IntStringMap attributeStore = null;

   /**
    * createProxies hands it to the global-key proxy as its key factory, so set it before that
    * call.
    */
   private AccountKeyGenerator context = null;

   private MailServiceProxy vaultletMailProxy;

   private DefaultServiceProxy globalKeyProxy;

   private PreferencesServiceProxy vaultletSuiteProxy;

   /**
    * Passed to each proxy's constructor in createProxies.
    */
   private SignatureVerifier faultHandler = null;

   private UiCallback callback = null;

   // application logging...
   StringBuffer debugBuffer;

   /**
    * Cap in characters for debugBuffer; trimDebugBuffer cuts the buffer back to it.
    */
   private int maxBufferSize = 65536;

   /**
    * Supplies the bug-report prompt text; if it is unset when an exception is logged,
    * writeDebugLog's own catch prints the failure instead.
    */
   private ResourceBundle bundle = null;

   public
   SpecialDeliverySession( SpecialDeliveryLiteJApplet applet )
      throws IOException
   {

      // Initial capacity equals the cap, so the buffer need not grow before it first passes 65536
      // characters.
      this.debugBuffer = new StringBuffer( this.maxBufferSize );

      this.callback = applet;

      this.applet = applet;

      if( this.debug )
      {

         System.out.println( "fetching mimeTypes..." );

      } // if

      this.mimeProperties = new Properties();

      // A read failure surfaces as the declared IOException; if the resource is missing,
      // getResourceAsStream returns null and load throws NullPointerException.
      mimeProperties.load( this.getClass().getClassLoader().
                                  getResourceAsStream("com/lannotia/vaultletsuite/vsmgr/j2se/properties/mime.properties") );

      if( this.debug )
      {

         System.out.println( "fetching mimeTypes... Done!" );

      } // if

      if( this.debug )
      {

         System.out.println( "mimeTypes.size(): " + mimeProperties.size() );

      } // if

   }

   public
   void setDebug( boolean debug )
   {

      this.debug = debug;

   } // setDebug()

   public
   void setSecureMode( boolean mode )
   {

      this.secureMode = mode;

   } // setSecureMode()

   public
   void setCompressEnabled( boolean flag )
   {

      this.compressEnabled = flag;

   } // setCompressEnabled()

   public
   void setPrintTraces( boolean flag )
   {

      this.printTraces = flag;

   } // setPrintTraces()

   public
   void setFullLogging( boolean flag )
   {

      this.fullLogging = flag;

   } // setFullLogging()

   public
   void setContext( AccountKeyGenerator context )
   {

      this.context = context;

   } // setContext()

   public
   void setAttributeStore( IntStringMap attributeStore )
   {

      this.attributeStore = attributeStore;

   } // setAttributeStore()

   public
   void setFaultHandler( SignatureVerifier handler )
   {

      this.faultHandler = handler;

   } // setFaultHandler()


   public
   void setBundle( ResourceBundle bundle )
   {

      this.bundle = bundle;

   } // setBundle()

   public
   boolean hasPendingAttributes()
   {

      // False both before anything has been queued (map still null) and when the map is empty.
      return ( this.pendingAttributes != null ? ( this.pendingAttributes.keySet().size() > 0 ) : false );

   } // hasPendingAttributes()

   public
   Hashtable getPendingAttributes()
   {

      // Returns the live map, which is null before the first setStringAttribute call.
      return this.pendingAttributes;

   }

   public
   Properties getMimeProperties()
   {

      return this.mimeProperties;

   } // getMimeProperties()

   public
   boolean isOffline()
   {

      return false;

   } // isOffline()

   /**
    * This value and the other size limits below are fixed and do not depend on any setting.
    */
   public
   int getConnectTimeout()
   {

      return 25000;

   }

   public
   int getMaxMessageSize()
   {

      return 256000;

   } // getMaxMessageSize()

   public
   int getMaxAttachmentSize()
   {

      return 2048000;

   } // getMaxAttachmentSize()

   public
   int getMaxUploadSize()
   {

      return 2048000;

   } // getMaxUploadSize()

   public
   int getBufferSize()
   {

      // 256 * 1024 = 262144.
      return 256 * 1024;

   } // getBufferSize()

   public
   Hashtable getContentTypes()
   {

      // Created lazily so that callers can fill it through the returned reference.
      if( this.contentTypes == null )
      {

         this.contentTypes = new Hashtable();

      } // if

      return this.contentTypes;

   } // getContentTypes()

   public
   Hashtable getMimeTypeMap()
   {

      // Built only on the first call; entries added to contentTypes afterwards do not appear here.
      if( this.mimeTypeMap == null )
      {

         this.mimeTypeMap = new Hashtable();

         // Copied first, so the fixed entries below overwrite matching keys; for example, a
         // contentTypes entry "text/html" → "x" ends up as "text/html" → "text/html".
         this.mimeTypeMap.putAll( this.getContentTypes() );

         this.mimeTypeMap.put( "text/plain", "text/plain" );

         this.mimeTypeMap.put( "text/html", "text/html" );

         this.mimeTypeMap.put( "text/richtext", "text/richtext" );

         this.mimeTypeMap.put( "text/xml", "text/xml" );

         this.mimeTypeMap.put( "text/javascript", "text/javascript" );

         this.mimeTypeMap.put( "text/css", "text/css" );

         this.mimeTypeMap.put( "application/x-sh", "application/x-sh" );

         this.mimeTypeMap.put( "application/rtf", "application/rtf" );

         this.mimeTypeMap.put( "image/jpeg", "image/jpeg" );

         this.mimeTypeMap.put( "image/jpg", "image/jpg" );

         this.mimeTypeMap.put( "image/gif", "image/gif" );

         this.mimeTypeMap.put( "image/png", "image/png" );

         this.mimeTypeMap.put( "application/pdf", "application/pdf" );

      } // if

      return this.mimeTypeMap;

   } // getMimeTypeMap()

   public
   String getHtmlPrefix()
   {

      // Opens a paragraph but closes nothing; callers append the text and the closing tags. A
      // right-to-left language gives "<html><p align='right'>", any other gives "<html><p>".
      return "<html><p"+( isRightToLeft() ? " align='right'>" : ">" );

   }


   public static
   boolean isRightToLeft()
   {

      return GuiUtils.isRtlLanguage();

   } //isRightToLeft()



   public
   String getStringAttribute( int nameId, String defaultValue )
   {

      return this.attributeStore.getOrDefault( nameId, defaultValue );

   }

   public
   int getIntAttribute( int nameId, int defaultValue )
   {

      return this.attributeStore.getIntOrDefault( nameId, defaultValue );

   }

   public
   void setStringAttribute( int nameId, String data )
   {

      if( this.debug )
      {

         this.logDebug( "setAsynchronousAttribute() called for [" + nameId + "] with value [" + data + "]" );

      } // if


      // The local store is updated even when no key proxy is ready to send the value.
      if( this.attributeStore != null )
      {


         this.attributeStore.put( nameId, data );

      } // if


      if( this.pendingAttributes == null )
      {

         this.pendingAttributes = new Hashtable();

      } // if


      // Only a built proxy that reports isValid gets a queued entry; otherwise the value stays
      // local, and hasPendingAttributes can still return false.
      if( this.globalKeyProxy != null && this.globalKeyProxy.isValid() )
      {


         VaultEntry vaultEntry      = new VaultEntry();

         // The user id is read from the key proxy at the moment of the call.
         vaultEntry.setUserId( this.globalKeyProxy.getUserId() );

         vaultEntry.setNameId( nameId );

         vaultEntry.setGroupId( 10 );

         vaultEntry.setValue( data );

         // Keyed by nameId, so setting id 7 twice leaves one entry holding the second value.
         this.pendingAttributes.put( new Integer( nameId ), vaultEntry );

      } // if


   } // setStringAttribute()

   public
   void  setIntAttribute( int key, int value )
   {

      // Stores the decimal text (42 becomes "42") through the same path as strings.
      this.setStringAttribute( key, Integer.toString( value ) );

   } // setIntAttribute( key, value )

   public
   void createProxies( String vmServiceUrl,
                       String vmServiceNs,
                       String gkServiceUrl,
                       String gkServiceNs   )
   {

      if( this.debug )
      {

         this.logDebug( "instantiating KSoapVaultletMailServiceProxy..." );

      } // if

      // The mail and preferences proxies share vmServiceUrl and vmServiceNs; only the key proxy
      // uses the gk values. Each constructor takes the namespace before the URL.
      this.vaultletMailProxy = new MailServiceProxy( vmServiceNs, vmServiceUrl, this.faultHandler );

      this.vaultletMailProxy.setDebug( this.debug );

      this.vaultletMailProxy.setSecureMode( this.secureMode );

      this.vaultletMailProxy.setCompressEnabled( this.compressEnabled );

      // Trace printing is switched on and full logging off for each proxy, whatever this session's
      // printTraces and fullLogging fields hold; applyProxyConfig can later copy the key proxy's
      // trace flag over.
      this.vaultletMailProxy.setPrintTraces( true );

      this.vaultletMailProxy.setFullLogging( false );

      if( this.debug )
      {

         this.logDebug( "instantiating KSoapGlobalKeyServiceProxy..." );

      } // if

      this.globalKeyProxy = new DefaultServiceProxy( gkServiceNs, gkServiceUrl, this.faultHandler );

      // context is read at this point, so it must already be set.
      this.globalKeyProxy.setKeyFactory( this.context );

      this.globalKeyProxy.setDebug( this.debug );

      this.globalKeyProxy.setSecureMode( this.secureMode );

      this.globalKeyProxy.setCompressEnabled( this.compressEnabled );

      this.globalKeyProxy.setPrintTraces( true );

      this.globalKeyProxy.setFullLogging( false );

      if( this.debug )
      {

         this.logDebug( "instantiating KSoapVaultletSuiteServiceProxy..." );

      } // if

      this.vaultletSuiteProxy =
         new PreferencesServiceProxy( vmServiceNs, vmServiceUrl, this.faultHandler );

      this.vaultletSuiteProxy.setDebug( this.debug );

      this.vaultletSuiteProxy.setSecureMode( this.secureMode );

      this.vaultletSuiteProxy.setCompressEnabled( this.compressEnabled );

      this.vaultletSuiteProxy.setPrintTraces( true );

      this.vaultletSuiteProxy.setFullLogging( false );

   } // createProxies

   public
   DefaultServiceProxy getGlobalKeyProxy()
   {

      return this.globalKeyProxy;

   } // getGlobalKeyProxy()


   public
   PreferencesServiceProxy getVaultletSuiteProxy()
   {

      return this.vaultletSuiteProxy;

   } // getVaultletSuiteProxy()

   public
   MailServiceProxy getVaultletMailProxy()
   {

      return this.vaultletMailProxy;

   } // getVaultletMailProxy()

   /**
    * Copies the signed-in user (name and digest, so that a sign-out clears them too) and the
    * compression, trace and debug settings from the given proxy to the other two. Call it only
    * after createProxies.
    */
   public
   void applyProxyConfig( DefaultServiceProxy gkProxy )
   {

      this.vaultletMailProxy.setUserName( gkProxy.getUserName() );

      this.vaultletMailProxy.setDigest( gkProxy.getDigest() );

      this.vaultletSuiteProxy.setUserName( gkProxy.getUserName() );

      this.vaultletSuiteProxy.setDigest( gkProxy.getDigest() );

      this.vaultletMailProxy.setCompressEnabled( gkProxy.getCompressEnabled() );

      this.vaultletMailProxy.setPrintTraces( gkProxy.getPrintTraces() );

      this.vaultletMailProxy.setDebug( gkProxy.getDebug() );

      this.vaultletSuiteProxy.setCompressEnabled( gkProxy.getCompressEnabled() );

      this.vaultletSuiteProxy.setPrintTraces( gkProxy.getPrintTraces() );

      this.vaultletSuiteProxy.setDebug( gkProxy.getDebug() );

   } // applyProxyConfig( gkProxy )


   public
   void logDebug( String logMessage )
   {

      writeDebugLog( logMessage, null );

   } // logDebug

   public
   void logException( Exception e )
   {

      // Passes an empty message with the exception; writeDebugLog still records "Summary: [] "
      // followed by the stack trace.
      writeDebugLog( "",  e );

   } // logException()

   public
   void onMessage( String message )
   {

      // MessageListener messages go into the same buffer as debug text.
      writeDebugLog( message, null );

   } // onMessage

   public
   void logError( String message, Exception e )
   {

      writeDebugLog( message,  e );

   } // logError()

   public
   void onComplete()
   {

      // Memory figures are logged only in debug mode.
      if( this.debug )
      {

         long freeMem = Runtime.getRuntime().freeMemory();

         this.logDebug( "freeMem: " + freeMem );

         long totalMemory = Runtime.getRuntime().totalMemory();

         this.logDebug( "totalMem: " + totalMemory );

         long maxMemory = Runtime.getRuntime().maxMemory();

         this.logDebug( "maxMem ["+maxMemory+"]" );

      } // if

   } // onComplete()


   public
   void writeDebugLog( String message, Exception e )
   {

      try
      {

         if( !loggingEnabled )
         {

            return;

         } // if (!loggingEnabled)

         // Null becomes empty so that the printed summary does not read "null" and logEntry.equals
         // below does not fail.
         if( message == null )
         {

            message = "";

         } // if


         if( this.printTraces )
         {

            System.out.println( "Summary [" + message +"]" );

            if( e != null  )
            {

               e.printStackTrace( System.out );

            } // if

         } // if printTraces


         String logEntry = message;

         if( e != null )
         {

            // With an exception the entry is never empty; logException, for example, yields
            // "Summary: [] " plus a line separator and the trace.
            logEntry = "Summary: ["+message + "] " + IoUtils.lineSeparator + IoUtils.stackTraceToString( e );

         } // if


         // An empty message with no exception adds nothing, not even a newline.
         if( !logEntry.equals("") )
         {

            this.debugBuffer.append( logEntry );

            this.debugBuffer.append( IoUtils.newlineChar );

         } // if


         // Substring test over the whole entry, message text included: logDebug("got an
         // Exception") triggers it too, while any entry containing "MailExpiredException" never
         // does.
         if( logEntry.indexOf( "Exception" ) > -1 && logEntry.indexOf( "MailExpiredException" ) == -1 )
         {

            // Each matching entry adds the system properties and platform details, which can push
            // the buffer past the cap before the trim below.
            StringBuffer propsBuff = IoUtils.getSystemPropertiesText();

            this.debugBuffer.append( propsBuff.toString() );

            this.debugBuffer.append( IoUtils.newlineChar );

            this.debugBuffer.append( "JVM: "  );

            this.debugBuffer.append( PlatformInfo.getJavaVersion() );

            this.debugBuffer.append( IoUtils.newlineChar );

            this.debugBuffer.append( "OS: " );

            this.debugBuffer.append( PlatformInfo.getOsName() );

            this.debugBuffer.append( IoUtils.newlineChar );

            this.debugBuffer.append( "OS Version: " );

            this.debugBuffer.append( System.getProperty( "os.version", "NONE" ) );

            this.debugBuffer.append( IoUtils.newlineChar );

            this.debugBuffer.append( "OS/ARCH: " );

            this.debugBuffer.append( System.getProperty( "os.arch", "NONE" ) );

            this.debugBuffer.append( IoUtils.newlineChar );

            if( this.printTraces )
            {

               System.out.println( propsBuff.toString() );

               this.debugBuffer.append( "JVM: "  );

               this.debugBuffer.append( PlatformInfo.getJavaVersion() );

               this.debugBuffer.append( "OS: " );

               this.debugBuffer.append( PlatformInfo.getOsName() );

               this.debugBuffer.append( "OS Version: " );

               this.debugBuffer.append( System.getProperty( "os.version", "NONE" ) );

               this.debugBuffer.append( "OS/ARCH: " );

               this.debugBuffer.append( System.getProperty( "os.arch", "NONE" ) );

            } //


            // Only if the user answers yes is the buffer trimmed and startBugReport called on the
            // applet.
            if( this.callback.verifyPair(
                   this.bundle.getString( "bug.found.confirmation.prompt.msg" ),
                      this.bundle.getString( "bug.found.confirmation.prompt.title" ) ) )
            {

               this.trimDebugBuffer();

               applet.startBugReport();

            } // if

         } // logEntry contains Exception


         // Runs for every entry, so after each call the buffer is back to at most 65536 characters
         // unless trimming itself fails.
         this.trimDebugBuffer(); // drop the oldest entries, keep the newest


      } // try
      catch( Exception ioe )
      {

         // Any failure, including an unset bundle, is caught here and printed as one console line,
         // so logging never throws to its caller.
         System.out.println( "Unable to write debugging information to log [" + ioe + "]" );

      }

   } // writeDebugLog( message )

   /**
    * When the log is over the cap, it drops the oldest characters. For example, 70000 characters
    * lose the first 4464 plus the appended note's length and end at exactly 65536, note included.
    */
   private
   void trimDebugBuffer()
   {

      if( this.debugBuffer.length() > this.maxBufferSize )
      {

         try
         {

            // Measured before the note is appended, so the note reports the excess without its own
            // length.
            int excessChars = this.debugBuffer.length() - this.maxBufferSize;

            this.debugBuffer.append( "debuggingBuffer.length() ["+ this.debugBuffer.length() + "] is [" +
                                             excessChars + "] chars over the maximum of ["+this.maxBufferSize+"]" );

            if( this.debug && this.printTraces )
            {

               System.out.println( "debuggingBuffer.length() ["+ this.debugBuffer.length() + "] is [" +
                                      excessChars + "] chars over the maximum of ["+this.maxBufferSize+"]" );

            } // if

            // The cut is computed after the note was appended, so the note's own length is also
            // taken from the oldest text.
            this.debugBuffer.delete( 0, this.debugBuffer.length() - this.maxBufferSize );

         } // try
         catch( Exception e )
         {

            // If the delete fails, the failure text is appended instead, and the buffer stays over
            // the cap.
            this.debugBuffer.append( "Unable to trim excess chars from debugging buffer: " );

            this.debugBuffer.append( IoUtils.stackTraceToString( e ) );

         } // catch e


      } // if


   } // trimDebugBuffer




} // class SpecialDeliverySession
