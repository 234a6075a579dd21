/*
 * Decodes hex-text reply frames from a card terminal into CommandListener callbacks, leaving
 * transport and request sending to subclasses. A subclass supplies the received text through
 * getCommand, empties it with clearCommand, says through isStreamMode whether a short frame may
 * still grow, and implements the cmd* requests. onDataReceived checks length and CRC, then routes
 * frames starting with 2C by the event ID they carry, and all others by the static currentAction.
 * Multi-part replies are gathered in responseAllDataTemp, and NextListener is asked for the next
 * part when Util.haveNextPackageToSend says one is pending.
 */
package mpos.sdk.lib;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;

import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.interfaces.NextListener;
import mpos.sdk.lib.util.Commands;
import mpos.sdk.lib.util.Util;

public abstract class CommonLib implements DataListener {
	public static final String CommonLib_TAG = "CommonLib";
	public Context context = null;
    /**
     * Static, so one value is shared by every instance and by any code that sets it; it selects
     * the handler for non-2C replies and is compared with the second or third ';' field of
     * Commands entries or with literal names such as SerialNumber.
     */
    public static String currentAction = "";
    /**
     * Holds the data parameters of earlier parts of a multi-part reply; clearCommand leaves it
     * intact, while clearAll empties it.
     */
    private StringBuilder responseAllDataTemp = new StringBuilder();
    public CommandListener cmdCall = null;    
    /**
     * Called without a null check whenever a frame reports a further part, so it must be set
     * before any request whose reply can span several parts.
     */
    private NextListener nextListener = null;
    public static File fpath;

	public CommonLib() {
	}
	public static String getLibraryVersion() {
		return "MPos_Lib_V1.4";
	}
	
	public void setNextListener(NextListener nextListener) {
		this.nextListener = nextListener;
    }

    public void setCommandListener(CommandListener cmdCall) {
        this.cmdCall = cmdCall;
    }
    
    /**
     * Writes the shared static field, so every other instance sees the new action too.
     */
    public void setCurrentAction(String action){
    	currentAction = action;
    }
    
    public abstract void clearCommand();
	public abstract boolean isStreamMode();
	public abstract String getCommand();
	

    /**
     * Resets both the part accumulator and the subclass's receive buffer; branches that expect
     * more parts call clearCommand alone instead, so the gathered data survives.
     */
    public void clearAll() {
    	responseAllDataTemp.delete(0, responseAllDataTemp.length());
        clearCommand();
    }

