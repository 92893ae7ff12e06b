package com.sun.pdfview;

import inet.PDFDecrypter;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One value read from a PDF file: a boolean, number, string, name, array, dictionary, stream, null
 * or a reference to an indirect object. The getters resolve references through the file the
 * object was read from.
 */
public class PDFObject {

	public static final int INDIRECT = 0;
	public static final int BOOLEAN = 1;
	public static final int NUMBER = 2;
	public static final int STRING = 3;
	public static final int NAME = 4;
	public static final int ARRAY = 5;
	public static final int DICTIONARY = 6;
	public static final int STREAM = 7;
	public static final int NULL = 8;
	/**
	 * An operator or other bare word of a content stream; never part of a file's objects.
	 */
	static final int KEYWORD = 9;

	/**
	 * Shared instance without an owner; the reader returns it for every null.
	 */
	static final PDFObject NULL_OBJECT = new PDFObject(null, NULL, null);

	private final PDFFile owner;
	private final int type;
	/**
	 * Boolean, Double, String (one char per byte for strings, the name without its slash for
	 * names and keywords), PDFObject[], Map of String to PDFObject (dictionaries and streams) or
	 * the PDFXref of a reference.
	 */
	private final Object value;
	/** The undecoded, still encrypted bytes of a stream. */
	private byte[] stream;
	/** The reference this object was loaded under, null for direct objects. */
	private PDFXref objRef;
	/** Whether a string was written in hexadecimal form. */
	private boolean hexForm;
	/** Whatever was built from this object (a font, colour space or function), kept once. */
	private Object cache;

	public PDFObject(PDFFile owner, int type, Object value) {
		this.owner = owner;
		this.type = type;
		this.value = value;
	}

	PDFObject(PDFFile owner, Map<String, PDFObject> dictionary, byte[] stream) {
		this(owner, STREAM, dictionary);
		this.stream = stream;
	}

	void setHexForm(boolean hexForm) {
		this.hexForm = hexForm;
	}

	boolean isHexForm() {
		return hexForm;
	}

	boolean isKeyword() {
		return type == KEYWORD;
	}

	void setObjRef(PDFXref objRef) {
		this.objRef = objRef;
	}

	/**
	 * The object a reference points to, or this object when it is not a reference.
	 */
	PDFObject dereference() throws IOException {
		if (type != INDIRECT) {
			return this;
		}
		// A reference with no owning file resolves to the null object instead of failing.
		if (owner == null) {
			return NULL_OBJECT;
		}
		return owner.dereference((PDFXref) value);
	}

	public int getType() throws IOException {
		// Reports the resolved object's type, while toString and isKeyword use this object's own
		// type.
		return dereference().type;
	}

	/**
	 * A string's bytes as chars, one char per byte, a name or keyword without its slash, or null
	 * for any other type.
	 */
	public String getStringValue() throws IOException {
		PDFObject obj = dereference();
		if (obj.type == STRING || obj.type == NAME || obj.type == KEYWORD) {
			return (String) obj.value;
		}
		return null;
	}

	public int getIntValue() throws IOException {
		// Truncates toward zero: 2.9 gives 2 and -2.9 gives -2. Non-numbers give 0.
		return (int) getDoubleValue();
	}

	public float getFloatValue() throws IOException {
		return (float) getDoubleValue();
	}

	/**
	 * The value of a number, 0 for any other type.
	 */
	public double getDoubleValue() throws IOException {
		PDFObject obj = dereference();
		return obj.type == NUMBER ? ((Double) obj.value).doubleValue() : 0;
	}

	public boolean getBooleanValue() throws IOException {
		PDFObject obj = dereference();
		return obj.type == BOOLEAN && ((Boolean) obj.value).booleanValue();
	}

	/**
	 * The elements of an array, each resolved; any other object comes back as a one-element array
	 * holding itself.
	 */
	public PDFObject[] getArray() throws IOException {
		PDFObject obj = dereference();
		if (obj.type != ARRAY) {
			// A lone value reads as a one-element array, so callers expecting an array also accept
			// a single value.
			return new PDFObject[] { obj };
		}
		PDFObject[] elements = (PDFObject[]) obj.value;
		PDFObject[] result = new PDFObject[elements.length];
		for (int i = 0; i < elements.length; i++) {
			result[i] = elements[i].dereference();
		}
		return result;
	}

