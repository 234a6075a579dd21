/*
 * Encrypts and decrypts hex-encoded data with single DES, 3DES in ECB and CBC modes, and AES, all
 * with keys given as hex strings. Each method turns the key and data from hex into bytes through
 * Util, builds a key, runs a Cipher with no padding, and returns the result as hex. It returns
 * null when building the key or running the cipher fails. With no padding, input must already be a
 * whole number of cipher blocks: 8 bytes for DES and 3DES, 16 for AES. The decrypt methods cut the
 * plaintext at the first 0xFF byte through stripFfPadding, and DUKPTUtil builds its key derivation
 * on the DES and 3DES encrypt methods.
 */
package mpos.sdk.lib.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESUtil {
	private static boolean initialized = false;

	public static final String DESUtil_TAG = "DESUtil";

	/**
	 * Password encryption type no encryption(Plain-text).
	 */
	public static final String PASSWORD_ENCRYPT_NONE = "00";
	/**
	 * Password encryption type DES.
	 */
	public static final String PASSWORD_ENCRYPT_DES = "10";
	/**
	 * Password encryption type 3DES with 16 byte.
	 */
	public static final String PASSWORD_ENCRYPT_3DES_16_Byte = "20";
	/**
	 * Password encryption type 3DES with 24 byte.
	 */
	public static final String PASSWORD_ENCRYPT_3DES_24_Byte = "21";
	/**
	 * Password encryption type AES with 16 byte.
	 */
	public static final String PASSWORD_ENCRYPT_AES_16_Byte = "30";
	/**
	 * Password encryption type AES with 24 byte.
	 */
	public static final String PASSWORD_ENCRYPT_AES_24_Byte = "31";
	/**
	 * Password encryption type AES with 32 byte.
	 */
	public static final String PASSWORD_ENCRYPT_AES_32_Byte = "32";
	/**
	 * Password encryption type DUKPT.
	 */
	public static final String PASSWORD_ENCRYPT_DUKPT = "40";
	/**
	 * Password encryption type RSA.
	 */
	public static final String PASSWORD_ENCRYPT_RSA = "50";

	/**
	 * @see mpos.sdk.lib.util.DESUtil 
	 * primary account number encrypt by des
	 */
	public static String encryptionDes(String key, String pan) {
		String pan_enc = "";
		byte[] keyBytes = null;

		// Unlike the decrypt methods, this method does not strip spaces, so key and pan must be
		// unbroken hex strings.
		keyBytes = Util.hexStringToByteArray(key);

		if (keyBytes == null) {
			return null;
		}

		SecureRandom sr;
		SecretKey securekey = null;
		try {
			// ECB takes no IV, so this random source does not change the output: the same key and
			// block always encrypt to the same result.
			sr = new SecureRandom();
			// DESKeySpec reads only the first 8 key bytes and throws if there are fewer, and any
			// failure here returns null. GenerateCTKey passes a 16-byte key, so only its left 8
			// bytes act as the DES key.
			DESKeySpec dks = new DESKeySpec(keyBytes);
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			securekey = factory.generateSecret(dks);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Cipher cipher;
		try {
			// With NoPadding, the decoded pan must be a whole number of 8-byte blocks, for example
			// 16 hex characters for one block; otherwise doFinal throws and null is returned. The
			// output is as long as the input.
			cipher = Cipher.getInstance("DES/ECB/NoPadding");

			// 用密钥初始化Cipher对象
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

			// 加密
			byte ret[] = cipher.doFinal(Util.hexStringToByteArray(pan));

			// 加密后Content
			pan_enc = Util.bytesToHexString(ret);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return pan_enc;
	}

	/**
	 * @see mpos.sdk.lib.util.DESUtil 
	 * primary account number decrypt by des
	 */
	public static String decryptionDes(String key, String pandata) {
		// Spaces are removed so grouped hex such as "01 23 45" is accepted; a null key or pandata
		// throws here, outside the try blocks.
		key = key.replace(" ", "");
		pandata = pandata.replace(" ", "");
		String pan_dec = "";
		byte[] keyBytes = null;

		keyBytes = Util.hexStringToByteArray(key);

		if (keyBytes == null) {
			return null;
		}

		SecureRandom sr;
		SecretKey securekey = null;
		try {
			sr = new SecureRandom();
			// 从原始密钥数据创建DESKeySpec对象
			DESKeySpec dks = new DESKeySpec(keyBytes);

			// 创建一个密钥工厂，然后用它把DESKeySpec转换成一个SecretKey对象
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			securekey = factory.generateSecret(dks);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Cipher cipher;
		try {
			// Decryption returns as many bytes as it was given, then stripFfPadding drops
			// everything from the first 0xFF, so the hex result can be shorter than pandata.
			cipher = Cipher.getInstance("DES/ECB/NoPadding");

			// 用密钥初始化Cipher对象
			cipher.init(Cipher.DECRYPT_MODE, securekey, sr);

			// 执行解密操作
			byte ret[] = cipher.doFinal(Util.hexStringToByteArray(pandata));

			// 解密后Content
			pan_dec = Util.bytesToHexString(stripFfPadding(ret));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return pan_dec;
	}

	/**
	 * Encrypts hex data with 3DES in ECB mode and returns hex, or null if the cipher fails;
	 * DUKPTUtil calls it for both IPEK halves and for the final key variants.
	 */
	public static String encryptionTriDes(String key, String pan) {
		String pan_enc = "";
		byte[] keyBytes = null;

		keyBytes = Util.hexStringToByteArray(key);

		// A 16-byte key is widened to the 24 bytes DESede takes by appending its first 8 bytes,
		// giving K1|K2|K1; for example, key bytes 00..0F become 00..0F followed by 00..07. Other
		// lengths are passed on unchanged.
		if (keyBytes.length == 16) {
			byte[] key_byte_24 = new byte[24];
			System.arraycopy(keyBytes, 0, key_byte_24, 0, 16);
			System.arraycopy(keyBytes, 0, key_byte_24, 16, 8);
			keyBytes = key_byte_24;
		}

		SecretKeySpec secretKeySpec;
		try {
			secretKeySpec = new SecretKeySpec(keyBytes, "DESede");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Cipher cipher;
		try {
			// As with DES, the data must be a multiple of 8 bytes, and the output is the same
			// length as the input.
			cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

			byte ret[] = cipher.doFinal(Util.hexStringToByteArray(pan));

			pan_enc = Util.bytesToHexString(ret);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return pan_enc;
	}

	// Decode use 3DES ECB
	public static String decryptionTriDes(String key, String pandata) {

		// Spaces are stripped before the hex is parsed, and the key is widened below exactly as in
		// encryptionTriDes, so one key decrypts what the other encrypted.
		key = key.replace(" ", "");
		pandata = pandata.replace(" ", "");

		String pan_dec = "";
		byte[] keyBytes = null;

		keyBytes = Util.hexStringToByteArray(key);

		if (keyBytes.length == 16) {
			byte[] key_byte_24 = new byte[24];
			System.arraycopy(keyBytes, 0, key_byte_24, 0, 16);
			System.arraycopy(keyBytes, 0, key_byte_24, 16, 8);
			keyBytes = key_byte_24;
		}

		SecretKeySpec secretKeySpec;
		try {
			secretKeySpec = new SecretKeySpec(keyBytes, "DESede");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Cipher cipher;
		try {
			cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

			byte ret[] = cipher.doFinal(Util.hexStringToByteArray(pandata));

			pan_dec = Util.bytesToHexString(stripFfPadding(ret));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return pan_dec;
	}



	//Decode use 3DES CBC Mode
	public static String decryptionTriDesCBC(String key, String pandata) {

		key = key.replace(" ", "");
		pandata = pandata.replace(" ", "");

		String pan_dec = "";
		byte[] keyBytes = null;

		keyBytes = Util.hexStringToByteArray(key);

		if (keyBytes.length == 16) {
			byte[] key_byte_24 = new byte[24];
			System.arraycopy(keyBytes, 0, key_byte_24, 0, 16);
			System.arraycopy(keyBytes, 0, key_byte_24, 16, 8);
			keyBytes = key_byte_24;
		}

		//IV Vector is 8 byte zero 
		final byte[] ivByte = new byte[8];	
		final IvParameterSpec ivSpec = new IvParameterSpec(ivByte);
		
		SecretKeySpec secretKeySpec;
		try {
			secretKeySpec = new SecretKeySpec(keyBytes, "DESede");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Cipher cipher;
		try {
			
			// In CBC, each decrypted block is XORed with the previous ciphertext block, and the
			// first with the IV, so blocks must stay in their original order; DUKPTUtil.main
			// decrypts its sample data this way with the derived key.
			cipher = Cipher.getInstance("DESede/CBC/NoPadding"); 
			
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

			byte ret[] = cipher.doFinal(Util.hexStringToByteArray(pandata));

			pan_dec = Util.bytesToHexString(stripFfPadding(ret));			

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return pan_dec;
	}


	//Decode use AES ECB
	public String decryptionAES(String key, String pandata) {

		// Unlike the other methods, this is an instance method, so callers need a DESUtil object.
		key = key.replace(" ", "");
		pandata = pandata.replace(" ", "");

		String pan_dec = "";        
		// The key length picks the AES variant: 16, 24 or 32 bytes. The data must be a multiple of
		// 16 bytes because no padding is applied.
		byte[] keyBytes = Util.hexStringToByteArray(key);
		if(keyBytes ==null){
			return null;
		}

		SecretKeySpec keyObj = new SecretKeySpec(keyBytes, "AES");

		Cipher cp = null;
		try {
			cp = Cipher.getInstance("AES/ECB/NoPadding ");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		try {
			cp.init(Cipher.DECRYPT_MODE, keyObj);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		byte[] srcData = Util.hexStringToByteArray(pandata);

		// A failure in doFinal is printed to standard output as text rather than as a stack trace,
		// and null is returned; the plaintext is cut at the first 0xFF like in the other decrypt
		// methods.
		try {
			pan_dec = Util.bytesToHexString(stripFfPadding(cp.doFinal(srcData)));
		} catch (Exception e) {
			System.out.println(e.toString());
			return null;
		}
		return pan_dec;
	}




	// Cuts the data at the first 0xFF byte
	private static byte[] stripFfPadding(byte[] ret) {
		// Keeps only the bytes before the first 0xFF. For example, 12 34 FF 00 gives 12 34, and a
		// leading FF gives an empty array. With no FF, the same array object is returned, not a
		// copy. A real 0xFF inside the data also ends it.
		int endIndex = 0;

		for (endIndex = 0; endIndex < ret.length; endIndex++) {
			byte curr = ret[endIndex];

			if ((curr == (byte) 0xFF)) {
				break;
			}
		}

		if (endIndex == ret.length) {
			return ret;
		} else {
			byte[] ret2 = new byte[endIndex];

			System.arraycopy(ret, 0, ret2, 0, endIndex);

			return ret2;
		}
	}

}
