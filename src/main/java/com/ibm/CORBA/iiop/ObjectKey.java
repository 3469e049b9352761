package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Validator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;

/**
 * Wraps the bytes of a CORBA object key. IBM ("?MBI") keys start with magic at 0, SCID at 4 and
 * server id at 8; the version byte (the first byte of the magic) picks the rest of the layout.
 * JMBI has a 16-byte UUID at 12, an int user key offset at 28, an int length at 32 and the key at
 * 36. KMBI has a short offset (always 14) at 12, a short length at 14 and the key at 16. Other
 * versions have a short user key offset at 12, a short POA name length at 14, the POA name, then a
 * short user key length and the key.
 */
public class ObjectKey implements Externalizable {
	private static final String CLASS = "ObjectKey";

	/**
	 * Relative gets and puts move this buffer's position, so every access goes through lockObject.
	 */
	private ByteBuffer objectKeyBuffer;
	/**
	 * Cached parsed user key; null for non-MBI keys and for MBI keys whose user key is empty or
	 * unreadable.
	 */
	private UserKey userKey;

	// Lock object to avoid sync(this)
	private final Object lockObject = new NamedLockObject();

	// special reserved value for server id
	public static final int INVALID_SERVER_ID = -1;

	// major version constants
	private static final int JMBI_VERSION = 74; // 'J'
	private static final int KMBI_VERSION = 75; // 'K'
	private static final int LMBI_VERSION = 76; // 'L'

	// magic constants
	private static final int XMBI_MAGIC = 0x4d4249; // "MBI" in the low three bytes
	private static final String MBI_MAGIC_SUFFIX = "MBI";

	// IBM objectKey offsets and sizes
	private static final int IBM_OBJECTKEY_SIZE = 14;
	private static final int IBM_MAGIC_OFFSET = 0;
	private static final int IBM_SCID_OFFSET = 4;
	private static final int IBM_SERVERID_OFFSET = 8;
	private static final int IBM_USERKEYOFFSET_OFFSET = 12;
	private static final int IBM_USERKEYLEN_SIZE = 2;
	private static final int IBM_POANAMELEN_SIZE = 2;

	// JMBI objectKey offsets and sizes
	private static final int JMBI_SERVERUUID_SIZE = 16;
	private static final int JMBI_SERVERUUID_OFFSET = 12;
	private static final int JMBI_USERKEYOFFSET_OFFSET = JMBI_SERVERUUID_OFFSET + JMBI_SERVERUUID_SIZE;
	/**
	 * 12 + 16 + 4 + 4 = 36, which is also where a JMBI user key starts.
	 */
	private static final int JMBI_OBJECTKEY_SIZE = JMBI_SERVERUUID_OFFSET
			+ JMBI_SERVERUUID_SIZE
			+ 4    // user key offset
			+ 4;   // user key length
	private static final int JMBI_USERKEYLEN_OFFSET = JMBI_USERKEYOFFSET_OFFSET + 4;
	private static final int JMBI_USERKEY_OFFSET = JMBI_OBJECTKEY_SIZE;

	// The String representation of the key.  This is computed and set lazily.
	private String stringOfKey = null;

	// The hash code for this object.  This is computed and set lazily.
	private int hash = 0;

	// Special SINO keys
	private final static ObjectKey SINOObjectKey = new ObjectKey(new byte[]{'I', 'N', 'I', 'T'});
	/**
	 * Same four bytes in the reverse order, so isSINO matches either byte order.
	 */
	private final static ObjectKey SINOObjectKeyReversed = new ObjectKey(new byte[]{'T', 'I', 'N', 'I'});

	// null constructor for deserialisation
	public ObjectKey() {}

	/**
	 * This specialized constructor is used when the byte array key
	 * already exists [e.g. from LocateRequest or Request message] and
	 * we don't need to derive or extract any of the component parts.
	 * The given array is wrapped, not copied.
	 *
	 * @param objectKey -- the complete key as a byte array.
	 */

	public ObjectKey(byte[] objectKey) {
		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.info(Trc.FINER, Trc.hex(objectKey), CLASS, "<init>:351");
		}

