/*
 * Models a Reference element: a URI, a digest method, a transform chain, a stored DigestValue and
 * a calculated digest. The transform list places transforms already applied to supplied data ahead
 * of those still to run, and applied marks where processing resumes. sign and validate both obtain
 * the digest from calculateDigestValue, which dereferences the URI (or uses the supplied data) and
 * runs the remaining transforms. It then canonicalizes any node-set result with inclusive C14N and
 * digests the octets. sign needs setDigestValueNode first and validate needs setDigestValue first.
 * A digest passed to the constructor is used as the calculated value instead of computing one.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.BinaryData;
import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;
import com.ibm.xml.crypto.dsig.dom.transform.TransformUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Node;

/**
 * DOM based implementation of Reference.
 * 
 */
class ReferenceImpl extends URIReferenceImpl implements Reference {

	/**
	 * Context property key: a Boolean true keeps the dereferenced data and the digested bytes for
	 * getDereferencedData and getDigestInputStream.
	 */
	static String PROP_CACHEREFERENCE = "javax.xml.crypto.dsig.cacheReference";

	private static final int FETCH_BUFFER_SIZE = 1024;

	/**
	 * Example: two applied and one output transform give a list of three with applied 2, so only
	 * the transform at index 2 runs.
	 */
	private int applied; // Index number of next unapplied transform.

	/**
	 * Data already produced by the applied transforms; when set it replaces dereferencing the URI.
	 */
	private Data appliedData;

	List transforms;

	private DigestMethod digestMethod;

	/**
	 * The DigestValue from the element or the one written by sign; validate compares against it.
	 */
	private byte[] digest;

	/**
	 * Either copied from the constructor's digestValue or computed once by validate, then reused.
	 */
	private byte[] calculated;

	private Node digestValueNode; // Assuming we can delay binding until sign

	private String id;

	/**
	 * The exact bytes fed to the digest; it is only filled when the data is BinaryData or caching
	 * is on.
	 */
	private byte[] digestInput;

	// Cached dereferenced data
	private Object dereferencedData;

	/**
	 * Holds a byte[] for octet data or an unmodifiable List for node sets, and only when caching
	 * is enabled.
	 */
	ReferenceImpl(AlgorithmFactory factory, String uri, // nullable
			DigestMethod dm, List appliedTransforms, // nullable
			Data appliedData, // nullable
			List outputTransforms, // nullable
			String type, // nullable
			String id, // nullable
			byte[] digestValue) {
		super(factory, uri, type, true);

		if (dm == null) {
			throw new NullPointerException("DigestMethod is null.");
		}
		this.digestMethod = dm;
		// Both lists null or empty share the immutable empty list, and no transform runs.
		if ((appliedTransforms == null || appliedTransforms.size() == 0)
				&& (outputTransforms == null || outputTransforms.size() == 0)) {
			this.transforms = Collections.EMPTY_LIST;
			applied = 0;
		} else {
			// Only output transforms given: all of them must run, so applied stays 0.
			if (appliedTransforms == null || appliedTransforms.size() <= 0) {
				transforms = new ArrayList(outputTransforms.size());
				for (Iterator iter = outputTransforms.iterator(); iter.hasNext();) {
					Transform transform = (Transform) iter.next();
					transforms.add(transform);
				}
				applied = 0;
			} else {
				if (outputTransforms != null) {
					transforms = new ArrayList(appliedTransforms.size() + outputTransforms.size());
					for (Iterator iter = appliedTransforms.iterator(); iter.hasNext();) {
						Transform transform = (Transform) iter.next();
						transforms.add(transform);
					}
					for (Iterator iter = outputTransforms.iterator(); iter.hasNext();) {
						Transform transform = (Transform) iter.next();
						transforms.add(transform);
					}
				} else {
					transforms = new ArrayList(appliedTransforms.size());
					for (Iterator iter = appliedTransforms.iterator(); iter.hasNext();) {
						Transform transform = (Transform) iter.next();
						transforms.add(transform);
					}
				}
				// Applied transforms sit first in the list, and their count is the first index to
				// run.
				applied = appliedTransforms.size();
			}
		}

		this.appliedData = null;
		if (appliedData != null) {
			this.appliedData = appliedData;
		}

		if (digestValue != null) {
			// The supplied digest is copied so the caller's array cannot change it later.
			this.calculated = new byte[digestValue.length];
			System.arraycopy(digestValue, 0, calculated, 0, digestValue.length);
		}
		this.id = id;

		this.digest = null;
		this.digestValueNode = null;
		this.dereferencedData = null;
		this.digestInput = null;
	}

	// Implementation of JSR 105 object

	public DigestMethod getDigestMethod() {
		return digestMethod;
	}

