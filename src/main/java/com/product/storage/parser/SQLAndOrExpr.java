/*
 * Druid identifier expression whose name is another expression's text in parentheses, so it prints
 * as one grouped unit.
 */
package com.product.storage.parser;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;

public class SQLAndOrExpr extends SQLIdentifierExpr {
    public SQLAndOrExpr(SQLExpr expr)
    {
    	// For example, the expression a = 1 OR b = 2 becomes the name (a = 1 OR b = 2).
    	super(String.format("(%1$s)",expr.toString()));
    }
    
	@Override
	public  String toString() {
		String response=super.toString();
		System.out.println(response);
		return response;
	}
	
	@Override
	public void output(StringBuffer buf) {
		System.out.println("AAA");
		super.output(buf);
		System.out.println("BBB");
	}
}
