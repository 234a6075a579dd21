/*
 * Parses a hex string of TLV data into a flat map from tag hex to value hex, and looks tag codes
 * up in two description tables. decodeTLV reads one element from the front of the string and
 * stores it in tlvMap. For a constructed element it then parses the element's value, and it
 * recurses on the bytes that follow, so every nesting level lands in the same map. decodeTLV never
 * clears the map, so repeated calls on one instance add to earlier results, and a repeated tag
 * overwrites the earlier value. main decodes a sample string and prints each key with its
 * gettagMessage description.
 */
package mpos.sdk.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Tlv {
	
	/**
	 * Keys are the tag bytes spelled as in the input, with case kept, and values are the value
	 * bytes as hex. A LinkedHashMap keeps first-insertion order, so a template tag comes before
	 * the tags found inside it.
	 */
	public Map tlvMap = new LinkedHashMap();
	
	/**
	 * <p>
	 * 解析TLV的值
	 * </p>
	 * 
	 * @param tlvResult
	 * @param tlvLen
	 */
	
	public void decodeTLV(String tlvResult, int tlvLen) {
		// The input is cut into two-character byte strings; an odd last character is dropped by
		// the integer division. tlvLen is the byte count the caller claims, and it only decides
		// whether bytes after the first element are parsed.
		String[] tagField = null;
		String TLV = tlvResult;
		int TLVLength = TLV.length() / 2;
		// An empty or one-character string gives zero bytes and returns with the map untouched.
		if (TLVLength > 0) {
			tagField = new String[TLVLength];
			for (int i = 0; i < TLVLength; i++) {
				tagField[i] = TLV.substring(i * 2, i * 2 + 2);
			}
		} else {
			return;
		}
		// Bit 0x20 of the first tag byte marks a constructed element: 0x70 & 0x20 = 0x20 goes to
		// the else branch, while 0x5F & 0x20 = 0 stays here.
		if ((Integer.valueOf(tagField[0], 16) & 0x20) != 0x20) { // 返回的值 不是构造TLV
			// For example 0x5F & 0x1F = 0x1F and 0x9F & 0x1F = 0x1F. Only one following byte is
			// ever joined, so tags are at most two bytes long.
			if ((Integer.parseInt(tagField[0], 16) & 0x1F) == 0x1f) { // 表示前面的两个字节都是tag域
				// Short input returns without storing anything; elements stored earlier in the
				// same recursion stay in the map.
				if (tagField.length < 3) {
					return;
				}
				String tag = tagField[0] + tagField[1];
				StringBuilder value = new StringBuilder();
				// tlvindex is the index of the last length byte, and the value starts at tlvindex
				// + 1.
				int tlvindex = 2;
				int lengthvalue = 0; //value的实际大小
				// Only 0x81 is treated as a prefix; any other length byte, including values above
				// 0x7F, is used directly as the byte count.
				if (Integer.valueOf(tagField[2], 16) == 0x81) { //byte 0x81 意义value的大小一个字节以上表示
					if (tagField.length < 4) {
						return;
					}
					// Worked: "5F25 81 82 ..." gives length 0x82 = 130, and the value starts at
					// index 4.
					lengthvalue =  Integer.valueOf(tagField[3], 16);
					tlvindex = 3;
				}
				else {
					lengthvalue = Integer.valueOf(tagField[2], 16);	
				}
				// A value that would run past the end of the data ends the parse here, so this
				// element and everything after it is dropped.
				if (lengthvalue + tlvindex + 1 > tagField.length) {
					return;
				}
				// Worked: "5F25 03 120301" gives tag "5F25", length 3 and tlvindex 2, so bytes
				// 3..5 yield "120301".
				for (int i = tlvindex + 1; i < lengthvalue + tlvindex + 1; i++) {
					value.append(tagField[i]);
				}
				tlvMap.put(tag, value.toString());
				// This element used 1 + lengthvalue + tlvindex bytes. The rest is rebuilt as a
				// string and parsed with its own byte count, so each sibling is read one recursion
				// level deeper.
				if (tlvLen > 1 + lengthvalue + tlvindex) {
					StringBuilder value1 = new StringBuilder();
					for (int i = 1 + lengthvalue + tlvindex; i < tagField.length; i++) {
						value1.append(tagField[i]);
					}
					decodeTLV(value1.toString(), tagField.length - (1 + lengthvalue + tlvindex));
				}
			} else {
				if (tagField.length < 2) {
					return;
				}
				// Worked: "5A 08 5412345678901234" has 0x5A & 0x1F = 0x1A, so the tag is "5A"
				// alone and the value is bytes 2..9.
				String tag = tagField[0]; // 单个字节长度的TAG
				StringBuilder value = new StringBuilder();
				int tlvindex = 1;
				int lengthvalue = 0; //value的实际大小
				// With the 0x81 prefix the value starts at index 3 instead of 2.
				if (Integer.valueOf(tagField[1], 16) == 0x81) { //byte 0x81 意义value的大小一个字节以上表示
					if (tagField.length < 3) {
						return;
					}
					lengthvalue =  Integer.valueOf(tagField[2], 16);
					tlvindex = 2;
				}
				else {
					lengthvalue = Integer.valueOf(tagField[1], 16);	
				}
				if (lengthvalue + tlvindex + 1 > tagField.length) {
					return;
				}
				for (int i = tlvindex + 1; i < lengthvalue + tlvindex + 1; i++) {
					value.append(tagField[i]);
				}
				tlvMap.put(tag, value.toString());
				if (tlvLen > 1 + lengthvalue + tlvindex) {
					StringBuilder value1 = new StringBuilder();
					for (int i = 1 + lengthvalue + tlvindex; i < tagField.length; i++) {
						value1.append(tagField[i]);
					}
					decodeTLV(value1.toString(), tagField.length - (1 + lengthvalue + tlvindex));
				}

			}

		} else {// 返回构造域tlv的情况 排除tlv值属于单个字节 和 两个字节组成的情况
			// Worked: 0xBF has both bit 0x20 and the low five bits set, so "BF0C" is read here as
			// a constructed two-byte tag.
			if ((Integer.valueOf(tagField[0], 16) & 0x1F) == 0x1f) { // 两个字节的TAG
				if (tagField.length < 3) {
					return;
				}
				StringBuilder value = new StringBuilder();
				int tlvindex = 2;
				int lengthvalue = 0; //value的实际大小
				// The length is read here, but tlvindex is only moved in the separate check below.
				if (Integer.valueOf(tagField[2], 16) == 0x81) { //byte 0x81 意义value的大小一个字节以上表示
					if (tagField.length < 4) {
						return;
					}
					lengthvalue =  Integer.valueOf(tagField[3], 16);
				}
				else {
					lengthvalue = Integer.valueOf(tagField[2], 16);	
				}
				// As in the primitive branches, a 0x81 length byte moves the value start one byte
				// further.
				if (Integer.valueOf(tagField[2], 16) == 0x81) { // 长度占两个字节
					tlvindex = 3;
				}
				if (lengthvalue + tlvindex + 1 > tagField.length) {
					return;
				}
				// value值排除 如[6F],[8470],[A5] 剩余的就是value的值
				for (int i = 1 + tlvindex; i < lengthvalue + tlvindex + 1; i++) {
					value.append(tagField[i]);
				}
				String tag = tagField[0] + tagField[1];
				tlvMap.put(tag, value.toString());
				// The whole value is stored under the template tag first and then parsed again, so
				// its children go into the map after it.
				decodeTLV(value.toString(), value.length() / 2);
				// With a one-byte length this element takes lengthvalue + 3 bytes, so at least two
				// more bytes must follow before the rest is parsed. The recursive call gets
				// tagField.length as tlvLen, and that count only steers its own remainder check.
				if (tlvLen > lengthvalue + 4) {
					StringBuilder value1 = new StringBuilder();
					for (int i = 1 + lengthvalue + tlvindex; i < tagField.length; i++) {
						value1.append(tagField[i]);
					}
					decodeTLV(value1.toString(), tagField.length);
				}
			} else { // 普通TAG值的解析或者0x6F
				// Constructed one-byte tags such as 0x70, 0x6F or 0xA5 come here, since their low
				// five bits are not all set.
				if (tagField.length < 2) {
					return;
				}
				StringBuilder value = new StringBuilder();
				int tlvindex = 1;
				int lengthvalue = 0; //value的实际大小
				if (Integer.valueOf(tagField[1], 16) == 0x81) { //byte 0x81 意义value的大小一个字节以上表示
					if (tagField.length < 3) {
						return;
					}
					lengthvalue =  Integer.valueOf(tagField[2], 16);
				}
				else {
					lengthvalue = Integer.valueOf(tagField[1], 16);	
				}
				if (Integer.valueOf(tagField[1], 16) == 0x81) { // 长度占两个字节
					tlvindex = 2;
				}
				if (lengthvalue + tlvindex + 1 > tagField.length) {
					return;
				}
				// value值排除 如[6F],[8470],[A5] 剩余的就是value的值
				for (int i = 1 + tlvindex; i < lengthvalue + tlvindex + 1; i++) {
					value.append(tagField[i]);
				}
				String tag = tagField[0];
				tlvMap.put(tag, value.toString());
				decodeTLV(value.toString(), value.length() / 2); // 解析Value值
				// Trailing bytes after the template are parsed as siblings of the template itself.
				if (tlvLen > 1 + lengthvalue + tlvindex) {
					StringBuilder value1 = new StringBuilder();
					for (int i = 1 + lengthvalue + tlvindex; i < tagField.length; i++) {
						value1.append(tagField[i]);
					}
					decodeTLV(value1.toString(), tagField.length);
				}
			}
		}
	}

	/**
	 * Returns the field itself, so callers see entries added by later decodes and may change them.
	 */
	public Map getTlvMap() {
		return tlvMap;
	}

	/**
	 * Later decodeTLV calls write into the given map; a null here makes the next put throw
	 * NullPointerException.
	 */
	public void setTlvMap(Map tlvMap) {
		this.tlvMap = tlvMap;
	}
	
	/**
	 * Each entry is "tag;description" with the tag in uppercase hex. gettagMessage splits each
	 * entry on ';' and matches the first part.
	 */
	public static final String[] TAG_TABLE = { "42;行業識別碼(IIN)", "4F;應用標識符(AID)",
			"50;應用標籤", "57;磁條2等效數據", "5A;應用主賬號(PAN)", "5D;目錄定義文件(DDF)名稱", "5F20;持卡人姓名",
			"5F24;應用失效日期", "5F25;應用生效日期", "5F28;發卡行國家代碼", "5F2A;交易貨幣代碼",
			"5F2D;首選語言", "5F30;服務碼", "5F34;應用主帳號序列號", "5F50;發卡行URL", "5F53;國際銀行賬號(IBAN)",
			"5F54;銀行標識符代碼(BIC)", "5F55;發卡行國家代碼(alpha2格式)", "5F56;發卡行國家代碼(alpha3格式)",
			"61;應用模板", "6F;文件控制信息(FCI)模板", "70;響應報文數據", "77;響應報文模板格式2",
			"72;發卡行腳本模板2", "73;目錄自定義模板", "80;響應報文模板格式", "82;應用交互特徵(AIP)",
			"84;專用文件(DF)名稱", "86;發卡行腳本命令", "87;應用優先級權指示符",
			"88;短文件標識符(SFI)", "8A;授權響應碼", "8C;卡片風險管理數據對象列表1",
			"8D;卡片風險管理數據對象列表2", "8E;持卡人驗證方法(CVM)列表", "8F;CA公鑰索引(PKI)",
			"90;發卡行公鑰證書", "91;發卡行認證數據", "92;發卡行公鑰餘數", "93;簽名的靜態應用數據(SAD)",
			"94;應用文件定位器(AFL)", "97;交易證書數據對象列表(TDOL)", "9A;交易日期", "9C;交易類型",
			"9D;目錄數據文件(DDF)名稱", "9F02;授權金額", "9F03;其它金額", "9F05;應用自定義數據",
			"9F06;應用標識符(AID)-終端", "9F07;應用用途控制(AUC)", "9F08;卡片應用版本號",
			"9F09;終端應用版本號", "9F0B;持卡人姓名擴展", "9F0D;發卡行行為代碼(IAC)-缺省",
			"9F0E;發卡行行為代碼(IAC)-拒絕", "9F0F;發卡行行為代碼(IAC)-聯機", "9F10;發卡行應用數據",
			"9F11;發卡行代碼表索引", "9F12;應用首選名稱", "9F13;上次聯機應用交易計數器(ATC)寄存器",
			"9F14;連續脫機交易下限", "9F17;PIN嘗試計數器", "9F1A;終端國家代碼", "9F1B;終端最低限額",
			"9F1F;磁條1自定義數據", "9F21;交易時間", "9F23;連續脫機交易上限", "9F26;應用密文(AC)",
			"9F27;密文信息數據(CID)", "9F32;發卡行公鑰指數", "9F36;應用交易計數器(ATC)",
			"9F38;處理選項數據對象列表PDOL", "9F42;應用貨幣代碼", "9F44;應用貨幣指數",
			"9F45;數據認證碼", "9F46;IC卡公鑰證書", "9F47;IC卡公鑰指數", "9F48;IC卡公鑰餘數",
			"9F49;動態數據認證數據對象列表(DDOL)", "9F4A;靜態數據認證標籤列表",
			"9F4B;簽名的動態應用數據", "9F4C;IC動態數", "9F4D;日誌入口", "9F4E;商戶名稱", "9F4F;日誌格式",
			"9F50;發卡行URL", "9F51;應用貨幣代碼", "9F52;應用缺省行為(ADA)",
			"9F53;連續脫機交易限制數(國際-貨幣)", "9F54;累計脫機交易金額限制數", "9F56;發卡行認證指示位",
			"9F57;發卡行國家代碼", "9F58;連續脫機交易下限", "9F59;連續脫機交易上限", "9F5A;發卡行URL2",
			"9F5C;累計脫機交易金額上限", "9F61;持卡人證件號", "9F62;持卡人證件類型",
			"9F63;卡產品標識信息", "9F6D;電子現金重置閾值(EC Reset Threshold)",
			"9F72;連續脫機交易限制數(國際-國家)", "9F73;貨幣轉換因子",
			"9F74;電子現金發卡行授權碼(EC Issuer Authorization Code)",
			"9F75;累計脫機交易金額限制數(雙貨幣)", "9F76;第2應用貨幣代碼",
			"9F77;電子現金餘額上限(EC Balance Limit)", "9F78;電子現金單筆交易限額(EC Single Transaction Limit)",
			"9F79;電子現金餘額(EC Balance)", "9F7A;電子現金終端支持指示器(EC Terminal Support Indicator)",
			"9F7B;電子現金終端交易限額(EC Terminal Transaction Limit)", "A5;文件控制信息(FCI)專有模板", "BF0C;發卡行自定義數據FCI" };
	/**
	 * Same "tag;description" format with English text, read only by gettagEMVMessage; the inline
	 * comments group the entries by source.
	 */
	public static final String[] TAG_EMV_TABLE = {
		//tag from EMV;
		"06;Object Identifier (OID)",
		"41;Country Code",
		"42;Issuer Identification Number (IIN)",
		"4F;Application Identifier (AID) - card",
		"50;Application Label",
		"51;File reference data element",
		"52;Command APDU",
		"53;Discretionary data (or template)",
		"61;Application Template",
		"6F;File Control Information (FCI) Template",
		"73;Directory Discretionary Template",
		"84;Dedicated File (DF) Name",
		"88;Short File Identifier (SFI)",
		"A5;File Control Information (FCI) Proprietary Template",
		"5F50;Issuer URL",
		"57;Track 2 Equivalent Data",
		"5A;Application Primary Account Number (PAN)",
		"70;Record Template (EMV Proprietary)",
		"71;Issuer Script Template 1",
		"72;Issuer Script Template 2",
		"77;Response Message Template Format 2",
		"80;Response Message Template Format 1",
		"81;Amount, Authorised (Binary)",
		"82;Application Interchange Profile",
		"83;Command Template",
		"86;Issuer Script Command",
		"87;Application Priority Indicator",
		"89;Authorisation Code",
		"8A;Authorisation Response Code",
		"8C;Card Risk Management Data Object List 1 (CDOL1)",
		"8D;Card Risk Management Data Object List 2 (CDOL2)",
		"8E;Cardholder Verification Method (CVM) List",
		"8F;Certification Authority Public Key Index - card",
		"90;Issuer Public Key Certificate",
		"91;Issuer Authentication Data",
		"92;Issuer Public Key Remainder",
		"93;Signed Static Application Data",
		"94;Application File Locator (AFL)",
		"95;Terminal Verification Results (TVR)",
		"97;Transaction Certificate Data Object List (TDOL)",
		"98;Transaction Certificate (TC) Hash Value",
		"99;Transaction Personal Identification Number (PIN) Data",
		"9A;Transaction Date",
		"9B;Transaction Status Information",
		"9C;Transaction Type",
		"9D;Directory Definition File (DDF) Name",
		"5F20;Cardholder Name",
		"5F24;Application Expiration Date",
		"5F25;Application Effective Date",
		"5F28;Issuer Country Code",
		"5F2A;Transaction Currency Code",
		"5F2D;Language Preference",
		"5F30;Service Code",
		"5F34;Application Primary Account Number (PAN) Sequence Number",
		"5F36;Transaction Currency Exponent",
		"5F53;International Bank Account Number (IBAN)",
		"5F54;Bank Identifier Code (BIC)",
		"5F55;Issuer Country Code (alpha2 format)",
		"5F56;Issuer Country Code (alpha3 format)",
		"9F01;Acquirer Identifier",
		"9F02;Amount, Authorised (Numeric)",
		"9F03;Amount, Other (Numeric)",
		"9F04;Amount, Other (Binary)",
		"9F05;Application Discretionary Data",
		"9F06;Application Identifier (AID) - terminal",
		"9F07;Application Usage Control",
		"9F08;Application Version Number - card",
		"9F09;Application Version Number - terminal",
		"9F0B;Cardholder Name Extended",
		"9F0D;Issuer Action Code - Default",
		"9F0E;Issuer Action Code - Denial",
		"9F0F;Issuer Action Code - Online",
		"9F10;Issuer Application Data",
		"9F11;Issuer Code Table Index",
		"9F12;Application Preferred Name",
		"9F13;Last Online Application Transaction Counter (ATC) Register",
		"9F14;Lower Consecutive Offline Limit",
		"9F15;Merchant Category Code",
		"9F16;Merchant Identifier",
		"9F17;Personal Identification Number (PIN) Try Counter",
		"9F18;Issuer Script Identifier",
		"9F1A;Terminal Country Code",
		"9F1B;Terminal Floor Limit",
		"9F1C;Terminal Identification",
		"9F1D;Terminal Risk Management Data",
		"9F1E;Interface Device (IFD) Serial Number",
		"9F1F;[Magnetic Stripe] Track 1 Discretionary Data",
		"9F20;[Magnetic Stripe] Track 2 Discretionary Data",
		"9F21;Transaction Time (HHMMSS)",
		"9F22;Certification Authority Public Key Index - Terminal",
		"9F23;Upper Consecutive Offline Limit",
		"9F26;Application Cryptogram",
		"9F27;Cryptogram Information Data",
		"9F2D;ICC PIN Encipherment Public Key Certificate",
		"9F2E;ICC PIN Encipherment Public Key Exponent",
		"9F2F;ICC PIN Encipherment Public Key Remainder",
		"9F32;Issuer Public Key Exponent",
		"9F33;Terminal Capabilities",
		"9F34;Cardholder Verification (CVM) Results",
		"9F35;Terminal Type",
		"9F36;Application Transaction Counter (ATC)",
		"9F37;Unpredictable Number",
		"9F38;Processing Options Data Object List (PDOL)",
		"9F39;Point-of-Service (POS) Entry Mode",
		"9F3A;Amount, Authorised (Binary)",
		"9F3B;Application Reference Currency",
		"9F3C;Transaction Reference Currency Code",
		"9F3D;Transaction Reference Currency Exponent",
		"9F40;Additional Terminal Capabilities",
		"9F41;Transaction Sequence Counter",
		"9F42;Application Currency Code",
		"9F43;Application Reference Currency Exponent",
		"9F44;Application Currency Exponent",
		"9F45;Data Authentication Code",
		"9F46;ICC Public Key Certificate",
		"9F47;ICC Public Key Exponent",
		"9F48;ICC Public Key Remainder",
		"9F49;Dynamic Data Authentication Data Object List (DDOL)",
		"9F4A;Static Data Authentication Tag List",
		"9F4B;Signed Dynamic Application Data",
		"9F4C;ICC Dynamic Number",
		"9F4D;Log Entry",
		"9F4E;Merchant Name and Location",
		"9F4F;Log Format",
		"BF0C;File Control Information (FCI) Issuer Discretionary Data",
		
		//tag from VISA;
		"56;Track 1 Data",
		"9F66;Terminal Transaction Qualifiers",
		"9F6B;Track 2 Data",
		
		//tag from Visa Low Value Payment;
		"9F6E;Visa Low-Value Payment (VLP) Issuer Authorisation Code",
		
		//tag from contactless;
		"9F29;Indicates the card's preference for the kernel on which the contactless application can be processed",
		"9F2A;The value to be appended to the ADF Name in the data field of the SELECT command, if the Extended Selection Support flag is present and set to 1", };
	public static String gettagMessage(String tag){
		String tag_msg = "";
		// Upper-casing the query lets lowercase keys from decodeTLV match the uppercase table
		// tags, so "5f24" finds "5F24".
		String tag_temp = tag.toUpperCase();
		try{
			// A linear scan where the first matching entry wins. An unknown tag leaves the empty
			// string as the result.
			for(int i=0;i<TAG_TABLE.length;i++){
				String[] str = TAG_TABLE[i].split(";");
				if(str[0].equals(tag_temp)){
					tag_msg =  str[1];
					break;
				}
			}
		}catch(IndexOutOfBoundsException e){
			// The only index that can fail is str[1] on a matching entry with nothing after ';',
			// since "42;" splits to ["42"]. The fallback then returns the description of the
			// table's second entry.
			String[] str = TAG_TABLE[1].split(";");
			tag_msg =  str[1];
		}
		return tag_msg;
	}
	
	/**
	 * Same lookup and fallback as gettagMessage, but against TAG_EMV_TABLE.
	 */
	public static String gettagEMVMessage(String tag){
		String tag_msg = "";
		String tag_temp = tag.toUpperCase();
		try{
			for(int i=0;i<TAG_EMV_TABLE.length;i++){
				String[] str = TAG_EMV_TABLE[i].split(";");
				if(str[0].equals(tag_temp)){
					tag_msg =  str[1];
					break;
				}
			}
		}catch(IndexOutOfBoundsException e){
			String[] str = TAG_EMV_TABLE[1].split(";");
			tag_msg =  str[1];
		}
		return tag_msg;
	}
	
	
	
	/**
	 * Demo that decodes a sample template and prints each tag with its description, value byte
	 * count and value hex.
	 */
	public static void main(String[] args) {
		Tlv t = new Tlv();
		String str = "70505F25031203015F24031703319F0702FF005A0854123456789012345F3401009F0D05F050FC88009F0E0500000000009F0F05F070FC88005F280201588E0E00000000000000005E0342031F039F4A0182";
        // Passing the full byte count as tlvLen lets parsing continue past the first element.
        t.decodeTLV(str, str.length()/2);
        
        // 打印出所有的TAG值
        Set<String> key = t.getTlvMap().keySet();
        String SFI = null;
        for (String s : key) {
            // The printed count is the value's hex length divided by 2, so "5F25" prints 3.
            System.out.println(s+ "(" + gettagMessage(s)+ ") : "+((String) t.getTlvMap().get(s)).length()/2 +" "+t.getTlvMap().get(s));
            // The "88" value is kept for the shift below; if the map has no "88" key, the block
            // after the loop is skipped.
            if(s.equals("88")){
            	SFI = (String) t.getTlvMap().get(s);
            }
        }
       
        /**
		 * 获取SFI并进行位移，完成计算
		 */
        if(SFI!=null){
    		// The SFI is a hex byte.
    		int SFIvalue = Integer.valueOf(SFI, 16);
    		// Worked: SFI "01" gives 1 << 3 = 8, and 8 | 0x04 = 12.
    		int record = SFIvalue <<3;
    		record = record | 0x04;
    		// SFI is a String, so + concatenates: "01" + 12 prints "0112" rather than a sum.
    		System.out.println(SFI+record);
        }  
	}

	
}
