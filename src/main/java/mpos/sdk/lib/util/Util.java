/*
 * Builds and checks reader frames as uppercase hex text. getCommandCRC appends the XOR byte,
 * isCRCCorrect checks the first frame of a buffer, and splitCommandInLength turns a long payload
 * into packages flagged 01 and 00. For audio, manchesterEncodeToString and addManchesterSyncCode
 * produce characters, and wrapToShortSquareWave turns them into samples. manchesterToBin and
 * binaryToHex turn decoded characters back into hex.
 */
package mpos.sdk.lib.util;

/**
 * 指令工具类: the reader's frames (CMD ND NN PAYLOAD CRC, hex text), hex conversions, and the
 * audio bit coding and square wave that MainPlayer plays and MainRecorder decodes.
 */
public class Util
{
	/** Square wave level: '0' is played positive, '1' negative. */
	private static final short WAVE_LEVEL = 30000;

	/** 指令加CRC: the XOR of every byte, appended as one more byte. */
	public static String getCommandCRC(String hex)
	{
		int crc = 0;
		// Example: "0102" gives 01 ^ 02 = 03, so the result is "010203". An odd trailing character
		// is left out of the XOR.
		for (int i = 0; i + 1 < hex.length(); i += 2)
		{
			crc ^= hexToInt(hex.substring(i, i + 2));
		}
		return hex + intToHex(crc);
	}

	/** The first frame in buf (its length from NN) ends in the XOR of the bytes before it. */
	public static boolean isCRCCorrect(String buf)
	{
		// Fewer than 6 characters cannot hold CMD, ND and NN.
		if (buf.length() < 6)
		{
			return false;
		}
		// CMD ND NN take 6 characters and the CRC takes 2, and NN bytes take 2 characters each.
		// Example: NN 05 gives 10 + 8 = 18 characters.
		int frameLength = (hexToInt(buf.substring(4, 6)) << 1) + 8;
		if (buf.length() < frameLength)
		{
			return false;
		}
		// Uppercased because getCommandCRC emits uppercase hex, so lowercase input still compares
		// equal. Characters after the first frame are ignored.
		String frame = buf.substring(0, frameLength).toUpperCase();
		return getCommandCRC(frame.substring(0, frameLength - 2)).equals(frame);
	}

	public static int hexToInt(String hex)
	{
		// Surrounding spaces are trimmed; text that is not hex throws NumberFormatException.
		return Integer.parseInt(hex.trim(), 16);
	}

