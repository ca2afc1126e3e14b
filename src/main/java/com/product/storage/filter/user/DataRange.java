/*
 * Serializable holder that pairs a table name with a raw where-clause string; nothing here parses
 * or checks either value.
 */
package com.product.storage.filter.user;

import java.io.Serializable;

public class DataRange implements Serializable {
	private static final long serialVersionUID = 2107000322641464073L;
	private String tablename;
	private String wherestr;

	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public String getWherestr() {
		return wherestr;
	}

	public void setWherestr(String wherestr) {
		this.wherestr = wherestr;
	}
}