	/**
	 * The resolved element at idx of an array, or null when there is none.
	 */
	public PDFObject getAt(int idx) throws IOException {
		PDFObject obj = dereference();
		if (obj.type != ARRAY) {
			return null;
		}
		PDFObject[] elements = (PDFObject[]) obj.value;
		return idx >= 0 && idx < elements.length ? elements[idx].dereference() : null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, PDFObject> getMap() throws IOException {
		PDFObject obj = dereference();
		if (obj.type == DICTIONARY || obj.type == STREAM) {
			return (Map<String, PDFObject>) obj.value;
		}
		// Other types read as empty, so getDictRef returns null and getDictKeys yields nothing.
		return Collections.emptyMap();
	}

	/**
	 * The resolved value of key in a dictionary or stream dictionary; null when the key is
	 * missing or its value is null.
	 */
	public PDFObject getDictRef(String key) throws IOException {
		PDFObject entry = getMap().get(key);
		if (entry == null) {
			return null;
		}
		entry = entry.dereference();
		// An explicit null value is treated like a missing key.
		return entry.type == NULL ? null : entry;
	}

	public Iterator<String> getDictKeys() throws IOException {
		// Values are not resolved here.
		return getMap().keySet().iterator();
	}

	/**
	 * The entries of a dictionary with their values resolved; empty for any other type.
	 */
	public Map<String, PDFObject> getDictionary() throws IOException {
		// A fresh map; changing it leaves this object untouched.
		Map<String, PDFObject> result = new LinkedHashMap<String, PDFObject>();
		for (Map.Entry<String, PDFObject> entry : getMap().entrySet()) {
			result.put(entry.getKey(), entry.getValue().dereference());
		}
		return result;
	}

	/**
	 * The reference this object was loaded under, null for direct objects.
	 */
	public PDFXref getRefValue() {
		try {
			// The reference recorded on the resolved object, so a reference returns whatever
			// setObjRef stored on its target.
			return dereference().objRef;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The bytes of a stream, decrypted with the number and generation of xref when decrypter is
	 * not null, then decoded through its filters; null when this is not a stream. DCTDecode data
	 * stays encoded.
	 */
	public byte[] getStream(PDFXref xref, PDFDecrypter decrypter) throws IOException {
		PDFObject obj = dereference();
		if (obj.type != STREAM) {
			return null;
		}
		byte[] data = obj.stream;
		// Only streams with a reference and some bytes are decrypted. The clone keeps the stored
		// bytes from ever reaching the decrypter, so each call starts from the encrypted data.
		if (decrypter != null && xref != null && data.length > 0) {
			data = decrypter.decrypt(data.clone(), data.length, xref.getID(), xref.getGeneration());
		}
		return PDFDecoder.decodeStream(obj, data);
	}

	/**
	 * The bytes of a stream of this object's file, decrypted as the file requires and decoded.
	 */
	public byte[] getStream() throws IOException {
		PDFObject obj = dereference();
		// Uses the owner's decrypter; an object without an owner is read undecrypted.
		return obj.getStream(obj.objRef, obj.owner == null ? null : obj.owner.getDecrypter());
	}

	public Object getCache() throws IOException {
		// The cache lives on the resolved object, so every reference to it shares one entry.
		return dereference().cache;
	}

	public void setCache(Object cache) throws IOException {
		dereference().cache = cache;
	}

	@Override
	public String toString() {
		// Uses this object's own type. A reference prints its PDFXref, and a keyword prints its
		// bare word, which PDFObjectReader.isKeyword relies on.
		switch (type) {
		case INDIRECT:
			return value.toString();
		case NAME:
			return "/" + value;
		case STRING:
			return "(" + value + ")";
		case ARRAY:
			StringBuilder sb = new StringBuilder("[");
			for (PDFObject element : (PDFObject[]) value) {
				sb.append(element).append(' ');
			}
			return sb.append(']').toString();
		case NULL:
			return "null";
		default:
			return String.valueOf(value);
		}
	}
}
