/* Stand-in for WebSphere's PMI client, not the product: it serves the cell file named by -Dpmi.cell (see README). */
package com.ibm.websphere.pmi.client;

public class CpdLong extends CpdValue {
	long longValue;

	CpdLong(long value) {
		super(value);
		longValue = value;
	}

	public long longValue() {
		return longValue;
	}
}