    //Command Response 
    @Override
    public void onDataReceived() {
        // Without a command listener, incoming data is left in the buffer untouched.
        if (cmdCall == null) return;

        String strReadBuffer = getCommand();
        // Six hex characters are the fewest needed to read the length byte at positions 4 to 6;
        // shorter text stays buffered for a later call.
        if (strReadBuffer.length() < 6){
        	return;
        }

        int responseDataLength;
        int receiveDataLength;
        // Example: a length byte of 0A gives 10 data bytes, so the whole frame must hold 10 × 2 +
        // 8 = 28 hex characters.
        receiveDataLength = Util.hexToInt(strReadBuffer.substring(4, 6));
        // hex characters: data bytes plus 8 characters of framing
        responseDataLength = (receiveDataLength << 1) + 8;
        // In stream mode a short frame is taken to be still arriving and is kept; otherwise it is
        // reported as a length error with status -128 and discarded. Characters beyond the
        // expected length do not fail this check.
        if (strReadBuffer.length() < responseDataLength) {
            if(!isStreamMode()){
            	cmdCall.onTerminalStatus(-128, Commands.getReceiveLengthErrorMessage());
            	clearAll();
            }
            return;
        }

        // On a CRC failure the frame is dropped and the listener is not told.
        if(Util.isCRCCorrect(strReadBuffer) == false){
        	clearAll();
        	return;
        }
        
        // The command code is the first byte; the event ID is the two bytes after the length byte
        // and is used only for 2C frames.
        String cmd = strReadBuffer.substring(0, 2);
        String eventID = strReadBuffer.substring (6, 10);

        if(cmd.equals("2C")){
        	// Each 2C event is matched against characters 6 to 10 of the first ';' field of an
        	// RE_EMV_COPMMANDS entry, the same place the event ID sits in a received frame. A 2C
        	// frame with an unknown ID matches nothing, and the method returns without clearing
        	// the buffer.
        	if (eventID.equals(Commands.RE_EMV_COPMMANDS[1].split(";")[0].substring(6, 10))) {
                // 2C events read their status with getResponseIndex2, while non-2C replies use
                // getResponseIndex.
                final String strData = Commands.getResponseIndex2(strReadBuffer);
                // The status is the whole response field read as hex, and the message comes from
                // the error-code table for the same text.
                int status = Util.hexToInt(strData);
                String message = Commands.getErrorCodeResponseMessage(strData);
        		
                cmdCall.onTerminalStatus(status, message);
                clearAll();
                return;
                
            } else if (eventID.equals(Commands.RE_EMV_COPMMANDS[2].split(";")[0].substring(6, 10))) { 
            	String strData = Commands.getEMVModeDataParameters(strReadBuffer);
            	// The parsed card data must yield at least four parts, which are passed to
            	// onGetCardInfo in order.
            	String[] temp = Commands.splitCardInfodData(strData) ;
            	cmdCall.onGetCardInfo(temp[0], temp[1], temp[2], temp[3]);
            	clearAll();
            	return;
            	
            } else if (eventID.equals(Commands.RE_EMV_COPMMANDS[3].split(";")[0].substring(6, 10))) { 
            	final String strData = Commands.getResponseIndex2(strReadBuffer);
                int status = Util.hexToInt(strData);
                // Same status decoding as the error-code event, but the text comes from the
                // display-message table.
                String message = Commands.getDisplayResponseMessage(strData);

                cmdCall.onTransactionRequestDisplay(status, message);
                clearAll();
                return;
                
            } else if (eventID.equals(Commands.RE_EMV_COPMMANDS[4].split(";")[0].substring(6, 10))) { 
            	String strData = Commands.getEMVModeDataParameters(strReadBuffer);
            	String res  ;
            	// FF bytes act as separators. 3B is ASCII ';', so "A0FFB1" becomes bytes A0 3B B1
            	// and the AID list then splits on ';'. Only whole bytes are replaced, so "4FFF" is 4F 3B.
            	res = Util.hexToASCII(strData.replaceAll("\\G((?:..)*?)FF", "$13B"));
            	// Each piece is one AID as text; a trailing separator gives no empty last entry,
            	// because String.split drops trailing empty strings.
            	String[] aids = res.split(";");
            	cmdCall.onTransactionAid(aids);
            	clearAll();
            	return;
            	
            } else if (eventID.equals(Commands.RE_EMV_COPMMANDS[5].split(";")[0].substring(6, 10))) {                   
            	// The PIN-request, PIN-entered and connectivity events carry no data that this
            	// code reads; only the event ID matters.
            	cmdCall.onTransactionRequestPin();
            	clearAll();
            	return;
            	
            } else if (eventID.equals(Commands.RE_EMV_COPMMANDS[6].split(";")[0].substring(6, 10))) { 
            	cmdCall.onTransactionPinEnter();
            	clearAll();
            	return;
            	
            } else if (eventID.equals(Commands.RE_EMV_COPMMANDS[7].split(";")[0].substring(6, 10))) { 
            	cmdCall.onTransactionRequestCheckServerConnectivity();
            	clearAll();
            	return;
            	
            } else if (eventID.equals(Commands.RE_EMV_COPMMANDS[8].split(";")[0].substring(6, 10))) { 
            	String strData = Commands.getEMVModeDataParameters(strReadBuffer);
            	// The EMV data parameters are passed on unparsed, as hex text.
            	cmdCall.onTransactionRequestOnlineProcess(strData);
            	clearAll();
            	return;
            	
            } else if (eventID.equals(Commands.RE_EMV_COPMMANDS[9].split(";")[0].substring(6, 10))) { 
            	String strData = Commands.getResponseIndex2(strReadBuffer);
                int status = Util.hexToInt(strData);
                // Status and message are decoded as for the other status events, using the
                // result-message table.
                String message = Commands.getResultResponseMessage(strData);
                
                cmdCall.onTransactionResult(status, message);
                clearAll();
                return;

            } else if (eventID.equals(Commands.RE_EMV_COPMMANDS[10].split(";")[0].substring(6, 10))) { 
            	String strData = Commands.getEMVModeDataParameters(strReadBuffer);
            	cmdCall.onTransactionBatchData(strData);
            	clearAll();
            	return;
            	
            } else if (eventID.equals(Commands.RE_EMV_COPMMANDS[11].split(";")[0].substring(6, 10))) { 
            	String strData = Commands.getEMVModeDataParameters(strReadBuffer);
            	// The log count is the data field read as one hex number; for example, 0C gives
            	// 12.
            	int count = Util.hexToInt(strData);
            	cmdCall.onTransactionLogGetCount(count);
            	clearAll();
            	return;
            	
            } else if (eventID.equals(Commands.RE_EMV_COPMMANDS[12].split(";")[0].substring(6, 10))) { 
            	String strData = Commands.getEMVModeDataParameters(strReadBuffer);
            	cmdCall.onTransactionLogGet(strData);
            	clearAll();
            	return;
            }
        }else {        
	        //中断消息
	        if (Commands.EMV_COPMMANDS[7].split(";")[1].equals(currentAction)) {
	            // This branch and the next one are reached before the command code is checked, so
	            // any non-2C frame is treated as their reply while one of these actions is
	            // current.
	            final String strData = Commands.getResponseIndex(strReadBuffer);
	            //帧尾有附加数据，需要接收下一包
	            if (Util.haveNextPackageToSend(strReadBuffer)) {
	                // Parts are not gathered here: each intermediate part is discarded by clearAll
	                // after the 500 ms pause and the request for the next part, and only the last
	                // part's status is reported.
	                SystemClock.sleep(500);
	                nextListener.onBoardReadyReceiveNext();
	                clearAll();
	                return;
	            }
	            // The status is the response field read as hex, with its message from the general
	            // response table.
	            int status = Util.hexToInt(strData);
	            String message = Commands.getResponseMessage(strData);
	
	            cmdCall.onTerminalStatus(status, message);
	            clearAll();
	            clearCommand();
	
	        } else if (Commands.EMV_COPMMANDS[11].split(";")[1].equals(currentAction)) {
	        	// Same part handling as the branch above, for the other interrupt action.
	        	String strData = Commands.getResponseIndex(strReadBuffer);
	            if (Util.haveNextPackageToSend(strReadBuffer)) {
	                SystemClock.sleep(500);
	                nextListener.onBoardReadyReceiveNext();
	                clearAll();
	                return;
	            }
	
	            int status = Util.hexToInt(strData);
	            String message = Commands.getResponseMessage(strData);
	
	            cmdCall.onTerminalStatus(status, message);
	            clearAll();
	            clearCommand();
	        } else {
	        	//非中断消息，进行解析处理
		        if(cmd.equals("1C")){
		        	//解析具体功能的指令的返回数据
			        String response = Commands.getResponseIndex(strReadBuffer);   
			        // Response "18" is reported for every action before the per-action checks.
			        if(response.equals("18")){
	                    int status = Util.hexToInt(response);
	                    String message = Commands.getResponseMessage(response);
	                    cmdCall.onTerminalStatus(status, message);
	                    clearAll();
	                    return;
	                }
                    
		        	//Get Terminal Version
			        if (Commands.BASIC_COPMMANDS[1].split(";")[2].equals(currentAction)) {	
		                if (!"00".equals(response)) {
		                    int status = Util.hexToInt(response);
		                    String message = Commands.getResponseMessage(response);

		                    cmdCall.onTerminalStatus(status, message);
		                    clearAll();
		                    return;
		                }
		            	// The version data arrives as hex-encoded ASCII and is converted to text.
		            	cmdCall.onGetTerminalVersion(Util.hexToASCII(Commands.getDataParameters(strReadBuffer)));
		            	clearAll();
		        		return;
		        	} 	

                    //打开磁条卡
                    if (Commands.BASIC_COPMMANDS[2].split(";")[2].equals(currentAction)){ 	
                    	// When a further part is pending, NextListener is asked at once, with no
                    	// 500 ms pause here, and clearAll empties both buffers, this part's data
                    	// included.
                    	if (Util.haveNextPackageToSend(strReadBuffer)) {
                    		nextListener.onBoardReadyReceiveNext();
                    		clearAll();
                    		return;
                        }

                        // A finished frame adds its data to any earlier parts and the whole is
                        // reported; an unfinished one only appends and clears the receive buffer,
                        // keeping the accumulator for the next part.
                        if (Util.isPackageFinished(strReadBuffer)) {
                            responseAllDataTemp.append(Commands.getDataParameters(strReadBuffer));
                            if ("00".equals(response)) {
                            	String strData = responseAllDataTemp.toString();
                            	// The combined magnetic data must split into at least four fields
                            	// for onGetMagCardData.
                            	String[] temp = Commands.splitMagneticCardData(strData) ;
                            	cmdCall.onGetMagCardData(temp[0], temp[1], temp[2], temp[3]);
                            	clearAll();
                                return;
                            } else {
                                int status = Util.hexToInt(response);
                                String message = Commands.getResponseMessage(response);
                                
                                cmdCall.onTerminalStatus(status, message);
                                clearAll();
                                return;
                            }
                        } else {
                        	responseAllDataTemp.append(Commands.getDataParameters(strReadBuffer));
                        	clearCommand();
                            return;
                        }
                        
                    }
			        
                    //IC卡状态查询
                    if (Commands.BASIC_COPMMANDS[3].split(";")[2].equals(currentAction)){ 	
                    	// On 00 it is the data field, not the response code, that is decoded into
                    	// the card status number and its message.
                    	if ("00".equals(response)) {
                            String Result = Commands.getDataParameters(strReadBuffer);
                            int status = Util.hexToInt(Result);
                            String message = Commands.getICCStatusResponseMessage(Result);
                            
                            cmdCall.onICCardStatus(status, message);
                            clearAll();
                            return;
                        } else {
                            int status = Util.hexToInt(response);
                            String message = Commands.getResponseMessage(response);
                            cmdCall.onTerminalStatus(status, message);
                            clearAll();
                            return;
                        }
                    }
			        
                    //上电
                    if (Commands.BASIC_COPMMANDS[4].split(";")[2].equals(currentAction)){ 	
                    	if ("00".equals(response)) {
                            String Result = Commands.getDataParameters(strReadBuffer);
                            // Power-on data is passed on as hex text without decoding.
                            cmdCall.onICCardPowerOn(Result);
                            clearAll();
                            return;
                        } else {
                            int status = Util.hexToInt(response);
                            String message = Commands.getResponseMessage(response);
                            cmdCall.onTerminalStatus(status, message);
                            clearAll();
                            return;
                        }
                    }
                    
                    // 下电
                    if(Commands.BASIC_COPMMANDS[5].split(";")[2].equals(currentAction)){	
                    // Power-off reports the response code as a status whether or not it is 00.
                    int status = Util.hexToInt(response);
                    String message = Commands.getResponseMessage(response);
                    cmdCall.onTerminalStatus(status, message);
                    clearAll();
                    return;
                    }
                    
                    //访问IC卡
                    if (Commands.BASIC_COPMMANDS[6].split(";")[2].equals(currentAction)){
                    	
                    	// After a 500 ms pause NextListener is asked for the next part and both
                    	// buffers are emptied.
                    	if (Util.haveNextPackageToSend(strReadBuffer)) {
                    		SystemClock.sleep(500);
                            nextListener.onBoardReadyReceiveNext();
                            clearAll();
                            return;
                        }

                        if (Util.isPackageFinished(strReadBuffer)) {
                            responseAllDataTemp.append(Commands.getDataParameters(strReadBuffer));
                            
                            // Success reports all the gathered response data; failure reports only
                            // the status, and clearAll runs in either case.
                            if ("00".equals(response)) {
                            	cmdCall.onICCardAccess(responseAllDataTemp.toString());
                            	clearAll();
                            } else {
                                int status = Util.hexToInt(response);
                                String message = Commands.getResponseMessage(response);
                                cmdCall.onTerminalStatus(status, message);
                            }
                            clearAll();
                            return;
                        } 
                        else{   	
                            // An unfinished part is appended and the receive buffer cleared. On 00
                            // the data so far is reported and the accumulator reset; on any other
                            // code the status is reported and the gathered data kept.
                            responseAllDataTemp.append(Commands.getDataParameters(strReadBuffer));
                            clearCommand();
	                        if ("00".equals(response)) {
	                            cmdCall.onICCardAccess(responseAllDataTemp.toString());
	                            clearAll();
	                            return;
	                        } else {
	                            int status = Util.hexToInt(response);
	                            String message = Commands.getResponseMessage(response);
	                            cmdCall.onTerminalStatus(status, message);	
	                            return;
	                        }
                        }
                    } 
                    
                    //输入PIN
                    if (Commands.BASIC_COPMMANDS[7].split(";")[2].equals(currentAction)){    	
                    	// The PIN data field is passed on as hex text.
                    	if ("00".equals(response)) {
                            String strData = Commands.getDataParameters(strReadBuffer);
                            cmdCall.onGetPIN(strData);
                            clearAll();
                            return;
                        } else {
                            int status = Util.hexToInt(response);
                            String message = Commands.getResponseMessage(response);
                            
                            cmdCall.onTerminalStatus(status, message);
                            clearAll();
                            return;
                        }
                    }
                    
                    //获取终端序列号
                    if ("SerialNumber".equals(currentAction)){
                    	// This action, like the battery and sleep-timer actions below, is matched
                    	// by a literal name rather than by a Commands entry, so currentAction must
                    	// hold exactly that string.
                    	if ("00".equals(response)) {
                            String Result = Commands.getDataParameters(strReadBuffer);
                            cmdCall.onGetDeviceSN(Result);
                            clearAll();
                            return;
                        } else {
                            int status = Util.hexToInt(response);
                            String message = Commands.getResponseMessage(response);
                            
                            cmdCall.onTerminalStatus(status, message);
                            clearAll();
                            return;
                        }
                    }
                    
                    //获取电池电量状态
                    if ("BatteryLevel".equals(currentAction)){      	
                    	if ("00".equals(response)) {
                            String Result = Commands.getDataParameters(strReadBuffer);
                            // The battery data field is read as one hex number and also looked up
                            // in the battery-message table.
                            int status = Util.hexToInt(Result);
                            String message = Commands.getBatteryStatusResponseMessage(Result);
                            
                            cmdCall.onGetDeviceBattery(status, message);
                            clearAll();
                            return;
                        } else {
                            int status = Util.hexToInt(response);
                            String message = Commands.getResponseMessage(response);
                            
                            cmdCall.onTerminalStatus(status, message);
                            clearAll();
                            return;
                        }
                    }
                    
                    //设备睡眠时间获取
                    if ("SleepTimer".equals(currentAction)){
                    	if ("00".equals(response)) {
                            String Result = Commands.getDataParameters(strReadBuffer);
                            // Sleep time is the data field as one hex number; for example, 3C
                            // gives 60.
                            cmdCall.onGetDeviceSleepTime(Util.hexToInt(Result));         
                            clearAll(); 
                            return; 
                        } else {
                            int status = Util.hexToInt(response);
                            String message = Commands.getResponseMessage(response);
                            
                            cmdCall.onTerminalStatus(status, message);
                            clearAll();
                            return;
                        }
                    }
                    
                    // This basic command and each transaction action below report only the
                    // response code and its message; no data field is read.
                    if (Commands.BASIC_COPMMANDS[9].split(";")[2].equals(currentAction)){
                    	int status = Util.hexToInt(response);
                    	String message = Commands.getResponseMessage(response);
                        
                        cmdCall.onTerminalStatus(status, message);
                        clearAll();
                        return;
                    } 
                    
                    //取消交易
                    if (Commands.EMV_COPMMANDS[1].split(";")[1].equals(currentAction)) {
                        int status = Util.hexToInt(response);
                        String message = Commands.getResponseMessage(response);

                        cmdCall.onTerminalStatus(status, message);
                        clearAll();
                        return;

                        //IC卡交易开始
                    } else if (Commands.EMV_COPMMANDS[2].split(";")[1].equals(currentAction)) {
                        int status = Util.hexToInt(response);
                        String message = Commands.getResponseMessage(response);
                        
                        cmdCall.onTerminalStatus(status, message);
                        clearAll();
                        return;
                        //IC卡 AID 选择
                    } else if (Commands.EMV_COPMMANDS[3].split(";")[1].equals(currentAction)) {
                        int status = Util.hexToInt(response);
                        String message = Commands.getResponseMessage(response);
                        
                        cmdCall.onTerminalStatus(status, message);
                        clearAll();
                        return;
                        //IC卡PIN输入
                    } else if (Commands.EMV_COPMMANDS[4].split(";")[1].equals(currentAction)) {
                        int status = Util.hexToInt(response);
                        String message = Commands.getResponseMessage(response);
                        
                        cmdCall.onTerminalStatus(status, message);
                        clearAll();
                        return;
                        //推送服务器联网结果
                    } else if (Commands.EMV_COPMMANDS[5].split(";")[1].equals(currentAction)) { 	
                        int status = Util.hexToInt(response);
                        String message = Commands.getResponseMessage(response);
                        
                        cmdCall.onTerminalStatus(status, message);
                        clearAll();
                        return;
                        //推送服务器交易验证结果
                    } else if (Commands.EMV_COPMMANDS[6].split(";")[1].equals(currentAction)) { 	
                        int status = Util.hexToInt(response);
                        String message = Commands.getResponseMessage(response);
                        
                        cmdCall.onTerminalStatus(status, message);
                        clearAll();
                        return;
                    } else if (Commands.EMV_COPMMANDS[7].split(";")[1].equals(currentAction)) { 
                        int status = Util.hexToInt(response);
                        String message = Commands.getResponseMessage(response);
                        cmdCall.onTerminalStatus(status, message);
                        clearAll();
                        return;
                    }else if (Commands.EMV_COPMMANDS[8].split(";")[1].equals(currentAction)) { 	
                    	int status = Util.hexToInt(response);
                        String message = Commands.getResponseMessage(response);
                        cmdCall.onTerminalStatus(status, message);
                        clearAll();
                        return;
                    } else if (Commands.EMV_COPMMANDS[9].split(";")[1].equals(currentAction)) { 	
                    	int status = Util.hexToInt(response);
                        String message = Commands.getResponseMessage(response);
                        cmdCall.onTerminalStatus(status, message);
                        clearAll();
                        return;
                    } else if (Commands.EMV_COPMMANDS[10].split(";")[1].equals(currentAction)) { 	
                    	int status = Util.hexToInt(response);
                        String message = Commands.getResponseMessage(response);
                        cmdCall.onTerminalStatus(status, message);
                        clearAll();
                        return;
                    } 
		        }
	        }
        }
    }
    
