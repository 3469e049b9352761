/*
 * Holds the entries of an X509Data key-info element and compares them by value. The constructor
 * rejects a null or empty list and null entries, builds a new list and copies byte arrays so later
 * changes by the caller do not reach it. It passes String entries through encodeDName only to
 * validate them and stores the string unchanged. encodeDName parses a distinguished name: for each
 * attribute it reads the type, decodes the value with decodeAttributeValue and re-escapes it with
 * encodeXS. equals and hashCode compare entries position by position, byte arrays by content.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * X509Data
 */
class X509DataImpl extends XMLStructureImpl implements X509Data {

	/** */
    List content;	// the content of X509Data

	/**
	 * @param content
	 */
	X509DataImpl(AlgorithmFactory afactory, List content) {
		super(afactory);
		if(content==null) {
			throw new NullPointerException("The content must not be null.");
        }
        if(content.size()==0) {
        	throw new IllegalArgumentException("The content is empty.");
        }
        this.content = new ArrayList(content.size());

        for(Iterator i=content.iterator(); i.hasNext();) {
        	Object obj = i.next();

        	if(obj == null) {
        		throw new NullPointerException("The content contains a null object.");
        	}else if((obj instanceof XMLStructure)) {
        	}else if((obj instanceof java.lang.String)) {
            	encodeDName((java.lang.String)obj);
        	}else if((obj instanceof byte[])) {
        		// immutable
            	byte[] bytes = new byte[((byte[])obj).length];
            	System.arraycopy(obj, 0, bytes, 0, bytes.length);
            	obj = bytes;
            }else if((obj instanceof X509Certificate)) {
        	}else if((obj instanceof X509CRL)) {
        	}else {
        		// unsupported types fail with a ClassCastException
        		obj = (XMLStructure)obj;
        	}
        	this.content.add(obj);
        }
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.keyinfo.X509Data#getContent()
	 */
	@Override
	public List getContent() {
		// Read-only view of the list built in the constructor; modifying it through this view
		// throws UnsupportedOperationException.
		return Collections.unmodifiableList(content);
	}

	// higher level
	/** */
	private static void encodeXS(StringBuffer sbuf, StringBuffer sval, boolean oid) {
		// Escapes one decoded value into sbuf. The characters ,+"\<>; get a backslash, and
		// characters below 0x20 become a backslash plus two lowercase hex digits, so tab gives
		// \09. A leading '#' is escaped unless the type is an OID, and only a trailing space
		// becomes \20. Example: a,b followed by a space gives a\,b\20.
		int len = sval.length();
		if(len<1)
			return;
		if(!oid && sval.charAt(0)=='#')
			sbuf.append('\\');
		for(int i=0; i<len; i++) {
			char c = sval.charAt(i);
			if(",+\"\\<>;".indexOf(c)>=0) {
				sbuf.append('\\');
				sbuf.append(c);
			}else if(c<=0x1f) {
				sbuf.append('\\');
				sbuf.append("0123456789abcdef".charAt((c>>4)&0xf));
				sbuf.append("0123456789abcdef".charAt(c&0xf));
			}else if(c==' ') {
				if(i==len-1) {
					sbuf.append("\\20");
				}else {
					sbuf.append(c);
				}
			}else {
				sbuf.append(c);
			}
		}
	}
	/** */
	private static int decodeAttributeType(StringBuffer sbuf, String str, int s) {
		// Skips leading spaces, copies the type text up to '=' plus the '=' itself and returns the
		// index after '='; if the string ends first, nothing is appended and the end index is
		// returned.
		int len = str.length();
		while(s<len && str.charAt(s)==' ') {
			s++;
		}
		if(s>=len) {
			// error
			return s;
		}
		int e = s;
		while(e<len && str.charAt(e)!='=') {
			e++;
		}
		if(e>=len) {
			// error
			return e;
		}
		sbuf.append(str.substring(s, e));
		sbuf.append('=');
		return e+1;
	}
	/** */
	private static int decodeAttributeValue(StringBuffer sbuf, String str, int s) throws IllegalArgumentException {
		int len = str.length();
		if(s>=len) {
			// error
			return s;
		}
		// An opening double quote switches to quoted mode, where ',' and '+' are ordinary and only
		// the next unescaped quote ends the value.
		boolean quoted = false;
		if(str.charAt(s)=='"') {
			s++;
			quoted = true;
		}
		while(s<len) {
			char c = str.charAt(s++);
			if(c=='\\') {
				if(s>=len) {
					throw new IllegalArgumentException("Unexpected end.");
				}
				c = str.charAt(s++);
				// A backslash before a non-hex character yields that character; before a hex digit
				// it starts a two-digit code, e.g. \2c gives (2<<4)+12 = 44, a comma.
				if("0123456789abcdefABCDEF".indexOf(c)<0) {
					// character itself
					sbuf.append(c);
				}else {
					char v = (char)("0123456789abcdef".indexOf(Character.toLowerCase(c))<<4);
					if(s>=len) {
						throw new IllegalArgumentException("Unexpected end.");
					}
					c = str.charAt(s++);
					if("0123456789abcdefABCDEF".indexOf(c)<0) {
						throw new IllegalArgumentException("Escape format error.");
					}
					v += "0123456789abcdef".indexOf(Character.toLowerCase(c));
					sbuf.append(v);
				}
			}else if(quoted && c=='"') {
				// Quoted mode returns the index just after the closing quote.
				return s;
			}else if(!quoted && c==',') {
				// Unquoted mode returns the separator's own index so encodeDName can copy it.
				return s-1;
			}else if(!quoted && c=='+') {
				return s-1;
			}else {
				sbuf.append(c);
			}
		}
		// Reaching the end, including a quoted value that is never closed, returns the string
		// length.
		return s;
	}
	/** */
	public static String encodeDName(java.lang.String dname) throws IllegalArgumentException {
		int start;
		int end;
		int len = dname.length();
		StringBuffer sbuf = new StringBuffer(len*2);
		StringBuffer sval = new StringBuffer(len);

		// Example: CN=A\2cB,O=X gives type CN and decoded value A,B, which is re-encoded as A\,B
		// and followed by ','. The next round yields O=X, so the result is CN=A\,B,O=X.
		for(start=0; start<len; start=end) {
			while(start<len && dname.charAt(start)==' ') {
				start++;
			}
			if(start>=len) {
				break;
			}
			end = start;
			while(end<len && dname.charAt(end)!='=') {
				end++;
			}
			if(end>=len) {
				throw new IllegalArgumentException("Invalid DName: no '=' after attributeType '"+dname.substring(start)+"'");
			}
			// The type is kept verbatim, including any spaces before '='.
			String atype = dname.substring(start, end);
			sbuf.append(atype);
			sbuf.append('=');

			start = ++end;
			if(start>=len) {
				throw new IllegalArgumentException("Invalid DName: no value after `"+atype+"='");
			}
			if(atype.length()==0) {
				throw new IllegalArgumentException("Invalid DName: 0-length attributeType");
			}
			char type = atype.charAt(0);
			boolean oid;
		// ALPHA or OID (DIGIT *(keychar / "."))
			if('A'<=type&&type<='Z' || 'a'<=type&&type<='z') {
				oid = false;
			// OID
			}else if('0'<=type&&type<='9') {
				oid = true;
			}else {
				throw new IllegalArgumentException("Invalid DName: invalid attributeType: '"+atype+"'");
			}

			sval.setLength(0);
			end = decodeAttributeValue(sval, dname, start);
			encodeXS(sbuf, sval, oid);

			// Only a ',' or '+' directly at end is copied; anything else there starts the next
			// round, which skips spaces and reads it as a new type.
			if(end<len && dname.charAt(end)==',') {
				sbuf.append(',');
				end++;
			}else if(end<len && dname.charAt(end)=='+') {
				sbuf.append('+');
				end++;
			}
		}
		return new String(sbuf);
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object target) {
		if(this==target) return true;
		if(!(target instanceof X509Data)) {
			return false;
		}
		List tcontent = ((X509Data)target).getContent();

		// Sizes must agree before the element-wise pass, which compares in order, so the same
		// entries in another order are unequal.
		int size = this.content.size();
		if(size!=tcontent.size()) {
		// different length.
			return false;
		}

		for(int i=0; i<size; i++) {
			Object thisX = this.content.get(i);
			Object thatX = tcontent.get(i);
			// compare content[i]
			if(thisX instanceof byte[]) {
		// byte[]
				if(!(thatX instanceof byte[])
					|| !Arrays.equals((byte[])thisX, (byte[])thatX)) {
					return false;
				}
			}else {
				if(!thisX.equals(thatX)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Combines entries in list order, matching the position-by-position equals.
		int result = 17;
		// byte[] entries hash by content, as equals compares them
		for(int i=0; i<content.size(); i++) {
			Object x = content.get(i);
			result = 31*result + ((x instanceof byte[]) ? Arrays.hashCode((byte[])x) : x.hashCode());
		}
		return result;
	}

}
