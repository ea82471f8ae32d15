/* Stand-in for WebSphere's PMI client, not the product: it serves the cell file named by -Dpmi.cell (see README). */
package com.ibm.websphere.pmi.client;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class PmiClient {
	// levels set by setInstrumentationLevel, "node/server/module" -> Integer: they last as long as the JVM
	private static Hashtable setLevels = new Hashtable();
	Hashtable fileLevels = new Hashtable();
	Hashtable servers = new Hashtable(); // node -> ArrayList of PerfDescriptor
	Hashtable trees = new Hashtable(); // "node/server" -> CpdCollection
	String connector;
	String security;

	// the local connection
	public PmiClient() throws Exception {
		this(null, null, null, null);
	}

	public PmiClient(String host, String port) throws Exception {
		this(host, port, null, null);
	}

	public PmiClient(Properties props, String version) throws Exception {
		this(props.getProperty("host"), props.getProperty("port"), props.getProperty("username"), props.getProperty("password"));
	}

	private PmiClient(String host, String port, String user, String password) throws Exception {
		read();
		if (host != null && !(host + ":" + port).equals(connector))
			throw new Exception("no connector at \"" + host + ":" + port + "\"");
		if (security != null && !security.equals(user + " " + password))
			throw new Exception("the cell is secured and refuses user \"" + user + "\"");
	}

	private void read() throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(System.getProperty("pmi.cell")));
		try {
			String node = null, server = null;
			CpdCollection root = null;
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.trim().split("\\s+");
				if (f[0].length() == 0 || f[0].startsWith("#"))
					continue;
				if (f[0].equals("connector"))
					connector = f[1] + ":" + f[2];
				else if (f[0].equals("security"))
					security = f[1] + " " + f[2];
				else if (f[0].equals("node"))
					servers.put(node = f[1], new ArrayList());
				else if (f[0].equals("server")) {
					((ArrayList) servers.get(node)).add(new PerfDescriptor(node, server = f[1]));
					trees.put(node + "/" + server, root = new CpdCollection(server, null));
				}
				else if (f[0].equals("module")) {
					root.child(f[1]);
					fileLevels.put(node + "/" + server + "/" + f[1], Integer.valueOf(f[2]));
				}
				else {
					// PATH [KIND NAME VALUE [TOTAL]]: a collection, by its path from the module, and a data member of it
					String[] path = f[0].split("/");
					CpdCollection c = root;
					for (int i = 0; i < path.length; i++)
						c = c.child(path[i]);
					if (f.length > 1)
						c.data.add(new CpdData(f[2], value(f)));
				}
			}
		}
		finally {
			in.close();
		}
	}

	private static CpdValue value(String[] f) {
		if (f[1].equals("stat"))
			return new CpdStat(Long.parseLong(f[3]), Double.parseDouble(f[4]));
		if (f[1].equals("load"))
			return new CpdLoad(Double.parseDouble(f[3]));
		if (f[1].equals("long"))
			return new CpdLong(Long.parseLong(f[3]));
		if (f[1].equals("int"))
			return new CpdInt(Integer.parseInt(f[3]));
		if (f[1].equals("double"))
			return new CpdDouble(Double.parseDouble(f[3]));
		throw new IllegalArgumentException("unknown kind of data: " + f[1]);
	}

	public PerfDescriptor[] listServers(String node) {
		ArrayList list = (ArrayList) servers.get(node);
		return list == null ? new PerfDescriptor[0] : (PerfDescriptor[]) list.toArray(new PerfDescriptor[0]);
	}

	/**
	 * This stub ignores recursive and always returns the whole tree; in WebSphere the flag decides
	 * whether subcollections are retrieved.
	 */
	public CpdCollection get(PerfDescriptor server, boolean recursive) {
		String key = server.node + "/" + server.name;
		CpdCollection root = (CpdCollection) trees.get(key);
		CpdCollection[] modules = root.subcollections();
		for (int i = 0; i < modules.length; i++) {
			String module = key + "/" + modules[i].descriptor.name;
			Object level = setLevels.containsKey(module) ? setLevels.get(module) : fileLevels.get(module);
			modules[i].setOff(Integer.valueOf(0).equals(level));
		}
		return root;
	}

	public PerfLevelSpec createPerfLevelSpec(String[] path, int level) {
		return new PerfLevelSpec(path, level);
	}

	/**
	 * This stub ignores recursive and stores the level only under the spec's first path element.
	 */
	public void setInstrumentationLevel(String node, String server, PerfLevelSpec[] specs, boolean recursive) {
		for (int i = 0; i < specs.length; i++)
			setLevels.put(node + "/" + server + "/" + specs[i].path[0], Integer.valueOf(specs[i].level));
	}
}
