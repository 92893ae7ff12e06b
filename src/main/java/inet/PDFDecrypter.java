package inet;

import java.security.MessageDigest;

public class PDFDecrypter {
	// length of the padded password block fed to the md5 digest

	private final static int PASSWORD_BLOCK_LENGTH = 32;
	
	static final int MAX_OBJECT_KEY_LENGTH = 16;

	static final int BASE_PERMISSIONS = 0xFFFFF0C0;
	
	static final int ALLOW_PRINT = 1 << 2;

	static final int ALLOW_MODIFY = 1 << 3;

	static final int ALLOW_COPY = 1 << 4;

	static final int ALLOW_MODIFY_ANNOTATIONS = 1 << 5;

	static final int ALLOW_FILL_FIELDS = 1 << 8; 
    
	static final int ALLOW_EXTRACT = 1 << 9;
	
	static final int ALLOW_ASSEMBLE = 1 << 10;
	
	static final int ALLOW_REPRESENTATION = 1 << 11;
	
	/** Padding appended to passwords shorter than the password block */
	private static final byte[] PAD_BYTES = {
		(byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, 
		(byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41, 
		(byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, 
		(byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08, 
		(byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, 
		(byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80, 
		(byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, 
		(byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A
	};
	
	/** Encryption key length */
	private int keyLength;

	private int handlerRevision;

	/** this is general encryption key to be used when object encrypted  */
	private byte[] encryptionKey;

    private MessageDigest messageDigest;

	private byte[] state= new byte[256];
    
    PDFDecrypter(String password,
					byte[] ownerKey,
					int permissionsFlags,
					byte[] idFirst,
					int keyLengthInBits,
					int algorithmVersion,
					int handlerRevision,
					boolean encryptMetadata) {
		this.keyLength = keyLengthInBits;
		this.handlerRevision = handlerRevision;
		calculateGeneralEncriptionKey(password, ownerKey,
										idFirst, encryptMetadata, permissionsFlags);
	}
    
    public static PDFDecrypter getDecrypter(String password,
										String ownerKeyString,
										int permissionsFlags,
										String idFirstString,
										int keyLength,
										int algorithmVersion,
										int handlerRevision,
										boolean isHexForm,
										String cryptFilterName,
										String cryptKeyLengthString,
										String defaultCryptFilterVersioName,
										boolean encryptMetadata) {
							
		// Hex-form strings are parsed between angle brackets. Otherwise each char contributes its
		// low-order byte.
		byte[] ownerKey = isHexForm?hexStringToByteArray(ownerKeyString):
										BaseUtils.getArrayOfLowOrderBytes(ownerKeyString);
		byte[] idFirst = null;
		if (idFirstString != null)
			idFirst = isHexForm?hexStringToByteArray(idFirstString):
										BaseUtils.getArrayOfLowOrderBytes(idFirstString);

		// Version 4 with the "V2" filter falls through into the default branch and ends up in case
		// 1. The default branch must stay directly after case 4 and before case 1 for that path to
		// work. Versions 0 and 3 are rejected.
		switch(algorithmVersion) {
		case 4:
			if("AESV2".equals(cryptFilterName)) {
				return new DecrypterAES128(password, ownerKey, permissionsFlags,
											idFirst, keyLength, algorithmVersion,
											handlerRevision, encryptMetadata);
			} else if(!"V2".equals(cryptFilterName))
				throw new IllegalArgumentException(
						"Parsing encrypted PDF files of this type is currently not supported: handlerRevision="
						+handlerRevision+";  algorithmVersion="+algorithmVersion+": filter type="+cryptFilterName);
			//else go to default case (keep after this case)
		default:
		case 1:
			// Version 1 accepts only 40-bit keys. Other versions reaching this branch take
			// keyLength as given.
			if(algorithmVersion == 1 && keyLength != 40)
				throw new IllegalArgumentException("invalid key length: " + keyLength+" for algorithm version "+algorithmVersion);
			return new PDFDecrypter(password, ownerKey, permissionsFlags,
									idFirst, keyLength, algorithmVersion,
									handlerRevision, encryptMetadata);
		case 0:
		case 3:
			throw new UnsupportedOperationException("Encryption algorithm with code "+algorithmVersion+" is not supported");
		}
	}
    

	/**
	 * Decrypts the object content. 
	 * @param data the content.
	 * @param outputLength number of bytes to decrypt.
	 * @param objectNumber the object number from the reference.
	 * @param generation the object generation.
	 */
	public byte[] decrypt(byte[] data, int outputLength, int objectNumber, int generation) {
		// Each object gets its own RC4 key derived from its number and generation, so the cipher
		// state is rebuilt on every call and no state carries over between objects.
		initKey(computeObjectEncryptionKey(objectNumber, generation));
		return decrypt(data, outputLength);
	}
    
	 /**
     * Computes the general encryption key from the password and the document data.
     */
    private void calculateGeneralEncriptionKey(String password,
			    					byte[] ownerKey,
			    					byte[] idFirst,
			    					boolean encryptMetadata,
			    					int permissionsFlags) {
		// The key length is in bits, so 40 gives 5 bytes and 128 gives 16. A length above 128 bits
		// would exceed the 16-byte MD5 digest and make the copy below throw.
		encryptionKey = new byte[keyLength / 8];
		byte[] userPassword = passwordStringToBytes( password, null);
		MessageDigest md5 = initMD5();
		md5.update(getPaddedPasswordBytes(userPassword));
		md5.update(ownerKey);
		md5.update(intToByteArray(permissionsFlags));
		if ( idFirst != null ) {
		    md5.update(idFirst);
		}
		// With revision 4 or later and metadata left unencrypted, four 0xFF bytes (the
		// little-endian form of -1) are also hashed, so the derived key differs from the one used
		// when metadata is encrypted.
		if ((handlerRevision >= 4) && !encryptMetadata) {
		    md5.update(intToByteArray(-1));
		}
		//encryptionKey.length = keyLength / 8
		byte[] digest = md5.digest();
		if (handlerRevision >= 3) {
		    // Revision 3 and later rehash the first key-length bytes of the digest 50 more times.
		    // digest() also resets the engine, so each round starts clean.
		    for(int i=0; i<50; i++) {
			md5.update(digest, 0, encryptionKey.length);
			digest = md5.digest();
		    }
		}
		System.arraycopy(digest, 0, encryptionKey, 0, encryptionKey.length);
    }

    /**
     * Gets object encryption key.
     */
    byte[] computeObjectEncryptionKey(int objectNumber, int generation) {
		byte[] objectKey = null; 
		if (getEncryptionKey() != null) {
		    int keyLength = getEncryptionKey().length;
		    //The resulting key is trimmed to at most MAX_OBJECT_KEY_LENGTH bytes.
		    int objectKeySizeBytes = keyLength + 5;
			byte [] objectKeyBytes = new byte[objectKeySizeBytes];
		    System.arraycopy(getEncryptionKey(), 0, objectKeyBytes, 0, keyLength);
		    //Here objectNumber is 3 bytes only
		    objectKeyBytes[keyLength] = (byte)objectNumber;
		    objectKeyBytes[keyLength + 1] = (byte)(objectNumber >> 8);
		    objectKeyBytes[keyLength + 2] = (byte)(objectNumber >> 16);
		    //Here generation is 2 bytes only
		    objectKeyBytes[keyLength + 3] = (byte)generation;
		    objectKeyBytes[keyLength + 4] = (byte)(generation >> 8);

		    objectKey = initMD5().digest(objectKeyBytes);
		    int effectiveKeyLength = Math.min(objectKeySizeBytes, PDFDecrypter.MAX_OBJECT_KEY_LENGTH);
			if (objectKey.length > effectiveKeyLength) {
				byte[] trimmedObjectKey = new byte[effectiveKeyLength];
				System.arraycopy(objectKey, 0, trimmedObjectKey, 0, effectiveKeyLength);
				objectKey = trimmedObjectKey;
			}
		}
		return objectKey;
    }
    
    
	/**
	 * A null password yields the 32 pad bytes alone, which is the same result as an empty
	 * password. Passwords longer than 32 bytes are cut to 32.
	 */
	private static byte[] getPaddedPasswordBytes(byte[] bytes) {
		int effectiveBytesCount = 0;
		byte[] result = new byte[PASSWORD_BLOCK_LENGTH];
		if (bytes != null) {
			effectiveBytesCount = Math.min(PASSWORD_BLOCK_LENGTH, bytes.length);
				System.arraycopy(bytes, 0, result, 0, effectiveBytesCount);
		}
		int countToFill = PASSWORD_BLOCK_LENGTH - effectiveBytesCount;
		if (countToFill > 0) {
			System.arraycopy(PAD_BYTES, 0, result, effectiveBytesCount, countToFill);
		}
		return result;
	}

	/**
	 * Converts password string to an array of bytes.
	 */
	private static byte[] passwordStringToBytes(String passwordString,
												String passwordEncodingString) {
		byte[] resultBytes = null;
		// An empty string returns null, so it is handled like no password at all.
		if( passwordString != null && !(passwordString.length() == 0) ) {
			if(passwordEncodingString == null)
				passwordEncodingString = "UTF8";//force default encoding
			try {
				resultBytes = passwordString.getBytes(passwordEncodingString);
			} catch (Throwable thr) {
				BaseUtils.error("Error during password converting with encoding: "+passwordEncodingString);
			}
			// If the named encoding fails, the error is logged and the platform conversion is used
			// instead, so a password always gives some bytes.
			if (resultBytes == null)
				resultBytes = BaseUtils.getBytes(passwordString);
		}
		return resultBytes;
	}
	
	/**
	 * A single digest instance is reused and reset on each call. Callers must finish with one
	 * digest before calling this again, and one instance must not be shared across threads.
	 */
	MessageDigest initMD5() {
		if (messageDigest == null) {
			try {
				messageDigest = MessageDigest.getInstance("MD5");
			} catch (Throwable cause) {
				throw new RuntimeException("MD5 not available: " + cause.getMessage());
			}
		} else {
			messageDigest.reset();
		}
		return messageDigest;
	}

	/**
	 * Converts an integer to a 4-byte little-endian array.
	 */
    private static byte[] intToByteArray(int value) {
		byte[] resultBytes = new byte[4];
		resultBytes[0] = (byte) (value);
		resultBytes[1] = (byte) (value >> 8);
		resultBytes[2] = (byte) (value >> 16);
		resultBytes[3] = (byte) (value >> 24);
		return resultBytes;
    }

    	/**
	 * Decrypts the data with the RC4 stream cipher, writing the output into
	 * the same buffer. {@link #initKey(byte[])} must be called before.
	 * @param  data  stream to be decrypted.
	 * @param  outputLength  length of data to decrypt
	 */
	private byte[] decrypt(byte[] data, int outputLength) {
	    // The output overwrites the input array, which is also the array returned. outputLength
	    // must not exceed data.length. The RC4 state is advanced here, so a new initKey is needed
	    // before decrypting unrelated data.
	    int x = 0;
	    int y = 0;
	    byte[] resultData = data;
	    for (int k = 0; k < outputLength; ++k) {
		x = (x + 1) & 0xff;
		// Bytes in state are signed, so the & 0xff masks are what keep the indices within 0..255.
		y = (state[x] + y) & 0xff;
		//swapping
		byte tmp = state[x];
		state[x] = state[y];
		state[y] = tmp;
		resultData[k] = (byte) (data[k]
			^ state[(state[x] + state[y]) & 0xff]);
	    }
	    return resultData;
	}

	/**
	 * Starts the decrypting engine.
	 * @param  key  key
	 */
	private void initKey(byte[] key) {
		int index1 = 0;
		int index2 = 0;
	
		for (int k = 0; k < 256; ++k) {
			state[k] = (byte) k;
		}
		for (int k = 0; k < 256; ++k) {
			// The key must be non-empty, or the modulo below divides by zero. Key bytes repeat
			// cyclically across the 256 rounds.
			index2 = (key[index1] + state[k] + index2) & 0xff;
		//swapping
			byte tmp = state[k];
			state[k] = state[index2];
			state[index2] = tmp;
			index1 = (index1 + 1) % key.length;
		}
	}

    

	/**
     * Converts the string hexstring into the byte[] data.<br>
	 * The string length must be even and multiple to 2.
	 * The character between from 'A' to 'F' and from 'a' to 'f' 
	 * also are implied to contain the values between 10 and 15 accordingly.
	 * Each couple of chars is converted into the one byte of the data returned
	 * according to the imposed encoding of hexschar <b>->></b> byte value
     */
	private static byte[] hexStringToByteArray(String hexstring) {
		//hex string must be in form:  "<" (body) ">"
		//body characters are:
		//digits
		//latin small letters from a (0xA lower case) to f (0xF lower case)
		//latin capital letters from A (0xA upper case) to F (0xF upper case)
		//leading and trailing whitespace is skipped
		int i = 0;
		int last = hexstring.length() - 1;
		// The hex string must be non-empty, or charAt(0) throws.
		char c = hexstring.charAt(i);
		for(;i < last && Character.isWhitespace(c);) {
			c = hexstring.charAt(++i);
		}
		if(c != '<')
			throw new RuntimeException("invalid form of hex string: "+hexstring);
		//else: c is skipped '<' now i is index of next char
		c = hexstring.charAt(last);
		int j = last;
		for(;j > i && Character.isWhitespace(c);) {
			c = hexstring.charAt(--j);
		}
		if(c != '>')
			throw new RuntimeException("invalid form of hex string: "+hexstring);

		// Here i still points at '<', so the body starts at i + 1. For example, with "<0A1b>", i
		// is 0, the body starts at 1, j is 5, the body length is 4 and two bytes result: 0x0A and
		// 0x1B.
		int headerLength = i + 1; //i is index of next char
		int substringLength = j - headerLength;
		// The body must have an even length. Whitespace inside the body is not skipped and is
		// rejected as an invalid hex character.
		if ((substringLength % 2) != 0) 
			throw new RuntimeException(" invalid count of bytes in hex string: "+hexstring);
        
		int countOfBytes = substringLength/2;
		byte[] resultBytes = new byte[countOfBytes];
		for(int k = 0; k < countOfBytes; k++) {
			int kIndex = headerLength + 2 * k;
			byte b1 = readHexEncodedBytes(hexstring.charAt(kIndex));
			byte b2 = readHexEncodedBytes(hexstring.charAt(kIndex + 1));
			// The high nibble is masked after shifting, and the low nibble is always 0..15, so the
			// two never overlap.
			resultBytes[k] = (byte)((b1 << 4) & 0xF0 | b2);
		}
		return resultBytes;
	}

    /**
	 * Maps hex character number to number.
	 */
	private static byte readHexEncodedBytes(char hexCharacter) {
		int resultNumber;
		switch (hexCharacter) {
			case '0':
			    resultNumber = 0x0;
		        break;
			case '1':
			    resultNumber = 0x1;
		        break;
			case '2':
			    resultNumber = 0x2;
		        break;
			case '3':
			    resultNumber = 0x3;
		        break;
			case '4':
			    resultNumber = 0x4;
		        break;
			case '5':
			    resultNumber = 0x5;
		        break;
			case '6':
			    resultNumber = 0x6;
		        break;
			case '7':
			    resultNumber = 0x7;
		        break;
			case '8':
			    resultNumber = 0x8;
		        break;
			case '9':
			    resultNumber = 0x9;
		        break;
			case 'a':
			case 'A':
			    resultNumber = 0xA;
		        break;
			case 'b':
			case 'B':
			    resultNumber = 0xB;
		        break;
			case 'c':
			case 'C':
			    resultNumber = 0xC;
		        break;
			case 'd':
			case 'D':
			    resultNumber = 0xD;
		        break;
			case 'e':
			case 'E':
			    resultNumber = 0xE;
		        break;
			case 'f':
			case 'F':
			    resultNumber = 0xF;
		        break;
			default:
				throw new RuntimeException("invalid hex character: "+hexCharacter);
		}
		return (byte)resultNumber;
	}

	/**
	 * Gets encryption key.
	 * 
	 * @return encryption key
	 */
	byte[] getEncryptionKey() {
	    return encryptionKey;
	}
    
}
