/*
 * Holds the static protocol tables for the card terminal and the helpers that read its replies.
 * Reply tables map a two-character uppercase hex code to a message. A received frame, kept as a
 * hex string, is cut at fixed character offsets to get its status code and data field, and the
 * code is then looked up in the matching table. Card data is split on A1, A2 and A3 markers.
 */
package mpos.sdk.lib.util;

import android.util.Log;

/**
 * 封装所有蓝牙指令和PABX回传讯息.
 * @Title: Commands.java
 */
public class Commands
{
	static private boolean debugEnabled = false;
	public static final String Commands_TAG = "Commands";
	/**
	 * Traced through getResponseIndex, this gives characters 6 to 7, 0A, which getResponseMessage
	 * maps to Next package.
	 */
	public static final String RESPONSE_CAN_SEND_NEXT = "1C00010A17";// 封包回复，可以传送下一个了
	public static final String COMMAND_PLEASE_SEND_NEXT = "1B0003252600";// 要求下载Log传送封包
	 

	/**
	 * Each entry has four semicolon-separated fields: a name third and an index last that equals
	 * the entry's position. The EMV tables below use three fields, a frame pattern, a name and an
	 * index, with an empty row at index 00.
	 */
	public static final String[] BASIC_COPMMANDS = 
		{
			"AA;AA;Initial;00", //
			"1B00022521;1C00NNSW;GetTerminalVersion;01", 	//获取PABX版本号
            "1B00021011;1CNDNNSW;GetMagCardData;02",	//获取刷卡数据
			"1B00022535;1C00NNSW;ICCardStatus;03",	//获取ICC卡状态
			"1B00022536;1C00NNSW;ICCardPowerOn;04",	//PABX将IC卡上电，且PABX回应终端机上电后的讯息
			"1B00022537;1C0001001D;ICCardPowerOff;05",	//PABX将IC卡离开
			"1BNDNN2538<DATA>;1CNDNNSW;ICCardAccess;06",	//ICC卡IO(ICC卡内部指令)
			"1B00024520;1C00NNSW;GetPIN;07",			//PABX回应用户加密后pin值
			"1B0003252DII;1C00NNSW;GetDeviceInfo;08", 	//得到机器资讯，例如电量，休眠时间；
			"1BNDNN252E<DATA>;1C0001001D;SetDeviceInfo;09"		//设定机器资讯
	 	};
	//执行EMV交易用指令集
	public static final String[] EMV_COPMMANDS = {
		";;00",
		"2B00025530;GetCardInfo;01",
		"2B00025501;TransactionCancel;02",
		"2BNDNN5502<DATA>;TransactionStart;03",
		"2B00035503II;TransactionSelectAid;04",
		"2B00025504;TransactionPinEntry;05",
		"2B00035506CT;TransactionServerConnectivity;06",
		"2BNDNN5507<DATA>;TransactionOnlineProcessResult;07",
		"2B00025520;TransactionLogReset;08",
		"2B00025521;TransactionLogGetCount;09",
		"2B00035522II;TransactionLogGet;10",
		"2BNDNN5532<DATA>;GetTagsFromICCard;11",
	};
	
	//监听外围装置EMV交易用指令集
	public static final String[] RE_EMV_COPMMANDS = {
		";;00",
		"2C00036610;TerminalStatus;01",		
		"2CNDNN6630;GetCardInfo;02",		
		"2C00NN6611;TransactionRequestDisplay;03",
	    "2C00NN6601;TransactionAid;04",
	    "2C00026602;TransactionRequestPin;05",
	    "2C00026603;TransactionPinEnter;06",
	    "2C00026604;TransactionRequestCheckServerConnectivity;07",
	    "2C00NN6605;TransactionRequestOnlineProcess;08",
	    "2C00036606;TransactionResult;09",
	    "2C00NN6607;TransactionBatchData;10",
	    "2C00036621;TransactionLogGetCount;11",
	    "2CNDNN6622;TransactionLogGet;12"
	};

