/*
 * Derives DUKPT keys from a BDK and a KSN, both hex strings. GenerateIPEK builds the IPEK from the
 * BDK and the first 8 KSN bytes with two 3DES encryptions. GenerateCTKey then walks the 21 counter
 * bits of the KSN from high to low and applies a two-half key step for each set bit. It then XORs
 * in a variant chosen by nType. main chains these steps and decrypts sample data with 3DES CBC
 * under the result.
 */
package mpos.sdk.lib.util;

import android.util.Log;

//DUKPT Algorithm
public class DUKPTUtil { 

	private String bdk = "0123456789ABCDEFFEDCBA9876543210"; // 默认BDK
	private String ksn = "FFFF9876543210E00000"; // 默认KSN

	private static boolean initialized = false;

	public static final String DUKPTUtil_TAG = "DUKPTUtil";

	public void SetBDK(String input) {
		bdk = input;
	}

	public String GetBDK() {
		return bdk;
	}

	public void SetKSN(String input) {
		ksn = input;
	}

	public String GetKSN() {
		return ksn;
	}

	/**
	 * Returns 32 hex characters. The left half is 3DES of the first 8 KSN bytes under the BDK; the
	 * right half encrypts the same block under the BDK with bytes 0-3 and 8-11 XORed with 0xC0.
	 * The KSN needs at least 16 hex characters after spaces are removed, and the BDK at least 12
	 * bytes.
	 */
	public static String GenerateIPEK(String BDK, String KSN) {

		//IPEK = Trip_DES(BDK, KSN)
		BDK = BDK.replace(" ", "");
		KSN = KSN.replace(" ", "");
		String sPlain = KSN.substring(0, 16);
		String sLeft = DESUtil.encryptionTriDes(BDK, sPlain);
		sPlain = KSN.substring(0, 16);
		byte[] covert = null;
		covert = Util.hexStringToByteArray(BDK);
		for(int j=0;j<4;j++)
		{
			covert[j] ^= 0xc0;	//flip bits
			covert[j+8] ^= 0xc0;
		}
		BDK = Util.bytesToHexString(covert);
		String sRight = DESUtil.encryptionTriDes(BDK, sPlain);
		String sIPEK = sLeft + sRight;

		return sIPEK;
	}

