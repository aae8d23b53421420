/*
 * Starts a login and parses the server's reply. login stores the name, the MD5 of the password and
 * the server address on the shared CM_CenterController, then asks the command channel handler to
 * connect. netEvent only reacts to action 4096: it reads a CM_Protocol header and hands
 * sub-protocol 1 to onLoginResponse, which reads the result code that follows.
 */
package com.mivino.monitor.center.login;

import com.mivino.ioframe.IOSession;
import com.mivino.lang.SGByteStream;
import com.mivino.monitor.center.CM_AsyncEventHandlerAdapter;
import com.mivino.monitor.center.CM_Protocol;
import com.mivino.monitor.center.outlet.CM_CenterController;
import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.mivino.net.SGNetResult;
import com.mivino.util.SGMd5;

import java.io.UnsupportedEncodingException;

public final class CM_LoginManager extends CM_AsyncEventHandlerAdapter{

    private final CM_CenterController application;

    public CM_LoginManager(CM_CenterController application){
        this.application = application;
    }

    /**
     * Returns whatever the command channel's start returns, an int made from a
     * CM_DVS_Center_Error; the connection result itself arrives later through the handler's
     * onConnect.
     */
    public int login(String name, String pwd, String serverIP, Short port){

        application.setLoginName(name);

        // The password is hashed from its ASCII bytes into a 32-byte digest, which is then turned
        // into a String as UTF8; if that charset were unsupported, pwdMD5 would stay null and null
        // would be stored.
        byte[] temp = new SGMd5().getMD5ofStr32Byte(pwd, "ASCII");
        String pwdMD5 = null;
        try{
            pwdMD5 = new String(temp, "UTF8");
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        application.setLoginPassword(pwdMD5);

        application.setLoginServerIP(serverIP);
        application.setLoginPort(port);
        // Reconnecting is switched off before the new connection starts; the handler switches it
        // back on only after a successful sub-protocol 3 reply.
        application.getCommandChannelHandler().isNeedReconnect = false;
        return application.getCommandChannelHandler().start(serverIP, port);
    }

    public SGNetResult netEvent(IOSession session, int action, byte[] buffer, int offset, int len){
        switch (action){
            case 4096:
                SGByteStream is = new SGByteStream(buffer, offset, len, true);
                CM_Protocol pdu = new CM_Protocol();
                pdu.serializeFrom(is);

                switch (pdu.getSubProtocal()){
                    case 1:
                        // The body offset is worked out from the stream position after the header,
                        // so the reply handler starts reading at the result field.
                        return onLoginResponse(session, is.getData(), is.tell() + offset, len);
                    default:
                        break;
                }
                break;
        }
        // Any other action, or any sub-protocol other than 1, gives HR_UNKNOW.
        return SGNetResult.HR_UNKNOW;
    }

    public void timerEvent(int event, Object data){
        super.timerEvent(event, data);
    }

    private SGNetResult onLoginResponse(IOSession session, byte[] buffer, int offset, int len){
        SGByteStream is = new SGByteStream(buffer, offset, len, true);
        int result = is.readInt();
        CM_DVS_Center_Error Er = CM_DVS_Center_Error.CM_DCE_OPERATE_SUCCESS;

        Er = CM_DVS_Center_Error.valueOf(result);
        return SGNetResult.HR_SUCCESS;
    }
}
