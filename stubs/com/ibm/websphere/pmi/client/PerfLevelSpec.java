/* Stand-in for WebSphere's PMI client, not the product: it serves the cell file named by -Dpmi.cell (see README). */
package com.ibm.websphere.pmi.client;

public class PerfLevelSpec {
	String[] path;
	int level;

	PerfLevelSpec(String[] path, int level) {
		this.path = path;
		this.level = level;
	}
}