	/* 
	 * 各个指令传回PABX 的回应
	 * 
	 */
	public static final String[] RESPONSE  =
	{
			"00;PASS",
			"01;Command error",
			"02;Parameter error",
			"03;CRC error",
			"04;Time out",
			"05;MagCard not swipe",
			"06;Passwords not pressed",
			"0A;Next package",
			"0B;Re-send package",
			"0C;Entry sleep mode",
			"10;Magnetic data error",
			"11;Can't found RSA key",
			"12;Smart card removed",
			"13;Smart card power on error",
			"14;Smart card APDU error",
			"15;Smart card power off error",
			"16;Smart card type not support",
			"17;Card reader lock",
			"18;Low Battery",
			"19;Encrypt mode error",
			"20;Audio decode fail",
	};
	
	/*
	 * 
	 * 121003 回应
	 */
	public static final String[] ICC_STATE_RESPONSE = {
		"00;Card not insert",
		"01;Card inserted"
	};

    /*
     *
     * 122002 回应
     */
    public static final String[] BATTERY_STATE_RESPONSE = {
        "00;Empty",
        "01;1/3",
        "02;2/3",
        "03;Full",
        "04;Full & Connect USB",
        "FF; No Battery"
    };

	// 161 Error Code
	public static final String[] TERMINAL_STATE_RESPONSE = {
		"00;Success",
		"01;Battery low",
		"02;Not support command",
		"03;Parameter error",
		"04;Crc error",
		"05;Time out",
		"06;Entry sleep mode"
	};
	
	//161306 EMV TransStatus Code
	public static final String[] RESULT_RESPONSE = {
		"00;Offline approved",
		"01;Offline decline",
		"02;Online approved",
		"03;Unable go online approved",
		"04;Unable go online decline",
		"05;Terminated",                        
		"06;Not accepted",
		"07;CAPK fail",
		"08;Not IC card",
		"09;Select APP fail",
		"0A;Device fail"
	};	
	//161 display Code
	public static final String[] DISPLAY_RESPONSE = {
		"00;Clear",
		"01;Please insert card or swipe",
		"02;Please use IC card to transaction",
		"03;IC card error please swipe",
		"04;Card error",
		"05;Please wait",
		"06;Processing",
		"07;Try again",
		"08;Call your bank",
		"09;Processing error",
		"0A;Remove card",   
		"0B;Last pin try"
	};

