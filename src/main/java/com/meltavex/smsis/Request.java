/*
 * Pulls named values out of query strings and node text out of XML-like strings by plain text
 * search, with int and long variants that fall back to a default.
 */
package com.meltavex.smsis;

public class Request {
	/*
	 * 获取请求中的参数值，该参数只能为字符串型
	 */
	public static String reqGetValue(String qs, String name) {
		if(qs==null) return null;
		if(qs.length()==0) return null;
		
		String value = null;
		int bIndex = -1, eIndex = -1;
		// The name must start the string or follow "&". For "a=1&b=2" and name "b", indexOf finds
		// "&b=" at 3, so the value starts at 6 and runs to the end, giving "2". The first match
		// wins, and there is no URL decoding.
		if(qs.startsWith(String.format("%s=", name))) {
			bIndex=name.length()+1;
		} else {
			bIndex = qs.indexOf(String.format("&%s=", name));
			if(bIndex>=0) bIndex+=name.length()+2;
		}
		if(bIndex<0) return null;
		
		eIndex = qs.indexOf("&", bIndex);
		if(eIndex<0) {
			value = qs.substring(bIndex);
		} else {
			value = qs.substring(bIndex, eIndex);
		}
		return value;
	}
	
	/*
	 * 获取请求中参数的值，该参数类型为整数类型
	 */
	public static int reqGetInt(String qs, String name, int def) {
		String v = reqGetValue(qs, name);
		if(v==null) return def;
		// Signs, other non-digits and values past the int range return def.
		if(!v.matches("\\d{1,10}")) return def;
		try {
			return Integer.valueOf(v);
		} catch(Exception ex) {}
		return def;
	}
	
	/*
	 * 获取请求中参数的值，该参数类型为长整数类型
	 */
	public static long reqGetLong(String qs, String name, long def) {
		String v = reqGetValue(qs, name);
		if(v==null) return def;
		// Up to 20 digits pass this check, but a value above Long.MAX_VALUE makes Long.valueOf
		// throw, and the default is returned.
		if(!v.matches("\\d{1,20}")) return def;
		try {
			return Long.valueOf(v);
		} catch(Exception ex) {}
		return def;
	}
	
	public static String getNode(String xml, String node) {
		if(xml==null) return null;
		// Repeated and leading slashes are removed, so "/a//b" becomes "a/b". Each leading segment
		// narrows xml with Convert.Part between "<name" and "</name>", then recurses on the rest
		// of the path.
		node = node.replaceAll("/+", "/");
		int index = node.indexOf("/");
		if(index==0) {
			node = node.substring(1);
			index = node.indexOf("/");
		}
		if(index>0) {
			String thisNode = node.substring(0, index);
			xml = Convert.Part(xml, String.format("<%s", thisNode), String.format("</%s>",thisNode));
			node = node.substring(index+1);
			return getNode(xml, node);
	
		} else {
			// For the last segment, Convert.Part is called again with ">" as the start marker,
			// which gives the node's inner text.
			String v = Convert.Part(xml, String.format("<%s", node), String.format("</%s>",node));
			if(v==null) return null;
			return Convert.Part(v, ">", null);
		}
	}
	
	public static String[] getNodes(String xml, String node) {
		if(node.startsWith("/")) node = node.substring(1);
		if(node.endsWith("/")) node = node.substring(0, node.length()-1);
		
		// The parent path is resolved once with getNode, and a missing parent gives null; only the
		// last segment is split into several nodes.
		int index = node.lastIndexOf("/");
		if(index>0) {
			xml = getNode(xml, node.substring(0, index));
			node = node.substring(index+1);
		}													
		if(xml==null) return null;
		// For "<i>1</i><i>2</i>" and node i, splitting on a closing tag followed by an opening tag
		// gives {"<i>1","2</i>"}. The next two steps strip the first opening tag and the last
		// closing tag, which leaves {"1","2"}.
		String[] vs = xml.split(String.format("</%s\\s{0,}>\\s*<%s[^>]*>",node, node));

		String[] tvs = vs[0].split(String.format("<%s[^>]*>",node) );
		if(tvs.length==2) vs[0] = tvs[1];
		vs[vs.length-1] = vs[vs.length-1].split(String.format("</%s\\s{0,}>",node))[0];
		
		return vs;
	}

	//获取xml文本中XPath节点文本的整数型值。如果节点文本不存在或不为数字型，返回缺省值
	public static int getIntNode(String xml, String node, int def) {
		// Same rules as reqGetInt: the default is returned for a missing node, a node that is not
		// all digits, or a value past the int range.
		String txt = getNode(xml, node);
		if(txt==null) return def;
		if(!txt.matches("\\d{1,10}")) return def;
		
		try {
			return Integer.valueOf(txt);
		} catch(Exception ex) {}
		
		return def;
	}
	
	//获取xml文本中XPath节点文本的长整数型值。如果节点文本不存在或不为数字型，返回缺省值
	public static long getLongNode(String xml, String node, long def) {
		String txt = getNode(xml, node);
		if(txt==null) return def;
		if(!txt.matches("\\d{1,20}")) return def;
		
		try {
			return Long.valueOf(txt);
		} catch(Exception ex) {}
		
		return def;
	}
}
