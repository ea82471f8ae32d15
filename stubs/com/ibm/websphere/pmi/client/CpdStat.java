/* Stand-in for WebSphere's PMI client, not the product: it serves the cell file named by -Dpmi.cell (see README). */
package com.ibm.websphere.pmi.client;

public class CpdStat extends CpdValue {
	long count;

	CpdStat(long count, double total) {
		super(total);
		this.count = count;
	}

	public long count() {
		return count;
	}

	public double total() {
		return value;
	}
}
