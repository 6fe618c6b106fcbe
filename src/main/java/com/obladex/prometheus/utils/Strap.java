/*
 * A HashMap of string keys to string values whose kv method returns the map itself, so entries can
 * be chained inline.
 */
package com.obladex.prometheus.utils;

import java.util.HashMap;

public class Strap extends HashMap<String, String>{
	private static final long serialVersionUID = 1560379772684030293L;
	
	public static Strap make () {
		return new Strap ();
	}
	
	public Strap kv(String k, String v){
		this.put (k, v);
		return this;
	}
}
