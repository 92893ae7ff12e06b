/*
 * Decrypts PDF object data with AES in CBC mode, using the document encryption key kept by
 * PDFDecrypter. decrypt first derives a key for the object from that document key, the object
 * number, the generation and a fixed suffix through MD5. It then takes the first 16 bytes of the
 * data as the IV and decrypts the rest with PKCS5 padding.
 */
package inet;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecrypterAES128 extends PDFDecrypter
{
  // -----------------------------------------------------------------
  DecrypterAES128(String password, byte[] ownerKey, int permissionsFlags, byte[] idFirst,
      int keyLengthInBits, int algorithmVersion, int handlerRevision, boolean encryptMetadata)
  {
    super(password, ownerKey, permissionsFlags, idFirst, keyLengthInBits, algorithmVersion,
        handlerRevision, encryptMetadata);
  }

  // -----------------------------------------------------------------
  @Override
  public byte[] decrypt(byte[] data, int len, int objNum, int objGen) throws RuntimeException
  {
    // The key is derived again on every call, so each object number and generation pair gets its
    // own key.
    byte[] objKey = computeObjectEncryptionKey(objNum, objGen);
    try
    {
      return decrypt(data, len, objKey);
    } catch (Exception e)
    {
      // Checked cryptography exceptions are wrapped, which lets the overridden method throw only
      // unchecked ones.
      throw new RuntimeException("Error by decryption process " , e);
    }
  }

  byte[] decrypt(byte[] data, int len, byte[] objKey) throws NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
      IllegalBlockSizeException, BadPaddingException
  {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    byte[] initializationVector = new byte[16];
    // Data shorter than 16 bytes makes this arraycopy throw IndexOutOfBoundsException.
    System.arraycopy(data, 0, initializationVector, 0, initializationVector.length);
    byte[] nonInitVectorData = new byte[data.length - initializationVector.length];
    System.arraycopy(data, initializationVector.length, nonInitVectorData, 0,
        nonInitVectorData.length);

    IvParameterSpec ivSpec = new IvParameterSpec(initializationVector);

    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(objKey, "AES"), ivSpec);
    // doFinal strips the PKCS5 padding. A wrong key or damaged data usually surfaces as
    // BadPaddingException.
    return cipher.doFinal(nonInitVectorData);
  }

  // -----------------------------------------------------------------
  @Override
  byte[] computeObjectEncryptionKey(int objNum, int objGen)
  {
    byte[] objectKey = null;
    // When no document key is set, null is returned.
    if (getEncryptionKey() != null)
    {
      int keySize = getEncryptionKey().length;
      byte[] workEncKey = new byte[keySize + 9];
      System.arraycopy(getEncryptionKey(), 0, workEncKey, 0, keySize);
      // The low three bytes of objNum are appended low byte first, then the low two bytes of
      // objGen, so objNum 0x012345 adds 0x45, 0x23, 0x01.
      workEncKey[keySize] = (byte) objNum;
      workEncKey[keySize + 1] = (byte) (objNum >> 8);
      workEncKey[keySize + 2] = (byte) (objNum >> 16);

      workEncKey[keySize + 3] = (byte) objGen;
      workEncKey[keySize + 4] = (byte) (objGen >> 8);
      workEncKey[keySize + 5] = (byte) 0x73; //sAlT
      workEncKey[keySize + 6] = (byte) 0x41;
      workEncKey[keySize + 7] = (byte) 0x6c;
      workEncKey[keySize + 8] = (byte) 0x54;

      objectKey = initMD5().digest(workEncKey);
      // The 16-byte MD5 digest is cut to keySize + 5 bytes, capped by MAX_OBJECT_KEY_LENGTH, so a
      // 5-byte document key keeps at most 10 bytes.
      int size = Math.min(keySize + 5, MAX_OBJECT_KEY_LENGTH);
      if (objectKey.length > size)
      {
        byte[] tmp = new byte[size];
        System.arraycopy(objectKey, 0, tmp, 0, size);
        objectKey = tmp;
      }
    }

    return objectKey;
  }
}
