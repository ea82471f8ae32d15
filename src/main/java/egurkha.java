/*
 * A servlet that reads WebSphere PMI performance data for one server and writes it as HTML text
 * lines of the form module:server_collection:measure=value. doGet takes a per-host slot in a
 * static busy table, waiting for it if another request holds it. It then gets a client through
 * getPmiclient, which runs EgWebSphereThread under a timeout. Next it optionally raises the
 * module's instrumentation level, and walks the server's collection tree through getMeasures and
 * getData. The password parameter is passed through decrypt before it is used. Every path that
 * claimed the host slot releases it again.
 */
import com.ibm.websphere.pmi.client.CpdCollection;
import com.ibm.websphere.pmi.client.CpdData;
import com.ibm.websphere.pmi.client.CpdDouble;
import com.ibm.websphere.pmi.client.CpdInt;
import com.ibm.websphere.pmi.client.CpdLoad;
import com.ibm.websphere.pmi.client.CpdLong;
import com.ibm.websphere.pmi.client.CpdStat;
import com.ibm.websphere.pmi.client.CpdValue;
import com.ibm.websphere.pmi.client.PerfDescriptor;
import com.ibm.websphere.pmi.client.PerfLevelSpec;
import com.ibm.websphere.pmi.client.PmiClient;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class egurkha extends HttpServlet {

 	/**
 	 * At 100 ms per try, this allows about 90 seconds of waiting for the host slot.
 	 */
 	int maxCount = 900;
 	ArrayList beanMeasures;
	Hashtable pmiTable = new Hashtable(); 
	/**
	 * Filled from the worker thread's table by getPmiclient and keyed by hostname.
	 */
	Hashtable perfDescs = new Hashtable();
	/**
	 * Records host/server/module keys whose instrumentation level has already been set, so each
	 * one is set only once per servlet instance.
	 */
	Hashtable ilevel = new Hashtable();
	
	final int keyBase = 124;
	/**
	 * This literal is the same as the lock literal in EgWebSphereThread. Equal string literals are
	 * interned, so both names refer to one object, and collection reads here serialise with client
	 * creation there.
	 */
	private static String syncString = "SyncString";
	private static String sync2 = "SyncString2";
	/**
	 * The table is static, so at most one request per hostname, across all instances, gets past
	 * the gate in doGet at a time.
	 */
	private static Hashtable isRunning = new Hashtable();

   public void init(ServletConfig config) throws ServletException
   {
      super.init();
      // This list of bean measure names is used by getData to filter beanModule data.
      beanMeasures = new ArrayList();
      beanMeasures.add("instantiates");
      beanMeasures.add("destroys");
      beanMeasures.add("totalMethodCalls");
      beanMeasures.add("avgMethodRt");
      beanMeasures.add("avgCreateTime");
      beanMeasures.add("poolSize");
   }

   public String decrypt(String str)
   {
	  String decStr = null;
	  
	  // Input shorter than two characters, input with no colon, or input with any token that is
	  // not an integer is returned unchanged. Null input falls through to return null.
	  if (str!=null && str.length()<2)
	  	return str;
      
      if (str != null && str.indexOf(":")==-1) {
        return str;
      }
      
      ArrayList tokens = myTokenizer(str, ":");
      if (tokens != null && tokens.size() != 0) {
      	int count = tokens.size();
        int total = count;
        byte buffer[] = new byte[count];
        String token = null;
        int index = count - 1;
	        
       for (int n = 0; n < total; n++) {
          token = (String) tokens.get(n);
          int value = 0;
          
          try {
          	value = Integer.parseInt(token);
          }
          catch (Exception e) {
          	return str;
          }
          // index counts down from count-1, and each result is stored from the end of the buffer.
          // With three tokens, the first token gets 3*2 added and goes to buffer[2], and the last
          // gets 0 added and goes to buffer[0]. The cast to byte keeps only the low 8 bits.
          int code = ((keyBase - value) + (3 * index));
          index --;
          count--;
          buffer[count] = (byte) code;
        }
	        
        // Decoded with the platform default charset.
        decStr = new String(buffer);
        return decStr;
      }
      
      return null;
   }
   
   /**
    * Unlike StringTokenizer, this keeps empty tokens: "1::2" gives ["1","","2"], and a trailing
    * delimiter gives a trailing empty token. It moves past exactly one character, so the delimiter
    * is treated as one character long.
    */
   private ArrayList myTokenizer(String str, String delimiter) {
        String sub = null;
        int start = 0;
      
      if (str==null || str.length()==0)
      	return null;
      ArrayList tokens = new ArrayList();
      int end = str.indexOf(delimiter);

      while (end >= 0) {
        sub = str.substring(start, end);
        tokens.add(sub);
        start = end + 1;
        end = str.indexOf(delimiter, start);
      }
      sub = str.substring(start);
      tokens.add(sub);
      return tokens;
   }   
   
   protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      response.setContentType ("text/html");
		PrintWriter writer = response.getWriter ();
      String hostname="";
      try
      {
      	String module = request.getParameter("module");
      	String summary = request.getParameter("summary");
      	String webapp = request.getParameter("webapp");
      	String servlets = request.getParameter("servlets");
      	String transaction = request.getParameter("transaction");
         hostname = request.getParameter("hostname");
      	String debug = request.getParameter("debug");
      	String autoLevel = request.getParameter("autoLevel");
      	String ndmanager = request.getParameter("ndmanager");
      	String connport = request.getParameter("connectorport");
      	String user = request.getParameter("user");
      	String pwd = request.getParameter("password");
      	String server = request.getParameter("server");
				
				//Time out in milliseconds
				String strTimeOut = request.getParameter("timeout");
				// The default is 30000 ms. A value that cannot be parsed also falls back to this
				// default.
				long timeOut = 30000L;

				if ((strTimeOut!=null) && (strTimeOut.trim().length() != 0) && (!strTimeOut.equalsIgnoreCase("none"))) {
					try {
						timeOut = Long.parseLong(strTimeOut);
					}
					catch (Exception e) {
						timeOut = 30000L;
					}   
				}
				
				// A null password stays null.
				if (pwd != null && !pwd.equalsIgnoreCase("none"))
   		   pwd = decrypt(pwd);
      	   

         // Both summary and module are required. Without them the response is closed with no
         // output.
         if ((summary!=null) && (module!=null))
         {
         	int count = 0;
         	
            // These are normalised to the "none" marker that EgWebSphereThread tests for.
            if (ndmanager==null || ndmanager.trim().equalsIgnoreCase("none"))
            	ndmanager = "none";
            	
            if (connport==null || connport.trim().equalsIgnoreCase("none"))
            	connport = "none";
            		 	
            // The loop reads the slot under the lock, then checks it again and claims it under the
            // lock. It breaks only after this request has put its own key.
            while (true ) {
            	Boolean running = null;
            	synchronized (sync2) {
            		running = (Boolean)isRunning.get(hostname);
            	}
            	
            	if (running == null) {
            		synchronized (sync2) {
            			if (isRunning.get(hostname) == null) {
                      isRunning.put(hostname, new Boolean(true));
                      break;
                    }
                  }
            	}
            	
            	count ++;
            	// The slot was never claimed here, so the method returns without removing it.
            	if (count >= maxCount) {
            		if (debug!=null) writer.println("egurkha.java Failed to get PMI object within timeout!");
            		writer.close();
            		return;
            	}
            	else {
            		try {
            			Thread.sleep(100);
                }
                catch (Exception grr) {
                }
                continue; 
                
              }
            }

                        
            PmiClient pmiclient = getPmiclient(hostname, ndmanager, connport, user, pwd, timeOut, debug, writer);
            
            // The slot is released before each early return. Otherwise later requests for this
            // host would wait out maxCount.
            if (pmiclient == null) {
            	synchronized (sync2) {
            		isRunning.remove(hostname);
            	}

            	writer.close();
            	return;
            }

            if (debug!=null)
            	writer.println("PMI CLIENT IS NOT NULL!");
            
            PerfDescriptor servers[] = (PerfDescriptor [])perfDescs.get(hostname);
            if (servers == null || servers.length == 0) {
            	synchronized (sync2) {
            		isRunning.remove(hostname);
            	}
            	writer.close();
            	return;
            }            	

            synchronized (syncString) {
            for (int i=0; i<servers.length; i++) {
				String serverName = servers[i].getName();
				// Only the server named by the request is read. A null server parameter matches
				// none, so nothing is written.
				if (!serverName.equalsIgnoreCase(server))
						continue;
				
				if (debug!=null)
					writer.println(serverName);

				if (autoLevel!=null && autoLevel.equalsIgnoreCase("true")) {
						Boolean level = (Boolean)ilevel.get(hostname + "/" + serverName + "/" + module);
						if (level==null || !level.booleanValue()) {
								// set the instrumentation level of this module
								PerfLevelSpec[] spec = new PerfLevelSpec[1];
								String[] modulePath = {module};
								// A spec is created for the single module path, and the
								// host/server/module key is recorded so the level is not set
								// again.
								spec[0]= pmiclient.createPerfLevelSpec(modulePath, 7);
								if (debug !=null && spec[0] == null)
										writer.println("SPEC IS NULL!");	
								pmiclient.setInstrumentationLevel(hostname, serverName, spec,true);
								ilevel.put(hostname + "/" + serverName + "/" + module, new Boolean(true));
						}
				}

				if (debug != null)
					writer.println("To get collection!");

				CpdCollection cpdcollection = pmiclient.get(servers[i], true); 

				if (debug != null)
					writer.println("After get collection!");

				String measure = new String();
				if (cpdcollection == null) {
					if (debug!=null)
						writer.println("collection is null!");         	
				}
				else {
					CpdCollection[] subcollections=cpdcollection.subcollections();
					// This skips to the next server when the collection has no children.
					if (subcollections==null || subcollections.length==0) continue;
					
					for (int j=0; j<subcollections.length;j++) {
						 // Each subcollection's text is printed separately, and measure is
						 // overwritten on each pass.
						 measure = getMeasures(subcollections[j] , module, summary, webapp, servlets, transaction, serverName);

						if (measure!=null) { 
							writer.println(measure);
						}
					}
				}
             
            }
            
            }
            
         }
         else {
            writer.close();
            return;
         }
      }
      catch (Exception exception)
      {
         // The stack trace is escaped into the response. Control then falls through to release the
         // host slot.
         StringWriter trace = new StringWriter();
         exception.printStackTrace(new PrintWriter(trace));
         writer.print(htmlEncode(trace.toString()));
      }

      writer.close();
		// Releases the slot claimed at the gate, on the normal path and after an exception.
		synchronized (sync2) {
			isRunning.remove(hostname);
		}

   }
   
   /**
    * Recursive walk that returns the text for this collection's data plus that of all its
    * descendants.
    */
   public String getMeasures(CpdCollection cpdcollection, String module, String summary, String webapp, String servlets, String transaction, String serverName) {
    
    try {
    	boolean flag = false;
    	String name = cpdcollection.getDescriptor().getName();

    	String parentName = cpdcollection.getParent().getDescriptor().getName();
    	StringBuffer stringbuffer = new StringBuffer();
 
     	if (name==null) {
      	return null;
      }
      
    	// In summary mode a collection also passes when its parent's name starts with the module,
    	// so direct children of a matching node are included.
    	if (summary.equals("true")) {
    		if (!name.startsWith(module) && !parentName.startsWith(module))
    			return null;
    	}
			else if (!name.startsWith(module)) {
			 	return null;
			 }
    		
      CpdData dataMembers[] = cpdcollection.dataMembers();
      
      // In web-app mode the servlets container takes its parent's name, so its lines are labelled
      // by the web app.
      if (webapp !=null && webapp.equals("true") && name.equals("webAppModule.servlets")) {
      	name = parentName;
      }
      // With servlets=true, data from collections whose parent is not the servlets container is
      // later discarded.
      if (servlets!=null && servlets.equals("true") && !parentName.equals("webAppModule.servlets"))
      	flag = true;
      if (servlets!=null && servlets.equals("false") && parentName.equals("webAppModule.servlets")) {
      	return null;
      }

      if (dataMembers!=null) {
          for (int i=0; i<dataMembers.length; i++) {
              String str = getData(dataMembers[i], name, module, transaction, serverName);
         				if (str != null) {
         					stringbuffer.append("\n<br>\n");
         					stringbuffer.append(str);
         					stringbuffer.append("\n<br>\n");
         				}
          }
      }
       
       // only servlet-level collections are reported when servlets=true
       if (flag) 
				stringbuffer = new StringBuffer();
       // Children are walked even when flag has cleared this collection's own data.
       CpdCollection subcollections[] = cpdcollection.subcollections();
       if (subcollections!=null) {
          for (int j=0; j<subcollections.length; j++) {
              String str1 = getMeasures(subcollections[j], module, summary, webapp, servlets, transaction, serverName);
         				if (str1 != null) {
         					stringbuffer.append(str1);
         				}
          }       
       }

         // Returns an empty string, not null, when nothing matched.
         return stringbuffer.toString();
    }
    catch (Exception exception) {
       // Any exception here makes the method return null, which drops the whole subtree.
       return null; 
     }               
   
   }

   public String getData(CpdData cpddata, String name, String module, String scope, String serverName) {
    try {
    
      String dataName = cpddata.getDescriptor().getName();

      if (scope != null) {
        // In local scope, names containing global or Global are dropped. In global scope, names
        // containing local or Local are dropped.
        if (scope.equals("local") && (dataName.indexOf("global") !=-1 || dataName.indexOf("Global")!=-1))
        	return null;
        else if (scope.equals("global") && (dataName.indexOf("local") !=-1 || dataName.indexOf("Local") !=-1))
          return null;
      }
           
      //return null if not local in local scope and vice versa

      int dot = dataName.lastIndexOf('.');
      
      // The name is cut after the last dot only when dot > 0, so a name that starts with a dot
      // keeps its full text.
      if (dot > 0)
          dataName = dataName.substring(dot + 1);

      if (dataName == null)
          return null;

			// For beanModule, only names in beanMeasures pass.
			if (module.equals("beanModule") && !beanMeasures.contains(dataName))
				return null;

      StringBuffer stringbuffer = new StringBuffer();
      // Builds, for example, beanModule:server1_myBean:instantiates.
      if (dataName != null)
  				stringbuffer.append(module + ":")
  									 .append(serverName + "_" + name + ":")
  									 .append(dataName);

      CpdValue cpdvalue = cpddata.getValue();
      
      if (cpdvalue instanceof CpdStat) {
          CpdStat cpdstat = (CpdStat)cpdvalue;
          // Statistics are written as count@total, for example =12@340.
          stringbuffer.append("=").append(cpdstat.count()).append("@").append(cpdstat.total());
      } else if (cpdvalue instanceof CpdLoad) {
          CpdLoad cpdload = (CpdLoad)cpdvalue;
          stringbuffer.append("=").append(cpdload.getCurrentLevel());
      } else if (cpdvalue instanceof CpdLong) {
          CpdLong cpdlong = (CpdLong)cpdvalue;
          stringbuffer.append("=").append(cpdlong.longValue());
      } else if (cpdvalue instanceof CpdInt) {
          CpdInt cpdint = (CpdInt)cpdvalue;
          stringbuffer.append("=").append(cpdint.intValue());
      } else if (cpdvalue instanceof CpdDouble) {
          CpdDouble cpddouble = (CpdDouble)cpdvalue;
          stringbuffer.append("=").append(cpddouble.doubleValue());
      } else {
          // Other value types use the generic getValue.
          stringbuffer.append("=").append(cpdvalue.getValue());
      }     
      
     return stringbuffer.toString();
    }
    catch (Exception exception) {
     return null;
    }
   }
   
	/**
	 * Starts a worker and polls it until it finishes or timeOut milliseconds of sleeping have
	 * passed. It returns the worker's client, which may be null, or null on timeout.
	 */
	public PmiClient getPmiclient(String hostname, String ndmanager, String connport, String user, String pwd, long timeOut, String debug, PrintWriter writer) {

	EgWebSphereThread websphereThread = new EgWebSphereThread(hostname, ndmanager, connport, user, pwd, debug);

	long totalSleepTime = 0;
	long sleepTime = 250;
			
		while (true) {
			// The method sleeps before the first check, so even an instant success takes 250 ms.
			suspendForPeriod(sleepTime);
							
			// errMsgs is printed on every poll in which it is non-empty.
			if (websphereThread.errMsgs!=null && websphereThread.errMsgs.length() > 0)
				writer.println(websphereThread.errMsgs);
				
			if (websphereThread.status == true) {
				// Copies the server descriptors so that doGet can look them up by hostname.
				perfDescs.putAll(websphereThread.perfDescs);
				return websphereThread.pmiclient;
			}
				
			totalSleepTime += sleepTime;
				
			// With a timeOut of 600, the sleeps are 250, 250 and then 100 ms. Total sleep reaches
			// 600 and the method returns null.
			if (totalSleepTime >= timeOut) {
				 websphereThread.interrupt();
				 Thread.yield();
				 websphereThread = null;
				 return null;
			}
				
			long nextSleepTime = sleepTime;
				
			// The last sleep is shortened to the time that remains.
			if ((timeOut-totalSleepTime) < nextSleepTime) {
				nextSleepTime = timeOut-totalSleepTime;
			}
			
			sleepTime = nextSleepTime;
				
			if (sleepTime <= 0) {
				break;
			}
		}
			
	websphereThread.interrupt();
	Thread.yield();
	websphereThread = null;
	return null;
		
	}	   

   /**
    * Same escaping as in EgWebSphereThread: five characters are escaped, and null is returned for
    * null.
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

   /**
    * An interruption during the sleep is swallowed, and the method simply returns early.
    */
   private void suspendForPeriod(long sleepPeriod)
	{				
		try {
			Thread.sleep(sleepPeriod);
		}catch(Exception exception) {
		}
	}    

}