	public static String GenerateCTKey(String sLocalIPEK,String sKSN,int nType)
	{
		sLocalIPEK = sLocalIPEK.replace(" ", "");

		byte[] IPEK = null;
		byte[] KSN = null;
		IPEK = Util.hexStringToByteArray(sLocalIPEK);
		// Only the first 8 KSN bytes form the register; clearing bytes 6 and 7 and the low 5 bits
		// of byte 5 zeroes its 21 counter bits.
		String sKSNnoCounter = sKSN.substring(0,16);
		KSN  = Util.hexStringToByteArray(sKSNnoCounter);
		KSN[7] =0;
		KSN[6] =0;
		KSN[5] &= 0xe0;

		String sDataHex = null;
		String sCTKEYHex = null;

		// 21-bit transaction counter from the last three bytes
		byte[] KSNFull = Util.hexStringToByteArray(sKSN);
		// Worked example from main: KSN 9876543210E0000B has bytes 5-7 E0 00 0B, so the counter is
		// (E0&1F)<<16 | 00<<8 | 0B = 11, with bits 8, 2 and 1 set.
		long nDataLong = (KSNFull[7] & 0xFF) |(KSNFull[6] & 0xFF) << 8|(KSNFull[5] & 0x1F) << 16;
		long nShift = 0;
		// Starts at bit 20, the top counter bit, and moves down one bit per pass; for counter 11
		// that gives three key steps, at 8, then 2, then 1.
		nShift = 0x00100000;

		byte[] tempLong = new byte[8];
		byte[] tempRightLong = new byte[8];
		for(int nLoop = 0 ;nLoop<21;nLoop++)
		{
			if((nShift & nDataLong)!=0)
			{
				// Each set bit is ORed into the register, so the register holds the counter bits
				// applied so far: 8, then 10, then 11.
				KSN[5] |=  (nShift >>>16) & 0x1F;
				KSN[6] |=  (nShift >>> 8) & 0xFF;
				KSN[7] |=  (nShift >>> 0) & 0xFF;

				// New right half: the register XOR the key's right half, DES-encrypted under the
				// key's left 8 bytes, then XORed with the right half again.
				for(int i = 0;i<8;i++)
					tempLong[i] = (byte)(KSN[i] ^ IPEK[i + 8]);
				sDataHex = Util.bytesToHexString(tempLong);

				sCTKEYHex = Util.bytesToHexString(IPEK);
				sCTKEYHex = DESUtil.encryptionDes(sCTKEYHex, sDataHex);//Encrypt here
				tempLong = Util.hexStringToByteArray(sCTKEYHex);
				for(int i = 0;i<8;i++)
					tempLong[i] ^= IPEK[i + 8];

				// The same step is repeated with key bytes 0-3 and 8-11 XORed with 0xC0, which
				// gives the new left half.
				for(int i=0 ; i<4 ;i++)
				{
					IPEK[i] ^= 0xc0;
					IPEK[i+8] ^= 0xc0;
				}
				for(int i = 0;i<8;i++)
					tempRightLong[i] = (byte) (KSN[i] ^ IPEK[i + 8]);
				sDataHex = Util.bytesToHexString(tempRightLong);

				sCTKEYHex = Util.bytesToHexString(IPEK);
				sCTKEYHex = DESUtil.encryptionDes(sCTKEYHex, sDataHex);//Encrypt here
				tempRightLong = Util.hexStringToByteArray(sCTKEYHex);

				for(int i = 0;i<8;i++)
					tempRightLong[i] ^= IPEK[i + 8];


				// Both halves are written back only after both are computed, because the second
				// step still reads the old, masked key.
				for(int i = 0;i<8;i++)
					IPEK[i + 8] = tempLong[i];

				for(int i = 0;i<8;i++)
					IPEK[i] = tempRightLong[i];
			}
			nShift >>= 1;
			if (nShift <= 0)
				break;
		}

		byte[] tempCTkeyLeft = new byte[8];
		byte[] tempCTKeyRight = new byte[8];

		// nType picks the byte in each half that is XORed with 0xFF: 0 uses 7 and 15, 1 uses 6 and
		// 14, 2 uses 4 and 12, 3 uses 5 and 13, and 4 uses 3 and 11. Any other value returns the
		// derived key unchanged.
		if(nType == 0)
		{
			IPEK[7] ^= 0xFF;
			IPEK[15] ^= 0xFF;
		}
		else if(nType == 1)
		{
			IPEK[6] ^= 0xFF;
			IPEK[14] ^= 0xFF;
		}
		else if(nType == 2)
		{
			IPEK[4] ^= 0xFF;
			IPEK[12] ^= 0xFF;
		}
		else if(nType == 3)
		{
			IPEK[5] ^= 0xFF;
			IPEK[13] ^= 0xFF;


			// Types 3 and 4 also 3DES-encrypt each half under the whole varied key; IPEK is
			// overwritten only after both encryptions, so both halves use the same key.
			System.arraycopy(IPEK, 0, tempCTkeyLeft, 0, 8);
			String sLeft = DESUtil.encryptionTriDes(Util.bytesToHexString(IPEK),Util.bytesToHexString(tempCTkeyLeft));
			byte[] bLeft = Util.hexStringToByteArray(sLeft);	
			System.arraycopy(IPEK, 8, tempCTKeyRight, 0, 8);
			String sRight = DESUtil.encryptionTriDes(Util.bytesToHexString(IPEK),Util.bytesToHexString(tempCTKeyRight));
			byte[] bRight = Util.hexStringToByteArray(sRight);
			System.arraycopy(bLeft, 0, IPEK, 0, 8);
			System.arraycopy(bRight, 0, IPEK, 8, 8);	
		}
		else if(nType == 4)
		{
			IPEK[3] ^= 0xFF;
			IPEK[11] ^= 0xFF;
			System.arraycopy(IPEK, 0, tempCTkeyLeft, 0, 8);
			String sLeft = DESUtil.encryptionTriDes(Util.bytesToHexString(IPEK),Util.bytesToHexString(tempCTkeyLeft));
			byte[] bLeft = Util.hexStringToByteArray(sLeft);


			System.arraycopy(IPEK, 8, tempCTKeyRight, 0, 8);
			String sRight = DESUtil.encryptionTriDes(Util.bytesToHexString(IPEK),Util.bytesToHexString(tempCTKeyRight));
			byte[] bRight = Util.hexStringToByteArray(sRight);

			System.arraycopy(bLeft, 0, IPEK, 0, 8);
			System.arraycopy(bRight, 0, IPEK, 8, 8);
		}

		sCTKEYHex = Util.bytesToHexString(IPEK);


		return  sCTKEYHex;
	}



	public static void main(String[] args) {

		String ksn = "FFFF9876543210E0000B";	//20 Characters with Counter
		Log.v(DUKPTUtil_TAG, "KSN=" + ksn); 

		String sEncryData = "40AA90B0DBE8A26C58C8FEC035D2D335EB1B7809BF81A86EBF8F2D897FF8DDC1217CB85DE909E290007AFB7C1F37442FF3D1FA8DE69F13FFA9B1BE212ADBB2C64E5DCB6F68451684";
		String hexStringData = sEncryData;
		Log.v(DUKPTUtil_TAG, "Encrypt DUKPT =" + hexStringData); 

		String BDK = "0123456789ABCDEFFEDCBA9876543210"; // 默认BDK
		Log.v(DUKPTUtil_TAG, "BDK=" + BDK); 
		// The IPEK takes the first 16 hex characters of the 20-character KSN.
		String  sKSN  =  ksn.substring(0,16);	// ksn without counter
		Log.v(DUKPTUtil_TAG, "LMKSN=" + sKSN); 

		String sLocalIPEK = DUKPTUtil.GenerateIPEK(BDK, sKSN);
		Log.v(DUKPTUtil_TAG, "IPEK=" + sLocalIPEK); 


		// Dropping the first 4 hex characters leaves the 8 bytes whose low 21 bits hold the
		// counter, the layout GenerateCTKey reads.
		String sKSNNoUse = ksn.substring(4); //KSN without the leading FFFF
		Log.v(DUKPTUtil_TAG, "CTKSN=" + sKSNNoUse); 
		int nCTKeyType = 3;
		String sKeyUpdate = GenerateCTKey(sLocalIPEK,sKSNNoUse,nCTKeyType);
		Log.v(DUKPTUtil_TAG,"CTKEY=" + sKeyUpdate); 
		String sResult = DESUtil.decryptionTriDesCBC(sKeyUpdate, hexStringData);
		Log.v(DUKPTUtil_TAG, "Decrypt :" + sResult); 



	}


}
