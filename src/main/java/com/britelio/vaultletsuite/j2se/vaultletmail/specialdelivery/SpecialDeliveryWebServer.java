/*
 * Serves one accepted socket per thread as a tiny HTTP responder. run() reads the request line,
 * splits off the method and path, and drains any lines already buffered. GET
 * /tickleSpecialDeliveryViewer gets a 200, restores the window if iconified and queues a
 * TickleTask on the Swing event thread. Anything else gets a 404. viewerApp is static shared state
 * and must be set through setViewerApp before a tickle request arrives.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.io.IOException;
import java.net.Socket;

/**
 * Minimal HTTP listener that wakes up the SpecialDelivery viewer on request.
 */
public class SpecialDeliveryWebServer extends java.lang.Thread
{
	static SpecialDeliveryApplication viewerApp = null;
	static java.lang.String notFound = "<div align=\"center\"><h2>404: The Requested Resource Not Found.</h2>" +
		"<p>This flyweight server is designed to wake up the SpecialDelivery Viewer :-)</p></div>";
		
	java.net.Socket socket = null;
	java.io.BufferedReader br = null;
	java.io.DataOutputStream dos = null;
	
	public SpecialDeliveryWebServer(Socket s) 
	{
		super();
		this.socket = s;
	}
	
	public static void setViewerApp(com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery.SpecialDeliveryApplication inApp){
		viewerApp = inApp;
	}
	
	@Override
	public void run()
	{
		try 
		{
			System.out.println("The Client "+ socket.getInetAddress() +":"+ socket.getPort() + " is connected");
	
			br = new java.io.BufferedReader(
				new java.io.InputStreamReader(socket.getInputStream()));
				
			dos = new java.io.DataOutputStream(socket.getOutputStream());
			
			// A closed connection yields null here, and a line with fewer than two tokens makes
			// nextToken throw; both end in the catch below without any response.
			String clientRequestString = br.readLine();

			java.util.StringTokenizer reqParsed = new java.util.StringTokenizer(clientRequestString);
			
			String clientRqstMethod = reqParsed.nextToken(); // obtain the Client Request Method
			
			String requestIndex = reqParsed.nextToken(); // obtain the requested index (ex. index.html, sample.pdf ...)
			
			StringBuffer buf = new StringBuffer();
			
			buf.append("<b> This is the HTTP Server Home Page.... </b><BR>");
			buf.append("The HTTP Client request is...<BR>");
			
			System.out.println("The HTTP request string is...");
			
			// ready() reports only data already buffered, so this echoes what the client has sent
			// so far without blocking for more.
			while (br.ready()) 
			{
				buf.append(clientRequestString + "<BR>");
				
				System.out.println(clientRequestString);
				
				clientRequestString = br.readLine();
			}
			
			
			if (clientRqstMethod.equals("GET")) 
			{
				if(requestIndex.equals("/tickleSpecialDeliveryViewer")){
				
					// The reply is sent and the stream closed before the window is touched, so the
					// client gets its 200 even if restoring the viewer then fails.
					sendResponse(200,"OKAY.  Calling SpecialDeliveryApplication.tickle()...");
					
					if(viewerApp.getExtendedState() == javax.swing.JFrame.ICONIFIED)
					{
						viewerApp.setExtendedState(javax.swing.JFrame.NORMAL);
					}
					
					javax.swing.SwingUtilities.invokeLater(new TickleTask(this));
					
				}else{
				
					sendResponse(404, notFound);
					
				}
				
			}else{
				
				sendResponse(404, notFound);
				
			}	
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Writes a complete HTTP/1.1 response and closes the stream; any status other than 200 is
	 * reported as 404. Content-Length counts chars, which equals bytes because writeBytes emits
	 * one byte per char.
	 */
	public void sendResponse(int statusCode, String responseString) 
	throws IOException
	{
		String statusLine = null;
		String serverdetails = "Server: Server Response" + "\r\n";
		String msgBody = "<html><title>SpecialDelivery Viewer Listener</title><body>" + responseString + "</body></html>";
		String contentTypeLine = "Content-Type: text/html" + "\r\n";
		String contentLengthLine = "Content-Length: " + msgBody.length() + "\r\n";

		if (statusCode == 200)
		{
			statusLine = "HTTP/1.1 200 OK" + "\r\n";
		}else{
			statusLine = "HTTP/1.1 404 Not Found" + "\r\n";
		}

		this.dos.writeBytes(statusLine);
		this.dos.writeBytes(serverdetails);
		this.dos.writeBytes(contentTypeLine);
		this.dos.writeBytes(contentLengthLine);
		this.dos.writeBytes("Connection: close" + "\r\n");
		this.dos.writeBytes("\r\n");
		this.dos.writeBytes(msgBody);
		this.dos.close();
	}
}
