/*
 * Builds a WebSphere PMI client for one host on a separate thread, so that a caller can poll for
 * the outcome and give up after a timeout. The constructor stores the connection settings and
 * starts the thread. The run method chooses a connection mode, lists the host's servers, and
 * stores the client and the server descriptors in this instance's tables. The volatile status flag
 * is written last, after those tables. errMsgs collects HTML-escaped error text for the caller to
 * print.
 */
import com.ibm.websphere.pmi.client.PerfDescriptor;
import com.ibm.websphere.pmi.client.PmiClient;

import java.util.Hashtable;
import java.util.Properties;

public class EgWebSphereThread extends Thread {

	String hostName;
	String ndManager;
	String connPort;
	String user;
	String pwd;
	String debug;
	String errMsgs = "";
	/**
	 * The lock is static, so every instance uses the same object and client creation is serialised
	 * across all threads.
	 */
	private static String syncString = "SyncString";
	/**
	 * Set to true at the end of run on both the normal path and the exception path, so it means
	 * the thread has finished, not that it succeeded. Because it is written last, a reader that
	 * sees true also sees the earlier writes to pmiclient and perfDescs.
	 */
	public volatile boolean status = false;
	PmiClient pmiclient = null;
	Hashtable pmiTable = new Hashtable();
	Hashtable perfDescs = new Hashtable();


	public EgWebSphereThread(String hostname, String ndmanager, String connport, String user, String pwd, String debug) {

		this.hostName = hostname;
		this.ndManager = ndmanager;
		this.connPort = connport;
		this.user = user;
		this.pwd = pwd;
		this.debug = debug;
		// The thread starts only after every field has been assigned, so run sees the full
		// settings.
		start();
		
	}

	
	public void run() {

		pmiclient = (PmiClient)pmiTable.get(hostName);
		Properties props = new Properties();
		
		try {
			if ((pmiclient == null)) {
				synchronized (syncString) {
					
					if (pmiclient==null) {
						try {
							// There are four cases. With a deployment manager and a port, a
							// secured SOAP client is built from properties when credentials are
							// given, and the host/port constructor is used when they are not.
							// Otherwise the connection is local, and a secured client defaults to
							// port 8880 when no port is set.
							if (!ndManager.equals("none") && !connPort.equals("none")) {
								if (user != null && pwd != null && !user.equalsIgnoreCase("NONE") && !pwd.equalsIgnoreCase("NONE")) {
									props.setProperty("host", ndManager);
									props.setProperty("port", connPort);
									props.setProperty("type", "SOAP");
									props.setProperty("securityEnabled", "true" );
									props.setProperty("username", user);
									props.setProperty("password", pwd);
									pmiclient = new PmiClient(props, "WAS50");
								}
								else 
									pmiclient = new PmiClient(ndManager, connPort);
							}
							else {
								if (user != null && pwd != null && !user.equalsIgnoreCase("NONE") && !pwd.equalsIgnoreCase("NONE")) {
									props.setProperty("host", "localhost");
									if (connPort .equals("none")) 
										props.setProperty("port", "8880");
									else 
										props.setProperty("port", connPort);
									props.setProperty("type", "SOAP");
									props.setProperty("securityEnabled", "true" );
									props.setProperty("username", user);
									props.setProperty("password", pwd);
									pmiclient = new PmiClient(props, "WAS50");
								}
								else 
									pmiclient = new PmiClient();
							}
						}
						catch (Exception grr) {
							// The text is escaped because the caller writes it into an HTML
							// response.
							errMsgs = htmlEncode(grr.toString())+"<br>";
							pmiclient = null;
						}
						
						if (pmiclient != null) {
							PerfDescriptor servers[] = null;
					
							try {
								servers = pmiclient.listServers(hostName);
							}
							catch (Exception grr) {
								servers = null;
								errMsgs += "<br>"+htmlEncode(grr.toString())+"<br>";
						
							}
							// A client whose server list is empty or fails is discarded, so the
							// caller receives a null client.
							if (servers==null || servers.length==0) 
								pmiclient = null;
							else {
								perfDescs.put(hostName, servers);
								pmiTable.put(hostName, pmiclient);
							}
						}
					}
				}
			}
			// This is reached even when pmiclient is null, because status only signals completion.
			status = true;
		}catch (Exception e) {
				status = true;
				errMsgs += "<br>"+ "Exception:EgWebSphereThread.run()   " + htmlEncode(e.toString()) +"<br>";
		}
		
	}

	/**
	 * Escapes &, <, >, double quote and single quote, so "a<b" becomes "a&lt;b". A null input
	 * returns null.
	 */
	private static String htmlEncode(String text) {
		if (text == null)
			return null;
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


}
