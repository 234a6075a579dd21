/*
 * Static helpers for Bluetooth pairing and for converting between byte arrays and hex strings. The
 * pairing helpers look up a public method by name on the class passed in, invoke it on the given
 * device and return its Boolean result. A missing method reaches the caller as
 * NoSuchMethodException, and an exception thrown inside the method reaches the caller as
 * InvocationTargetException.
 */
package mpos.sdk.lib.util;

import android.bluetooth.BluetoothDevice;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 封装蓝牙工具类
 */
public class BTUtil
{

    /**
     *  蓝牙配对接口 直接配对 不跳出对话窗要求输入PIN码
     * @param btDeviceClass
     * @param device
     * @param pin
     * @return
     * @throws UnsupportedEncodingException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public static boolean autoBond(Class btDeviceClass, BluetoothDevice device, String pin)
            throws UnsupportedEncodingException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method m = btDeviceClass.getMethod("setPin", byte[].class);
        // The PIN is sent as its UTF-8 bytes. A null pin throws NullPointerException before
        // invoke.
        return (Boolean) m.invoke(device, pin.getBytes("UTF-8"));
    }

    /**
     * 	调用createBond()方法进行配对。
     */
    public static boolean createBond(Class btDeviceClass, BluetoothDevice device) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Method m = btDeviceClass.getMethod("createBond");
        // The cast unboxes the reflected result, so a null return would throw
        // NullPointerException.
        return (Boolean) m.invoke(device);
    }

    /**
     *  接收回传字节数组，并转换成HEX String
     * @param buffer
     * @return
     */
    public static String GetResultDataAsHexString(byte[] buffer) {
            String strResult = "";
            String strHex;
            // Null input returns null, while an empty array returns an empty string.
            if (buffer == null) {
                return null;
            }
            for (int i = 0; i < buffer.length; i++) {
                    // OR-ing with 0xFFFFFF00 always yields eight hex digits, so the last two are
                    // the byte with its leading zero kept. For example, 0x0A gives ffffff0a and
                    // then 0a.
                    strHex = Integer.toHexString(0xFFFFFF00 | (buffer[i] & 0xFF));
                    strResult = strResult + strHex.substring(6);
            }
            return strResult;
    }
    /**
     * 取消配对时的用户输入
     * @param btDeviceClass
     * @param device
     * @return
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public static boolean cancelPairingUserInput(Class btDeviceClass, BluetoothDevice device) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Method m = btDeviceClass.getMethod("cancelPairingUserInput");
        return (Boolean) m.invoke(device);
    }

    public static boolean cancelBondProcess(Class btDeviceClass, BluetoothDevice device) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException{
        Method m = btDeviceClass.getMethod("cancelBondProcess");
        return (Boolean) m.invoke(device);
    }

    /**
     * 将十六进制字符串转换成字节数组
     * @param hexString 十六进制字符串
     * @return 转换后的字节数组
     */
    public static byte[] parseHexStr2Byte(String hexString){
        // Null or empty input returns null rather than an empty array.
        if(hexString==null || hexString.length()<=0)
        {
            return null;
        }

        // Integer division drops a trailing odd character, so a five-character string gives two
        // bytes.
        byte[] result = new byte[hexString.length()/2];

        for (int i = 0;  i<hexString.length()/2; i++){
            int high = Integer.parseInt(hexString.substring(i*2, i*2+1), 16);
            int low = Integer.parseInt(hexString.substring(i*2+1, i*2+2),16);
            // Each pair of hex digits forms a value from 0 to 255, and values over 127 wrap to
            // negative bytes: FF gives 255, stored as -1. A non-hex character throws
            // NumberFormatException.
            result[i] = (byte) (high * 16 +low);
        }

        return result;
    }

}