    /**
     * Left to subclasses. onDataReceived routes replies by currentAction, so a reply reaches the
     * matching callback only while currentAction still names the request that produced it.
     */
    public abstract void cmdGetTerminalVersion();
    public abstract void cmdGetMagCardData();
    public abstract void cmdICCardStatus();
    public abstract void cmdICCardPowerOn();
    public abstract void cmdICCardPowerOff();
    public abstract void cmdICCardAccess(String apdu);
    public abstract void cmdGetPIN();
    public abstract void cmdGetDeviceInfo(int InfoType);
    public abstract void cmdSetDeviceInfo(int InfoType, String Info);
    public abstract void cmdGetCardInfo();
    public abstract void cmdTransactionCancel();
    public abstract void cmdTransactionStart(int amtType, boolean fSupportPIN, int checkCardMode, long amount, long cashbackAmount, String flow, String dateTime);
    public abstract void cmdTransactionSelectAid(int opt);
    public abstract void cmdTransactionPinEntry();
    public abstract void cmdTransactionServerConnectivity(boolean bConnected);
    public abstract void cmdTransactionOnlineProcessResult(String respFromOnline);
    public abstract void cmdTransactionLogReset();
    public abstract void cmdTransactionLogGetCount();
    public abstract void cmdTransactionLogGet(int index);
}