    /**
     * Formats each byte as two lowercase hex digits, with a comma after every fourth byte and a
     * space after the others. A null buffer throws NullPointerException.
     */
    public static void LogCommand(byte[] buffer)
    {
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<buffer.length;i++)
        {
            sb.append(String.format("%02x",buffer[i]));
            if((i+1) % 4 == 0)
                sb.append(",");
            else
                sb.append(" ");

        }
    }

	
	/** 取得回应码 */
	public static String getResponseIndex(String data) {

		// Reads characters 6 and 7, the fourth byte of the hex frame, and uppercases them so
		// lowercase hex still matches the tables, whose lookups use exact equals. A string shorter
		// than 8 characters throws StringIndexOutOfBoundsException.
		return data.substring(6, 8).toUpperCase().trim();
	}
	public static String getResponseIndex2(String data) {
		
		// Reads the sixth byte, characters 10 and 11, with the same case handling. It needs at
		// least 12 characters.
		return data.substring(10, 12).toUpperCase().trim();
	}

	public static String getResponseICCIndex(String data) {
		// Reads the fifth byte, characters 8 and 9. It needs at least 10 characters.
		return data.substring(8, 10).toUpperCase().trim();
	}

	/** 取得回应码对应的讯息 */
	public static String getResponseMessage(String Response) {

		// An unknown code leaves the result empty. The catch fires only if an entry lacks a
		// semicolon, and then returns the second entry's text, Command error.
		String result = "";

		try {
			for (int i = 0; i < RESPONSE.length; i++) {
				String work[];
				work = RESPONSE[i].split(";");
				if (work[0].equals(Response)) {
					result = work[1];
					break;
				}
			}
		} catch (IndexOutOfBoundsException ex) {
			result = RESPONSE[1].split(";")[1];
		}
		return result;
	}

	/** 121003回应值 */
	public static String getICCStatusResponseMessage(String Response) {

		// Uses the same scan over the two ICC states: 01 gives Card inserted, and an unknown code
		// gives an empty string.
		String result = "";

		try {
			for (int i = 0; i < ICC_STATE_RESPONSE.length; i++) {
				String work[];
				work = ICC_STATE_RESPONSE[i].split(";");
				if (work[0].equals(Response)) {
					result = work[1];
					break;
				}
			}
		} catch (IndexOutOfBoundsException ex) {
			result = ICC_STATE_RESPONSE[1].split(";")[1];
		}
		return result;
	}

    /** 122002回应值 */
    public static String getBatteryStatusResponseMessage(String Response) {

        // Looks up the battery table the same way. FF maps to a text that starts with a space, as
        // stored.
        String result = "";

        try {
            for (int i = 0; i < BATTERY_STATE_RESPONSE.length; i++) {
                String work[];
                work = BATTERY_STATE_RESPONSE[i].split(";");
                if (work[0].equals(Response)) {
                    result = work[1];
                    break;
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            result = BATTERY_STATE_RESPONSE[1].split(";")[1];
        }
        return result;
    }

	/** 161 ErrorCode */
	public static String getErrorCodeResponseMessage(String Response) {
		
		// Uses the same lookup over the terminal status codes. The fallback in the catch is the
		// Battery low text.
		String result = "";
		try{
			for (int i = 0; i < TERMINAL_STATE_RESPONSE.length; i++) {
				String work[];
				work = TERMINAL_STATE_RESPONSE[i].split(";");
				if (work[0].equals(Response)) {
					result = work[1];
					break;
				}
			}
		} catch (IndexOutOfBoundsException ex){
			result = TERMINAL_STATE_RESPONSE[1].split(";")[1];
		}
		return result;
	}

	/** 161 display*/
	public static String getDisplayResponseMessage(String Response) {
		
		// Uses the same lookup over display codes. Letter codes such as 0A and 0B must be
		// uppercase to match.
		String result = "";
		try{
			for (int i = 0; i < DISPLAY_RESPONSE.length; i++) {
				String work[];
				work = DISPLAY_RESPONSE[i].split(";");
				if (work[0].equals(Response)) {
					result = work[1];
					break;
				}
			}
		} catch (IndexOutOfBoundsException ex){
			result = DISPLAY_RESPONSE[1].split(";")[1];
		}
		return result;
	}

	
	/** 161306 EMV TransStatus code例如 Offline approved*/
	public static String getResultResponseMessage(String Response) {
		
		// Uses the same lookup over EMV result codes; for example, 02 gives Online approved.
		String result = "";
		try{
			for (int i = 0; i < RESULT_RESPONSE.length; i++) {
				String work[];
				work = RESULT_RESPONSE[i].split(";");
				if (work[0].equals(Response)) {
					result = work[1];
					break;
				}
			}
		} catch (IndexOutOfBoundsException ex){
			result = RESULT_RESPONSE[1].split(";")[1];
		}
		return result;
	}

	/**
	 * @return [0]->HexData [1]->Track1 [2]->Track2 [3]->Track3
	 */
	public static String[] splitMagneticCardData(String data) {
		// The raw hex is kept in result[0]. Input not starting with A1 returns null, and null
		// input throws NullPointerException at startsWith.
		String[] result = new String[4];
		result[0] = data;// Hex Data
		if (!data.startsWith("A1")) {
			return null;
		}
		// Split by T handle
		int a2Index = findTagOffset(data, "A2", 2);
		// The A3 search starts just after A2, so the markers must appear in that order. If either
		// is missing, the method returns null.
		int a3Index = findTagOffset(data, "A3", a2Index + 2);
		if (a2Index < 0 || a3Index < 0) {
			return null;
		}
		// Example: A13B41A2A3F5 puts A2 at offset 6 and A3 at offset 8. That gives track 1 as
		// 3B41, track 2 as empty and track 3 as F5, which becomes T3 Empty.
		String tmpT1 = data.substring(2, a2Index);
		String tmpT2 = data.substring(a2Index + 2, a3Index);
		String tmpT3 = data.substring(a3Index + 2);
		// T1
		if (tmpT1.equals("") || tmpT1.equals("F5")) {
			result[1] = "T1 Empty";
		} else if (tmpT1.equals("F1") || tmpT1.equals("F2")
				|| tmpT1.equals("F3") || tmpT1.equals("F4")) {
			result[1] = "T1 Error";
		} else {
			result[1] = Util.hexToASCII(tmpT1);
		}
		// T2
		if (tmpT2.equals("") || tmpT2.equals("F5")) {
			result[2] = "T2 Empty";
		} else if (tmpT2.equals("F1") || tmpT2.equals("F2")
				|| tmpT2.equals("F3") || tmpT2.equals("F4")) {
			result[2] = "T2 Error";
		} else {
			result[2] = Util.hexToASCII(tmpT2);
		}
		// T3
		if (tmpT3.equals("") || tmpT3.equals("F5")) {
			result[3] = "T3 Empty";
		} else if (tmpT3.equals("F1") || tmpT3.equals("F2")
				|| tmpT3.equals("F3") || tmpT3.equals("F4")) {
			result[3] = "T3 Error";
		} else {
			result[3] = Util.hexToASCII(tmpT3);
		}
		return result;
	}

	/**
	 * @return [0]->HexData [1]->Holder Name [2]->PAN [3]->Expired Date
	 */
	public static String[] splitCardInfodData(String data) {
		String[] result = new String[4];
		result[0] = data;// Hex Data
		if (!data.startsWith("A1")) {
			Log.e(Commands_TAG, "no find split A1!!");
			return null;

		}
		// Split by A2/A3 handle
		int A2Index = findTagOffset(data, "A2", 2);
		Log.v(Commands_TAG, "A2 index=" + A2Index);
		int A3Index = findTagOffset(data, "A3", A2Index + 2);
		Log.v(Commands_TAG, "A3 index=" + A3Index);
		if (A2Index < 0 || A3Index < 0) {
			Log.e(Commands_TAG, "no find split A2/A3!!");
			return null;

		}
		// Unlike the track split, every field is converted with Util.hexToASCII first, and the
		// empty checks are made on the converted text.
		String tmpT1 = Util.hexToASCII(data.substring(2, A2Index));
		String tmpT2 = Util.hexToASCII(data
				.substring(A2Index + 2, A3Index));
		String tmpT3 = Util
				.hexToASCII(data.substring(A3Index + 2));
		if (tmpT1.equals("")) {
			result[1] = "NO Holder Name";
		} else {
			result[1] = tmpT1;
		}
		if (tmpT2.equals("")) {
			result[2] = "NO PAN";
		} else {
			result[2] = tmpT2;
		}
		if (tmpT3.equals("")) {
			result[3] = "NO Expired Date";
		} else {
			// A slash goes after the first two characters, so ABCD becomes AB/CD. A one-character
			// value throws StringIndexOutOfBoundsException.
			result[3] = tmpT3.substring(0, 2) + "/"
					+ tmpT3.substring(2, tmpT3.length());
		}
		return result;
	}

	private static int findTagOffset(String data, String TAG, int offset) {
		// Steps two characters at a time from offset, so with an even offset only byte-aligned
		// markers count. The second condition ensures a full pair remains. Returns -1 when no pair
		// matches.
		for (int i = offset; i < data.length() && i + 1 < data.length(); i += 2) {
			String work = data.substring(i, i + 2);
			if (work.equals(TAG)) {
				return i;
			}
		}
		return -1;
	}

	public static String getReceiveLengthErrorMessage() {
		return "Receiver length error";
	}
	public static String getCRCErrorMessage() {
		Log.e(Commands_TAG, "CRC Error!!!!");
		// RESPONSE[3] is the CRC error entry, so this logs and returns its text.
		return RESPONSE[3].split(";")[1];
	}
	
	/**
	 * 取得資料欄位 (Data Parameters)
	 */
	public static String getDataParameters(String data)
	{
		
		// Drops the first 8 hex characters (4 bytes) and the last 2 (1 byte). A 14-character frame
		// keeps characters 8 to 11, and anything under 10 characters throws
		// StringIndexOutOfBoundsException.
		return data.substring(8, data.length() - 2);
	}

	/**
	 * 取得資料欄位 (Data Parameters) -- for EMV Mode
	 */
	public static String getEMVModeDataParameters(String data)
	{
		
		// Works the same way but drops the first 10 characters. Frames under 12 characters throw.
		return data.substring(10, data.length() - 2);
	}
}