		if (objectKey == null) {
			throw new BAD_PARAM("null parameter passed to ObjectKey(byte[])", 1229124141, CompletionStatus.COMPLETED_NO);
		}

		// The caller's array becomes the backing store, so later writes to it show up here and the
		// other way round.
		objectKeyBuffer = ByteBuffer.wrap(objectKey);
		userKey = null;
		// Non-MBI keys keep userKey null; an empty or unreadable user key also leaves it null.
		if (isMBI()) {
			byte[] userKeyBytes = getUserKeyBytes();
			if (userKeyBytes != null) {
				userKey = new UserKeyImpl(userKeyBytes);
			}
		}
	}

	/**
	 * Construct this object from the given ByteBuffer which it
	 * will now own.
	 */

	public ObjectKey(ByteBuffer objectKey) {
		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.info(Trc.FINER, Trc.hex(objectKey), CLASS, "<init>:383");
		}

		if (objectKey == null) {
			throw new BAD_PARAM("null parameter passed to ObjectKey(ByteBuffer)", 1229124141, CompletionStatus.COMPLETED_NO);
		}

		// Fields are read at absolute indexes from 0 up to the limit, so the caller's current
		// position does not matter.
		objectKeyBuffer = objectKey;
		userKey = null;
		if (isMBI()) {
			byte[] userKeyBytes = getUserKeyBytes();
			if (userKeyBytes != null) {
				userKey = new UserKeyImpl(userKeyBytes);
			}
		}
	}

	/**
	 * Builds an object key from its component parts.
	 *
	 * @param magic Magic of the form "?MBI", the first byte being the version
	 * @param subcontractId Fully qualified subcontract ID
	 * @param serverId Server ID (or INVALID_SERVER_ID)
	 * @param userKey Key (object identity) as a byte array
	 *
	 */
	public ObjectKey(int magic, int subcontractId, int serverId, byte[] userKey) {
		this(magic, subcontractId, serverId, userKey, null);
	}

	/**
	 * Builds an object key from its component parts.
	 *
	 * @param magic Magic of the form "?MBI", the first byte being the version
	 * @param subcontractId Fully qualified subcontract ID
	 * @param serverId Server ID (or INVALID_SERVER_ID)
	 * @param userKey UserKeyObject
	 *
	 */
	public ObjectKey(int magic, int subcontractId, int serverId, UserKey userKey) {
		this(magic, subcontractId, serverId, userKey, null);
	}

	/**
	 * Builds an object key from its component parts.
	 *
	 * @param magic Magic of the form "?MBI", the first byte being the version
	 * @param subcontractId Fully qualified subcontract ID
	 * @param serverId Server ID (or INVALID_SERVER_ID)
	 * @param userKey Key (object identity) as a byte array
	 * @param poaName The POAName for the key
	 *
	 */
	public ObjectKey(int magic, int subcontractId, int serverId, byte[] userKey, byte[] poaName) {
		createObjectKey(magic, subcontractId, serverId, userKey, poaName);
		// A null byte array has already failed inside createObjectKey at userKey.length.
		this.userKey = new UserKeyImpl(userKey);
	}

	/**
	 * Builds an object key from its component parts.
	 *
	 * @param magic Magic of the form "?MBI", the first byte being the version
	 * @param subcontractId Fully qualified subcontract ID
	 * @param serverId Server ID (or INVALID_SERVER_ID)
	 * @param userKey UserKeyObject
	 * @param poaName The POAName for the key
	 *
	 */
	public ObjectKey(int magic, int subcontractId, int serverId, UserKey userKey,
			byte[] poaName) {

		if (userKey == null) {
			// Checked here because createObjectKey would otherwise be reached with
			// userKey.getBytes() on null.
			throw new NullPointerException("null UserKey");
		}

		createObjectKey(magic, subcontractId, serverId, userKey.getBytes(), poaName);
		this.userKey = userKey;
	}

	/**
	 * Create the new version specific key.  Just code
	 * shared by all of the differing constructors
	 *
	 * @param magic
	 * @param subcontractId
	 * @param serverId
	 * @param userKey
	 * @param poaName
	 *
	 */
	private void createObjectKey(int magic, int subcontractId, int serverId, byte[] userKey, byte[] poaName) {
		if (Trc.enabled(Trc.DISPATCH)) {
			String traceMessage = Trc.concat("magic=", Trc.hex(magic),
					",subcontractId=", Trc.hex(subcontractId), ",serverId=", Trc.hex(serverId), ",userKey=", Trc.hex(userKey), ",poaName=",
					Trc.hex(poaName));

			Trc.begin1(Trc.FINER, traceMessage, CLASS, "createObjectKey:486");
		}

		// ByteBuffer is big-endian by default, so the top byte of the int is the first byte of the
		// key.
		int version = magic >>> 24;

		// Work out size of the key to hold the data
		int objectKeySize;
		int poaNameSize = 0;

		switch (version) {
		case JMBI_VERSION:
			// For example, a 5-byte user key gives 36 + 5 = 41 bytes.
			objectKeySize = JMBI_OBJECTKEY_SIZE + userKey.length;
			break;

		case KMBI_VERSION:
			// For example, a 5-byte user key gives 14 + 2 + 5 = 21 bytes.
			objectKeySize = IBM_OBJECTKEY_SIZE + IBM_USERKEYLEN_SIZE + userKey.length;
			break;

		// For example, a 3-byte POA name and a 5-byte user key give 14 + (2 + 3) + 2 + 5 = 26
		// bytes.
		default:
			objectKeySize = IBM_OBJECTKEY_SIZE; // 14 bytes header
			poaNameSize += IBM_POANAMELEN_SIZE; // u_short
			if (poaName != null) {
				poaNameSize += poaName.length; // POA Name
			}

			// user key length and user key
			objectKeySize += poaNameSize + IBM_USERKEYLEN_SIZE + userKey.length;
		}

		// Create out new ByteBuffer of the correct size.
		objectKeyBuffer = ByteBuffer.allocate(objectKeySize);

		// Start by storing the generic header pieces
		objectKeyBuffer.putInt(magic);
		// After the three puts the position is 12, which the KMBI branch relies on.
		objectKeyBuffer.putInt(subcontractId);
		objectKeyBuffer.putInt(serverId);

		// Now construct the tail part of the objectKey as defined
		switch (version) {
		// Skips bytes 12..27; the UUID stays zeroed from allocate until setServerUUID writes it.
		case JMBI_VERSION:
			// Set position to the user key offset
			objectKeyBuffer.position(JMBI_USERKEYOFFSET_OFFSET);

			objectKeyBuffer.putInt(JMBI_USERKEY_OFFSET);
			objectKeyBuffer.putInt(userKey.length);
			objectKeyBuffer.put(userKey, 0, userKey.length);
			break;

		// Writes at position 12 straight after the header, so the length lands at 14 and the key
		// at 16.
		case KMBI_VERSION:
			// Store offset of userKey of an IBM ObjectKey
			objectKeyBuffer.putShort((short) IBM_OBJECTKEY_SIZE);

			// Now store the length of the user key and the key
			objectKeyBuffer.putShort((short) userKey.length);
			objectKeyBuffer.put(userKey, 0, userKey.length);
			break;

		default:
			// Set position to byte after header
			objectKeyBuffer.position(IBM_OBJECTKEY_SIZE);

			if (poaName != null) {
				objectKeyBuffer.putShort((short) poaName.length);
				objectKeyBuffer.put(poaName, 0, poaName.length);
			} else {
				objectKeyBuffer.putShort((short) 0);
			}

			// Store offset of userKey of an IBM ObjectKey
			objectKeyBuffer.position(IBM_USERKEYOFFSET_OFFSET);

			// For example, a 3-byte POA name gives 14 + 5 = 19. Offsets and lengths in this layout
			// are stored as 16-bit values.
			objectKeyBuffer.putShort((short) (IBM_OBJECTKEY_SIZE + poaNameSize));

			// Now store the length of the user key and the key
			objectKeyBuffer.position(IBM_OBJECTKEY_SIZE + poaNameSize);
			// The position was left at 14 by the offset write, so it is moved to the user key
			// length slot first.
			objectKeyBuffer.putShort((short) userKey.length);
			objectKeyBuffer.put(userKey, 0, userKey.length);
			break;
		}

		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.complete(Trc.FINER, Trc.hex(objectKeyBuffer), CLASS, "createObjectKey:544");
		}
	}

	/*
	 * Utility to return the raw magic value
	 */
	public int getMagic() {
		// 0 stands for "no magic", so a key shorter than 4 bytes and a key whose magic is 0 both
		// throw.
		int magic = _getMagic();

		if (magic != 0) {
			return magic;
		}

		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.info(Trc.FINER, "Malformed objectKey - error extracting magic ", this, CLASS, "getMagic:566");
		}
		throw new INV_OBJREF("Malformed objectKey - error extracting magic.", 1229125523, CompletionStatus.COMPLETED_MAYBE);
	}

	/*
	 * Get the magic, or 0 if the key is too short to hold one
	 */
	private int _getMagic() {
		synchronized (lockObject) {
			// The absolute getInt leaves the position untouched.
			if (objectKeyBuffer.limit() >= IBM_MAGIC_OFFSET + 4) {
				return objectKeyBuffer.getInt(IBM_MAGIC_OFFSET);
			} else {
				return 0;
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	/**
	 * A simple magic predicate to indicate if this is an IBM ("?MBI") key
	 */

	public boolean isMBI() {
		// A key too short for a magic yields 0, which is not MBI.
		return isMBI(_getMagic());
	}

	/**
	 * A simple magic predicate to indicate if this is an IBM ("?MBI") magic
	 */

	public static boolean isMBI(int magic) {
		// Look for the string "?MBI"
		if ((magic & 0xffffff) == XMBI_MAGIC) {
			// Only the low three bytes are compared, so any version byte passes, e.g. 0x4A4D4249
			// ('J') and 0x4C4D4249 ('L').
			return true;
		}

		return false;
	}

	/**
	 * A simple magic predicate to indicate if this is an IBM ("?MBI") magic
	 */

	public static boolean isMBI(String magic) {
		// Look for the string "?MBI"
		if (magic != null && magic.length() >= 4) {
			// Characters 1..3 must be "MBI"; the first character is free and anything past the
			// fourth is ignored.
			if (magic.regionMatches(1, MBI_MAGIC_SUFFIX, 0, MBI_MAGIC_SUFFIX.length())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Obtain the objectKeyVersion identifier
	 */
	public int getVersion() {
		// Unsigned shift gives 0..255; a key shorter than 4 bytes reports 0.
		return _getMagic() >>> 24;
	}

	/**
	 * Obtain the subcontract id
	 */
	public int getSCID() {
		synchronized (lockObject) {
			// isMBI locks lockObject again; Java monitors are reentrant, so this nesting is
			// allowed.
			if (isMBI() && objectKeyBuffer.limit() >= IBM_SCID_OFFSET + 4) {
				return objectKeyBuffer.getInt(IBM_SCID_OFFSET);
			}
		}
		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.info(Trc.FINER, "Malformed objectKey - error getting Subcontract ID ", this, CLASS, "getSCID:644");
		}
		throw new INV_OBJREF("Malformed objectKey - error getting SCID.", 1229125524, CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * Set the subcontract id
	 */
	public void setSCID(int subcontractId) {
		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.begin1(Trc.FINER, Trc.concat("subcontractId=", Trc.hex(subcontractId)), CLASS, "setSCID:660");
		}

		synchronized (lockObject) {
			if (isMBI() && objectKeyBuffer.limit() >= IBM_SCID_OFFSET + 4) {
				// Clearing stringOfKey and hash makes toString and hashCode recompute from the new
				// bytes.
				objectKeyBuffer.position(IBM_SCID_OFFSET);
				objectKeyBuffer.putInt(subcontractId);
				stringOfKey = null;
				hash = 0;
				return;
			}
		}

		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.info(Trc.FINER, "Malformed objectKey - error setting Subcontract ID ", this, CLASS, "setSCID:673");
		}
		throw new INV_OBJREF("Malformed objectKey - error setting SCID.", 1229125529, CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * Obtain the server id, or INVALID_SERVER_ID if the key is too short
	 * to hold one.
	 *
	 */
	public int getServerId() {
		synchronized (lockObject) {
			// Unlike setServerId, this does not require an MBI magic; any key of 12 bytes or more
			// returns bytes 8..11.
			if (objectKeyBuffer.limit() >= IBM_SERVERID_OFFSET + 4) {
				return objectKeyBuffer.getInt(IBM_SERVERID_OFFSET);
			}
		}

		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.info(Trc.FINER, "Malformed objectKey - error getting Server ID ", this, CLASS, "getServerId:696");
		}

		// Malformed key: report an invalid id rather than fail
		return ObjectKey.INVALID_SERVER_ID;
	}

	/**
	 * Set the server id for an object key
	 *
	 */
	public void setServerId(int serverId) {
		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.begin1(Trc.FINER, Trc.concat("serverId=", Trc.hex(serverId)), CLASS, "setServerId:710");
		}

		synchronized (lockObject) {
			if (isMBI() && objectKeyBuffer.limit() >= IBM_SERVERID_OFFSET + 4) {
				objectKeyBuffer.position(IBM_SERVERID_OFFSET);
				objectKeyBuffer.putInt(serverId);
				stringOfKey = null; // Invalidate our String cache
				hash = 0;
				return;
			}
		}

		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.info(Trc.FINER, "Malformed objectKey - error setting Server ID ", this, CLASS, "setServerId:723");
		}

		throw new INV_OBJREF("Malformed objectKey - error setting ServerId.", 1229125530, CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * A server UUID is only held by JMBI keys; other keys return null
	 */
	public byte[] getServerUUID() {
		synchronized (lockObject) {
			// A non-JMBI key returns null here instead of throwing.
			if (getVersion() != JMBI_VERSION) {
				return null;
			}
			if (objectKeyBuffer.limit() >= JMBI_SERVERUUID_OFFSET + JMBI_SERVERUUID_SIZE) {
				byte[] uuid = new byte[JMBI_SERVERUUID_SIZE];
				objectKeyBuffer.position(JMBI_SERVERUUID_OFFSET);
				objectKeyBuffer.get(uuid, 0, JMBI_SERVERUUID_SIZE);
				return uuid;
			}
		}

		// The JMBI object key is malformed
		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.info(Trc.FINER, "Malformed objectKey - error getting ServerUUID ", this, CLASS, "getServerUUID:755");
		}
		throw new INV_OBJREF("Malformed objectKey - error getting ServerUUID.", 1229125526, CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * This method is only valid for JMBI keys and fails for any others
	 */
	public void setServerUUID(byte[] serverUUID) {
		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.begin1(Trc.FINER, Trc.concat("serverId=", Trc.hex(serverUUID)), CLASS, "setServerUUID:776");
		}

		if (serverUUID == null) {
			if (Trc.enabled(Trc.DISPATCH)) {
				Trc.info(Trc.FINER, "Malformed ServerUUID - serverUUID of null specified ", this, CLASS, "setServerUUID:784");
			}
			throw new BAD_PARAM("NULL ServerUUID specified", 1229124136, CompletionStatus.COMPLETED_MAYBE);
		}

		// Errors are only recorded under the lock and thrown after it is released.
		boolean lengthError = false;
		boolean jmbiError = false;
		synchronized (lockObject) {
			switch (getVersion()) {
			case (JMBI_VERSION):
				// Exactly 16 bytes are accepted; any other length is a BAD_PARAM.
				if (serverUUID.length == JMBI_SERVERUUID_SIZE) {
					objectKeyBuffer.position(JMBI_SERVERUUID_OFFSET);
					objectKeyBuffer.put(serverUUID, 0, JMBI_SERVERUUID_SIZE);
					stringOfKey = null;
					hash = 0;
				} else {
					lengthError = true;
				}
				break;

			default:
				jmbiError = true;
			}
		}

		// Now generate any errors
		if (lengthError) {
			if (Trc.enabled(Trc.DISPATCH)) {
				Trc.info(Trc.FINER, "Malformed ServerUUID - invalid length = " + serverUUID.length, this, CLASS, "setServerUUID:814");
			}

			throw new BAD_PARAM("Invalid length ServerUUID specified", 1229124135, CompletionStatus.COMPLETED_MAYBE);
		}

		if (jmbiError) {
			if (Trc.enabled(Trc.DISPATCH)) {
				Trc.info(Trc.FINER, "Malformed objectkey - Attempt to set a ServerUUID on a key type of " + getVersion(), this, CLASS, "setServerUUID:827");
			}
			throw new INV_OBJREF("ServerUUID specified for non-JMBI ObjectKey", 1229125527, CompletionStatus.COMPLETED_MAYBE);
		}

		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.complete(Trc.FINER, this, CLASS, "setServerUUID:835");
		}
	}

	/**
	 * Obtain the user key as a UserKeyObject (the local copy, this.userKey).
	 *
	 */
	public UserKey getUserKeyObject() {
		synchronized (lockObject) {
			if (isMBI()) {
				// May return null for an MBI key whose user key was empty or unreadable.
				return userKey;
			}
		}
		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.info(Trc.FINER, "Malformed objectkey - Attempt to get a UserKey from a key type of " + getVersion(), this, CLASS, "getUserKeyObject:849");
		}
		throw new INV_OBJREF("Attempt to get user key from non-IBM objectKey", 1229125531, CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * Obtain the user key as a byte array.
	 */
	public byte[] getUserKey() {
		// An MBI key with an empty or unreadable user key holds none: an empty array is returned.
		UserKey key = getUserKeyObject();
		return (key == null) ? new byte[0] : key.getBytes();
	}

	/**
	 * Reads the user key as a byte array from objectKeyBuffer.
	 * This code DOES NOT update the local copy (this.userKey).
	 *
	 */
	private byte[] getUserKeyBytes() {
		byte[] ret = null;

		synchronized (lockObject) {
			if (!isMBI()) {
				if (Trc.enabled(Trc.DISPATCH)) {
					Trc.info(Trc.FINER, "Malformed objectkey - Attempt to get a UserKey from a key type of " + getVersion(), this, CLASS, "getUserKeyBytes:885");
				}

				throw new INV_OBJREF("Attempt to get user key from non-IBM objectKey", 1229125531, CompletionStatus.COMPLETED_MAYBE);
			}

			try {
				if (getVersion() == JMBI_VERSION) {
					// JMBI keys hold an int length and an int offset for the user key
					int userLen = objectKeyBuffer.getInt(JMBI_USERKEYLEN_OFFSET);

					if (userLen > 0) {
						int userKeyoffset = objectKeyBuffer.getInt(JMBI_USERKEYOFFSET_OFFSET);
						int limit = objectKeyBuffer.limit();
						// Written as userLen > limit - offset so that offset + length cannot
						// overflow an int. For example, with offset 36 and limit 41, a length of 5
						// passes and 6 fails.
						if (userKeyoffset < 0 || userKeyoffset > limit || userLen > limit - userKeyoffset) {
							throw new IllegalArgumentException("Invalid user key offset " + userKeyoffset + " or length " + userLen);
						}
						ret = new byte[userLen];
						objectKeyBuffer.position(userKeyoffset);
						objectKeyBuffer.get(ret, 0, userLen);
					}
				} else {
					// Get offset to user key
					short userKeyoffset = objectKeyBuffer.getShort(IBM_USERKEYOFFSET_OFFSET);

					// Get size of user key
					short userLen = objectKeyBuffer.getShort(userKeyoffset);

					// Both fields are signed shorts. A negative length leaves ret null, and an
					// out-of-range offset throws and is caught below.
					if (userLen > 0) {
						ret = new byte[userLen];
						objectKeyBuffer.position(userKeyoffset + 2);
						objectKeyBuffer.get(ret, 0, userLen);
					}
				}
			} catch (Exception e) {
				if (Trc.enabled(Trc.DISPATCH)) {
					Trc.info(Trc.FINER, e, CLASS, "getUserKeyBytes:918");
				}

				// Any failure, including the bounds check above, gives null rather than an
				// exception.
				ret = null;
			}
		}

		return ret;
	}

	/**
	 * Set a new user key for this object key. This set updates
	 * the backing data structures
	 *
	 */
	public void setUserKey(byte[] userKey) {
		setUserKey(new UserKeyImpl(userKey));
	}

	/**
	 * Set a new user key for this object key. This set updates
	 * the backing data structures
	 *
	 */
	public void setUserKey(UserKey userKey) {
		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.begin1(Trc.FINER, userKey, CLASS, "setUserKey:945");
		}

		if (userKey == null) {
			throw new NullPointerException("null UserKey");
		}

		// The old length comes from the cached userKey, not from the buffer; with no cached key it
		// counts as 0.
		int oldKeyLen = 0;
		if (this.userKey != null) {
			oldKeyLen = this.userKey.length();
		}

		synchronized (lockObject) {
			if (isMBI()) {
				// Replace any existing key
				this.userKey = userKey;

				// Determine size of new buffer to hold key
				final int newKeyLen = objectKeyBuffer.limit() - oldKeyLen + userKey.length();

				// A shorter or equal key reuses the same buffer by lowering the limit.
				if (newKeyLen <= objectKeyBuffer.limit()) {
					objectKeyBuffer.limit(newKeyLen);
				} else {
					// Copies bytes 0 to the old limit into the larger buffer; the rewinds make
					// both copies start at 0.
					ByteBuffer newObjectKeyBuffer = ByteBuffer.allocate(newKeyLen);
					objectKeyBuffer.rewind();
					newObjectKeyBuffer.rewind();
					newObjectKeyBuffer.put(objectKeyBuffer);
					objectKeyBuffer = newObjectKeyBuffer;
				}

				// The bytes of the key follow the length field directly, at 36.
				if (getVersion() == JMBI_VERSION) {
					// JMBI keys have separate offset and length fields
					objectKeyBuffer.position(JMBI_USERKEYLEN_OFFSET);
					objectKeyBuffer.putInt(userKey.length());
				} else {
					// Write the new length at the user key offset held in the header
					short userKeyoffset = objectKeyBuffer.getShort(IBM_USERKEYOFFSET_OFFSET);
					objectKeyBuffer.position(userKeyoffset);
					objectKeyBuffer.putShort((short) userKey.length());
				}
				objectKeyBuffer.put(userKey.getBytes(), 0, userKey.length());
				// Invalidate our String cache
				stringOfKey = null;
				hash = 0;
				if (Trc.enabled(Trc.DISPATCH)) {
					Trc.complete(Trc.FINER, this, CLASS, "setUserKey:1000");
				}
				return;
			}
		}

		if (Trc.enabled(Trc.DISPATCH)) {
			Trc.info(Trc.FINER, "Malformed objectkey - Attempt to set a UserKey in a key type of " + getVersion(), this, CLASS, "setUserKey:960");
		}
		throw new INV_OBJREF("Attempt to set user key in non-IBM objectKey", 1229125532, CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * Get the entire raw byte array for this object.
	 *
	 */
	public byte[] getBytes() {
		synchronized (lockObject) {
			// A heap buffer whose backing array holds exactly the key hands back that array itself,
			// not a copy. Any other buffer, such as one whose limit was lowered, is copied up to
			// the limit.
			if (objectKeyBuffer.hasArray() && objectKeyBuffer.arrayOffset() == 0
					&& objectKeyBuffer.limit() == objectKeyBuffer.array().length) {
				return objectKeyBuffer.array();
			} else {
				byte[] byteArray = new byte[objectKeyBuffer.limit()];
				// Rewinding sets the position to 0, so get copies from the start up to the limit.
				objectKeyBuffer.rewind();
				objectKeyBuffer.get(byteArray);
				return byteArray;
			}
		}
	}

	/**
	 * Get the entire raw byte array for this object.
	 *
	 */
	public byte[] getObjectKey() {
		return getBytes();
	}

	/**
	 * Converts this object to its string representation. The string
	 * is not a human readable string but a String representation of the
	 * raw byte array used for an object-key
	 *
	 */
	@Override
	public String toString() {
		// Cached until a setter clears it.
		if (stringOfKey == null) {
			// Set our local variable to keep future requests fast.
			stringOfKey = "0x" + Utility.bytesToHexString(getBytes());
		}
		return stringOfKey;
	}

	/**
	 * Obtain the POAName as a byte array
	 *
	 */
	public byte[] getPOAName() {
		byte[] poaName = null;

		synchronized (lockObject)
		{
			if (!isMBI() || getVersion() == JMBI_VERSION || getVersion() == KMBI_VERSION) {
				// Not supported by non-IBM, JMBI or KMBI keys
				if (Trc.enabled(Trc.DISPATCH)) {
					Trc.info(Trc.FINER, "Malformed objectkey - Attempt to get a POAName from a key type of " + getVersion(), this, CLASS, "getPOAName:1065");
				}
				return null;
			}

			try {
				// A negative length throws when the array is allocated and is reported as
				// INV_OBJREF below.
				short poaNameLen = objectKeyBuffer.getShort(IBM_OBJECTKEY_SIZE);

				poaName = new byte[poaNameLen];
				objectKeyBuffer.position(IBM_OBJECTKEY_SIZE + 2);
				objectKeyBuffer.get(poaName, 0, poaNameLen);
				return poaName;
			} catch (Exception e) {
				Trc.ffdc(e, CLASS, "getPOAName:1077");
				throw new INV_OBJREF("Malformed objectKey - error extracting POA name.", 1229125528, CompletionStatus.COMPLETED_MAYBE);
			}
		}
	}

	/**
	 * Returns a hash-code for this object.
	 *
	 */
	@Override
	public int hashCode() {
		// 0 means "not computed", so a key whose hash really is 0 is recomputed on every call.
		int result = hash;
		if (result == 0) {
			synchronized (lockObject)
			{
				byte[] rawObject = getBytes();

				for (int ix = 0; ix < rawObject.length; ix++) {
					// Bytes are signed; for example, {1, 2} gives 1 * 31 + 2 = 33.
					result = result * 31 + rawObject[ix];
				}
				hash = result;
			}
		}
		return result;
	}

	/**
	 * Compares this object with the specified object for equality.
	 *
	 */
	public boolean equals(ObjectKey anptObjectKey) {
		// Equality is by content of the getBytes arrays, matching hashCode.
		return Arrays.equals(getBytes(), anptObjectKey.getBytes());
	}

	/**
	 * Compares this object with the specified object for equality.
	 *
	 */
	@Override
	public boolean equals(Object anObject) {
		return anObject instanceof ObjectKey ? equals((ObjectKey) anObject) : false;
	}

	/**
	 * Provides the SINO ObjectKey object.
	 */
	public static ObjectKey getSINOKey() {
		return SINOObjectKey;
	}

	/**
	 * Identifies if this key represents the SINO key, in either byte order.
	 */
	public boolean isSINO() {
		// Only 4-byte keys 'I','N','I','T' or 'T','I','N','I' match.
		return this.equals(SINOObjectKey) || this.equals(SINOObjectKeyReversed);
	}

	/**
	 * Get the length in bytes of this ObjectKey
	 */
	public int length() {
		synchronized (lockObject) {
			// Length is the limit, not the capacity of the backing array.
			return (objectKeyBuffer.limit());
		}
	}

	/**
	 * Writes this ObjectKey to an ObjectOutput stream
	 *
	 * @param out The ObjectOutput stream to which this ObjectKey will be written
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Stream format is an int length, the raw bytes, then the userKey object; readExternal
		// reads them back in this order.
		synchronized (lockObject) {
			final byte[] data = getBytes();
			out.writeInt(data.length);
			out.write(data);
			out.writeObject(userKey);
		}
	}

	/**
	 * Reads this ObjectKey from an ObjectInput stream
	 *
	 * @param in The ObjectInput stream from which this ObjectKey will be read
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		final int size = in.readInt();
		// The size is checked before the array is allocated.
		if (!Validator.isValidPostiveInteger(size)) {
			throw new IOException("Invalid ObjectKey size " + size);
		}
		final byte[] data = new byte[size];
		in.readFully(data);
		synchronized (lockObject) {
			// The key bytes are not parsed again; userKey comes from the stream as it was written.
			objectKeyBuffer = ByteBuffer.wrap(data);
			userKey = (UserKey) in.readObject();
		}
	}

	/**
	 * A distinct class gives the lock object its own type.
	 */
	private static class NamedLockObject {}
}
