/* Stand-in for WebSphere's PMI client, not the product: it serves the cell file named by -Dpmi.cell (see README). */
package com.ibm.websphere.pmi.client;

public class CpdInt extends CpdValue {
	CpdInt(int value) {
		super(value);
	}

	public int intValue() {
		return (int) value;
	}
}
