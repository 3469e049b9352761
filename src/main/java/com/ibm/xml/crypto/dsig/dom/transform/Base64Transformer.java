/*
 * Base64-decodes its input and returns the decoded bytes as BinaryData. Binary input is decoded
 * directly, and a stream is first read fully into memory. For a node set, the text of its Text
 * nodes is joined and decoded. Any other Data type raises a TransformException.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Text;

public class Base64Transformer extends TransformBase {
    private static final int FETCH_BUFFER_SIZE = 2048;

	public Base64Transformer()
	{
	}


    public Data transform(Data data, XMLCryptoContext xc)
		throws TransformException
    {
		if(data == null)
			throw new NullPointerException("The Data parameter is null.");
		// This check comes before the OctetStreamData branch because BinaryData extends it; the
		// byte array is decoded without reading the stream.
		if(data instanceof BinaryData) {
			byte[] bytes = ((BinaryData)data).getData();
			return new BinaryData(Base64.decode(bytes));
		} else if(data instanceof OctetStreamData) {
			InputStream is = ((OctetStreamData)data).getOctetStream();
			// Reads in chunks of FETCH_BUFFER_SIZE bytes until end of stream; the input stream is
			// closed in every case, and an error on close is ignored.
			byte[] buf = new byte[FETCH_BUFFER_SIZE];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				int len;
				while ((len = is.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				bos.close();
			} catch(IOException e) {
				throw new TransformException(e);
			} finally {
				try {is.close();} catch (IOException e) {}
			}
			byte[] bytes = bos.toByteArray();
			return new BinaryData(Base64.decode(bytes));
		} else if(data instanceof NodeSetData) {
			Iterator i = ((NodeSetData)data).iterator();
			StringBuffer sb = new StringBuffer();
			while (i.hasNext()) {
				Object n = i.next();
				// Only Text nodes contribute, in iteration order; elements, attributes and other
				// nodes are skipped.
				if(n instanceof Text) {
					sb.append(((Text)n).getNodeValue());
				}
			}
			byte[] decoded = Base64.decode(new String(sb));
			return new BinaryData(decoded);
		}


		throw new TransformException("Internal Error: Unexpected class: "
			+ data.getClass().getName());
    }
}