	public static String hexToASCII(String hex)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2)
		{
			sb.append((char) hexToInt(hex.substring(i, i + 2)));
		}
		return sb.toString();
	}

	public static String intToHex(int value)
	{
		// Values over 255 give more than two digits; a negative int prints as 8 hex digits, so -1
		// gives FFFFFFFF.
		return String.format("%02X", value);
	}

	public static String longToHex(long value, int digits)
	{
		return String.format("%0" + digits + "X", value);
	}

	public static byte[] hexStringToByteArray(String hex)
	{
		if (hex == null)
		{
			return null;
		}
		// An odd-length string loses its last character.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = (byte) hexToInt(hex.substring(i * 2, i * 2 + 2));
		}
		return result;
	}

	public static String bytesToHexString(byte[] bytes)
	{
		return bytes2HexString(bytes, bytes.length);
	}

	public static String bytes2HexString(byte[] bytes, int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			// Masking with 0xFF keeps negative bytes at two digits, so (byte) -1 gives FF.
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	/** NDNN of a last (or only) package: "00" and 2 + the bytes of dataHex. */
	public static String intToHexForLen(String dataHex)
	{
		// Example: "ABCD" is 2 bytes, so NN is 2 + 2 = 4 and the result is "0004".
		return "00" + intToHex(2 + dataHex.length() / 2);
	}

	/** The reply's response code is 0A (next package). */
	public static boolean haveNextPackageToSend(String frame)
	{
		// The response code is the byte at characters 6 to 8, right after CMD ND NN.
		return frame.length() >= 8 && "0A".equals(frame.substring(6, 8));
	}

	/** The frame's ND is 00 (last package). */
	public static boolean isPackageFinished(String frame)
	{
		return "00".equals(frame.substring(2, 4));
	}

	/**
	 * One command (without CRC) per piece of at most size hex characters of dataHex; every piece
	 * but the last is flagged 01.
	 */
	public static String[] splitCommandInLength(String template, String dataHex, int size)
	{
		// Ceiling division; empty data still gives one command with an empty piece. Example: 24
		// characters with size 10 give pieces of 10, 10 and 4 characters. The first two get ND 01
		// and NN 07 (2 + 5), and the last gets ND 00 and NN 04 (2 + 2).
		int count = Math.max(1, (dataHex.length() + size - 1) / size);
		String[] commands = new String[count];
		for (int i = 0; i < count; i++)
		{
			String piece = dataHex.substring(i * size, Math.min(dataHex.length(), (i + 1) * size));
			String nd = (i == count - 1) ? "00" : "01";
			commands[i] = template.replace("NDNN", nd + intToHex(2 + piece.length() / 2)).replace("<DATA>", piece);
		}
		return commands;
	}

	/** Each byte as 20 characters: start "10", its bits high first ("10" for 1, "01" for 0), end "01". */
	public static String manchesterEncodeToString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			// Example: byte 0x01 gives "10", then "01" seven times, then "10", then "01", which is
			// 20 characters.
			sb.append("10");
			for (int bit = 7; bit >= 0; bit--)
			{
				sb.append(((b >> bit) & 1) == 1 ? "10" : "01");
			}
			sb.append("01");
		}
		return sb.toString();
	}

	/** The 16 coded characters of a byte back to its 8 bit characters, in mode "01" or "10". */
	public static String manchesterToBin(String chars, String mode)
	{
		// Mode "01" reads "10" as a 1, as the encoder writes it; mode "10" reads an inverted
		// signal, where "01" is a 1.
		String one = "01".equals(mode) ? "10" : "01";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < chars.length(); i += 2)
		{
			sb.append(one.equals(chars.substring(i, i + 2)) ? '1' : '0');
		}
		return sb.toString();
	}

	public static String binaryToHex(String bits)
	{
		StringBuilder sb = new StringBuilder();
		// Trailing bits that do not make a group of 4 are dropped.
		for (int i = 0; i + 3 < bits.length(); i += 4)
		{
			sb.append(Integer.toHexString(Integer.parseInt(bits.substring(i, i + 4), 2)).toUpperCase());
		}
		return sb.toString();
	}

	/** Sync "01" 80 times before the data, idle "1111" after it. */
	public static String addManchesterSyncCode(String data)
	{
		StringBuilder sb = new StringBuilder();
		// 80 pairs make 160 sync characters before the data.
		for (int i = 0; i < 80; i++)
		{
			sb.append("01");
		}
		return sb.append(data).append("1111").toString();
	}

	public static short[] wrapToShortSquareWave10(String chars, int bufferSize)
	{
		return wrapToShortSquareWave(chars, bufferSize, 10);
	}

	public static short[] wrapToShortSquareWave20(String chars, int bufferSize)
	{
		return wrapToShortSquareWave(chars, bufferSize, 20);
	}

	public static short[] wrapToShortSquareWave40(String chars, int bufferSize)
	{
		return wrapToShortSquareWave(chars, bufferSize, 40);
	}

	/** n stereo shorts a character, then bufferSize / 2 shorts of silence. */
	private static short[] wrapToShortSquareWave(String chars, int bufferSize, int n)
	{
		// Example: 3 characters with n = 10 and bufferSize 100 give 30 + 50 = 80 shorts; the last
		// 50 are never filled and stay 0.
		short[] wave = new short[chars.length() * n + bufferSize / 2];
		for (int i = 0; i < chars.length(); i++)
		{
			short level = chars.charAt(i) == '0' ? WAVE_LEVEL : (short) -WAVE_LEVEL;
			java.util.Arrays.fill(wave, i * n, (i + 1) * n, level);
		}
		return wave;
	}
}
