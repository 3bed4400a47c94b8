/*
 * Performs the same Base64-wrapped RC4 round trip as RC4_Transformer, but with its own fixed
 * secret, so values from one class do not decrypt correctly with the other. Instances hold a
 * single decrypt-mode cipher, and encryption builds a new cipher each time.
 */
package com.raltavik.MetroShare;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class RC4_Transformer_Self {

	static final String SECRET_KEY = "REPLACE_WITH_SELF_SECRET_KEY"; 
	
	static final String ENCODING = "UTF-8";
	static final String ALGORITHM_HASH = "MD5";
	static final String ALGORITHM = "RC4";

	private final Cipher cipher;

	  public RC4_Transformer_Self() throws NoSuchAlgorithmException,
	    UnsupportedEncodingException, NoSuchPaddingException, InvalidKeyException {    

	    final MessageDigest md = MessageDigest.getInstance(ALGORITHM_HASH);
	    // The string is encoded as UTF-8 before hashing, so the 16-byte MD5 key depends on those
	    // exact bytes.
	    final byte[] md5HashKey = md.digest(SECRET_KEY.getBytes(ENCODING));
	    final SecretKeySpec skeySpec = new SecretKeySpec(md5HashKey, ALGORITHM);

	    /*
	      Standard algorithm name for the cipher, with optional feedback and padding schemes appended. 
	     */
	    cipher = Cipher.getInstance(ALGORITHM);
	    // Decrypt mode is fixed at construction, which is why encryption needs the separate static
	    // method.
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		}

	  public String contentDecrypt(final String encryptedCiphertextString) throws Exception {
	    final byte[] rawByteBuffer = Base64.decode(encryptedCiphertextString, Base64.DEFAULT); //take Base64 encoded string and translate it to raw byte buffer
	    // A JCE doFinal resets the cipher after each call, so successive calls on one instance do
	    // not continue the keystream.
	    final byte[] decryptedByteBuffer = cipher.doFinal(rawByteBuffer);
	    // UTF-8 here must match the charset contentEncrypt uses, or non-ASCII text comes back
	    // garbled.
	    return new String(decryptedByteBuffer, ENCODING);
	  }
	  
	  public static String contentEncrypt(final String cleartextString) throws Exception {
		 final MessageDigest md = MessageDigest.getInstance(ALGORITHM_HASH);
		 final byte[] md5HashKey = md.digest(SECRET_KEY.getBytes(ENCODING));
		 final SecretKeySpec skeySpec = new SecretKeySpec(md5HashKey, ALGORITHM);
		
	     final Cipher cipher = Cipher.getInstance(ALGORITHM);
	     cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	
	     // The cleartext becomes UTF-8 bytes, is enciphered, and then becomes single-line Base64
	     // (NO_WRAP).
	     final String encryptedCleartextString = Base64.encodeToString(cipher.doFinal(cleartextString.getBytes(ENCODING)), Base64.NO_WRAP);
	     
	     return encryptedCleartextString;
	  }
}