	public String getId() {
		return id;
	}

	public List getTransforms() {
		return Collections.unmodifiableList(transforms);
	}

	// Implementation specific methods

	void setDigestValue(byte[] dv) {
		this.digest = dv;
	}

	public boolean isDigested() {
		return (digest != null);
	}

	void setDigestValueNode(Node dv_node) {
		this.digestValueNode = dv_node;
	}

	public byte[] getDigestValue() {
		if (digest == null)
			return null;
		byte[] copy = new byte[digest.length];
		System.arraycopy(digest, 0, copy, 0, copy.length);
		return copy;
	}

	public byte[] getCalculatedDigestValue() {
		if (calculated == null)
			return null;
		byte[] copy = new byte[calculated.length];
		System.arraycopy(calculated, 0, copy, 0, copy.length);
		return copy;
	}

	public Data getDereferencedData() {
		if (dereferencedData == null) {
			return null;
		}
		// A new stream or iterator is built on each call, so repeated callers each see the full
		// data.
		if (dereferencedData instanceof byte[]) {
			ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) dereferencedData);
			return new OctetStreamData(bais);
		}
		return new NodeSetDataImpl(((List) dereferencedData).iterator());
	}

	public InputStream getDigestInputStream() {
		if (digestInput == null)
			return null;
		// Each call wraps the same bytes in a new stream that starts at position zero.
		return new ByteArrayInputStream(digestInput);
	}

	/*
	 * Computes the digest and writes it into the registered DigestValue node.
	 */
	void sign(XMLSignContext signContext) throws XMLSignatureException {
		if (signContext == null) {
			throw new NullPointerException("Null context");
		}

		// set up the DigestValue node
		if (digestValueNode == null) {
			throw new XMLSignatureException("Internal Error: <ds:DigestValue> node is not registered.");
		}
		if (digestValueNode == null) {
			throw new XMLSignatureException("Internal Error: <ds:DigestValue> element is not registered.");
		}
		// Old children are removed first, so signing again replaces the value instead of appending
		// a second one.
		DOMUtil.removeAllChildren(digestValueNode);

		// A constructor-supplied digest is reused without dereferencing or transforming anything.
		if (calculated != null) {
			digest = calculated;
		} else {
			digest = calculateDigestValue(signContext);
		}

		// Insert/transfer digest value.
		Marshalling.insertBase64Binary(digestValueNode, digest);
	}

	public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
		if (validateContext == null) {
			throw new NullPointerException("Null context");
		}
		DOMValidateContext context = (DOMValidateContext) validateContext;

		// A missing stored DigestValue means there is nothing to compare against, so validation
		// throws instead of returning false.
		if (digest == null) {
			throw new XMLSignatureException("This Reference has no DigestValue.");
		}

		if (calculated == null) {
			// Computed only once; later validate calls reuse the cached result.
			calculated = calculateDigestValue(validateContext);
		}

		// Equal only when both arrays have the same length and bytes.
		return MessageDigest.isEqual(calculated, digest);
	}

	private byte[] calculateDigestValue(XMLCryptoContext context) throws XMLSignatureException {
		// check context properties
		boolean cache = false;
		boolean checkEmpty = false;

		// Both properties must be Boolean values if set; an absent property leaves the flag false.
		Boolean keep_reference = (Boolean) context.getProperty(PROP_CACHEREFERENCE);
		if (null != keep_reference)
			cache = keep_reference.booleanValue();

		Boolean check_empty = (Boolean) context.getProperty("com.ibm.xml.crypto.dsig.checkEmptyReference");
		if (null != check_empty)
			checkEmpty = check_empty.booleanValue();

		URIDereferencer deref = context.getURIDereferencer();

		if (deref == null) {
			deref = URIDereferencerImpl.getInstance();
		}

		TransformContext tree = new TransformContext(afactory, transforms);
		// The transform tree is published in the context under its class for the transforms; the
		// finally block cleans it and clears the entry even on failure.
		context.put(TransformContext.class, tree);

		Data data;
		try {
			// Dereference
			if (appliedData != null) {
				data = appliedData; // Already dereferenced and cached.
			} else {
				data = deref.dereference(this, context);

				// A dereferenced stream can be read only once, so under caching it is read fully
				// and closed, and processing continues on a BinaryData over the same bytes.
				if (cache) {
					if (data instanceof OctetStreamData) {
						InputStream stream = ((OctetStreamData) data).getOctetStream();
						try {
							dereferencedData = fetchStream(stream);
						} finally {
							stream.close();
						}
						data = new BinaryData((byte[]) dereferencedData);
					} else {
						// NodeSetData
						Iterator i = ((NodeSetData) data).iterator();
						// Node sets are copied into a list so the transforms and later
						// getDereferencedData calls walk the same nodes.
						List copy = new ArrayList();
						while (i.hasNext()) {
							copy.add(i.next());
						}
						data = new NodeSetDataImpl(new TransformUtil.ListIterator(copy));
						dereferencedData = Collections.unmodifiableList(copy);
					}
				}
			}

			// Process transforms
			for (int i = applied; i < transforms.size(); i++) {
				// This list has been shifted by "applied"
				TransformBase transform = (TransformBase) transforms.get(i);
				data = transform.transform(data, context);
			}

			// Digests need octets, so a node-set result is serialized with inclusive C14N.
			if (!(data instanceof OctetStreamData)) {
				// Bring to C14N 1.0 canonicalization.
				TransformService ts = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
				ts.init(null);
				data = ts.transform(data, context);
			}
		} catch (Exception e) {
			// Any failure while dereferencing or transforming is wrapped as XMLSignatureException.
			throw new XMLSignatureException(e);
		} finally {
			tree.mightCleanTree();
			context.put(TransformContext.class, null);
		}

		// Calculate digest
		MessageDigest md = null;
		InputStream in = null;

		byte[] result;
		int inputSize = 0;

		try {
			// The digest engine comes from the factory and is returned to it in the finally block,
			// even on failure.
			md = afactory.getMessageDigest(digestMethod.getAlgorithm(), digestMethod.getParameterSpec());
			md.reset();
			digestInput = null;

			// Binary data is digested directly and kept as the digest input without copying.
			if (data instanceof BinaryData) {
				digestInput = ((BinaryData) data).getData();
				inputSize = digestInput.length;
				result = md.digest(digestInput);

			} else if (cache) {
				in = ((OctetStreamData) data).getOctetStream();
				digestInput = fetchStream(in);
				inputSize = digestInput.length;
				result = md.digest(digestInput);
			} else {
				in = ((OctetStreamData) data).getOctetStream();
				// Otherwise the stream is digested in 1024-byte chunks without being kept; for
				// example, 2500 bytes take reads of 1024, 1024 and 452.
				byte buffer[] = new byte[FETCH_BUFFER_SIZE];
				int count;
				while ((count = in.read(buffer)) != -1) {
					md.update(buffer, 0, count);
					inputSize += count;
				}
				result = md.digest();
			}
		} catch (GeneralSecurityException e1) {
			throw new XMLSignatureException(e1);
		} catch (IOException e2) {
			throw new XMLSignatureException(e2);
		} finally {
			if (md != null) {
				afactory.releaseMessageDigest(digestMethod.getAlgorithm(), md);
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		// The empty check runs only after digesting; zero input bytes with the checkEmptyReference
		// property true raise an exception.
		if (checkEmpty && inputSize <= 0) {
			throw new XMLSignatureException("Transformed data is empty.");
		}

		return result;
	}

	private static byte[] fetchStream(InputStream stream) throws IOException {
		// Reads until end of stream in 1024-byte chunks; closing the input is left to the caller.
		byte buffer[] = new byte[FETCH_BUFFER_SIZE];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int count;
		while ((count = stream.read(buffer)) != -1) {
			baos.write(buffer, 0, count);
		}
		baos.close();
		return baos.toByteArray();
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof Reference)) {
			return false;
		}
		Reference ref = (Reference) o;

		// Compares the stored DigestValue, not the calculated one, and the full transform list
		// including applied transforms.
		boolean digestMethodEqual = digestMethod.equals(ref.getDigestMethod());
		boolean idEqual = (id == null ? ref.getId() == null : id.equals(ref.getId()));
		boolean uriEqual = (getURI() == null ? ref.getURI() == null : getURI().equals(ref.getURI()));
		boolean typeEqual = (getType() == null ? ref.getType() == null : getType().equals(ref.getType()));
		boolean transformsEqual = transforms.equals(ref.getTransforms());
		boolean digestValueEqual = Arrays.equals(digest, ref.getDigestValue());

		return (digestMethodEqual && idEqual && uriEqual && typeEqual && transformsEqual && digestValueEqual);
	}

	public int hashCode() {
		// Null id, URI, type and digest are skipped, matching the null-tolerant checks in equals.
		int result = 17;
		if (id != null) {
			result = 31 * result + id.hashCode();
		}
		if (getURI() != null) {
			result = 31 * result + getURI().hashCode();
		}
		if (getType() != null) {
			result = 31 * result + getType().hashCode();
		}
		if (digest != null) {
			result = 31 * result + Arrays.hashCode(digest);
		}
		result = 31 * result + digestMethod.hashCode();
		result = 31 * result + transforms.hashCode();
		return result;
	}

}
