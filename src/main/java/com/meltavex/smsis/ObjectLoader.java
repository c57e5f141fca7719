/*
 * Copies key-value data onto an object through its one-argument void setters. loadByQueryString
 * parses a query string into a map and hands it to load. load matches each setter's name after
 * "set" to a map key and converts the value to the parameter type when needed. Bad values are
 * skipped rather than reported.
 */
package com.meltavex.smsis;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ObjectLoader {
	public static boolean loadByQueryString(Object u, String qs) {
		if(qs==null) return false;
		if(qs.length()==0) return false;
		HashMap<String, String> hms = new HashMap<String, String>();
		// Runs of ampersands act as one separator. Empty pieces are skipped, and for repeated keys
		// the last value wins. Values are stored as they appear, without URL decoding.
		String[] pvs = qs.split("&+");
		for(String pv : pvs) {
			if(pv.length()==0) continue;
			int index = pv.indexOf("="); 
			// A piece with no "=" or with "=" first, such as "flag" or "=x", is stored with a null
			// value, so load skips it.
			if(index>0) {
				hms.put(pv.substring(0,index), pv.substring(index+1));
			} else {
				hms.put(pv, null);
			}
		}
		return load(u, hms);
	}
	
	public static boolean load(Object u, Map<?,?> kvs) {
		if(u==null) return false;
		if(kvs==null) return false;
		
		// Only methods declared on this class are scanned, not inherited ones. The "set" prefix is
		// checked case-insensitively, but the map lookup uses the rest of the name exactly.
		for(Method m : u.getClass().getDeclaredMethods()) {
			try {
				String name = m.getName();
				if(!name.toLowerCase().startsWith("set")) continue;
				if(m.getGenericReturnType()!=void.class) continue;
				if(m.getGenericParameterTypes().length!=1) continue;
				
				String pname = name.substring(3);
				Object pv = kvs.get(pname);
				if(pv==null) continue;
								
				if(m.getParameterTypes()[0]==pv.getClass()) {
					m.invoke(u, pv);
					continue;
				}
				
				// Array values are joined with commas, so {"1","2"} becomes "1,2" before the type
				// checks below.
				if(String[].class.isInstance(pv)) {
					StringBuffer sb = new StringBuffer();
					String[] ss = (String[])pv;
					for(String s : ss) {
						if(sb.length()>0) sb.append(",");
						sb.append(s);
					}
					pv = sb.toString();
				}
				
				Type t = m.getGenericParameterTypes()[0];
				if(t==pv.getClass()) {
					m.invoke(u, pv);
				} else if(t == Date.class) {
					// A Date setter takes only java.sql timestamp, time or date values. A time of
					// zero or earlier leaves the setter uncalled.
					long d = 0;
					if(Timestamp.class.isInstance(pv)) {
						Timestamp v = (Timestamp)pv;
						d = v.getTime();
					} else if(Time.class.isInstance(pv)) {
						Time v = (Time)pv;
						d = v.getTime();
					} else if(java.sql.Date.class.isInstance(pv)) {
						java.sql.Date v = (java.sql.Date)pv;
						d = v.getTime();
					}
					if(d>0) {
						m.invoke(u, new Date(d));
					}
				} else if(t==int.class || t==Integer.class) {
					// Strings are parsed, so "12a" throws and leaves the field unchanged. A value
					// of another type, such as a Long, is passed as is, and if invoke fails the
					// failure is swallowed.
					try {
						if(String.class.isInstance(pv)) {
							m.invoke(u, Integer.valueOf((String)pv));
						} else {
							m.invoke(u, pv);
						}
					} catch(Exception ex) {
						
					}
				} else if(t==long.class || t==Long.class) {
					try {
						if(String.class.isInstance(pv)) {
							m.invoke(u, Long.valueOf((String)pv));
						} else {
							m.invoke(u, pv);
						}
					} catch(Exception ex) {
						
					}
				} else if(t==boolean.class || t==Boolean.class) {
					// A positive Integer or Long gives true. For strings, "true" in any case gives
					// true, a digit string of 1 to 18 digits gives true when above zero, and
					// anything else, such as "yes", gives false.
					if(Boolean.class.isInstance(pv)) {
						m.invoke(u, pv);
					} else if(Integer.class.isInstance(pv) || Long.class.isInstance(pv)) {
						m.invoke(u, ((Number)pv).longValue() > 0);
					} else if(String.class.isInstance(pv)) {
						String s = ((String)pv).toLowerCase();
						boolean b = false;
						
						if(s.equals("true")) {
							b = true;
						} else if(s.matches("\\d{1,18}")) {
							long i = Long.valueOf(s);
							
							b = (i>0);
						}
						m.invoke(u, b);
					}
				}
			} catch(Exception ex) {
				// Any other failure is printed and the loop moves on to the next setter.
				ex.printStackTrace();
			}
		}
		// Returns true whenever u and kvs are non-null, even if no setter matched.
		return true;
	}
}
