/*
 * Declares the record types the device manager reads from an SGByteStream, plus the codes for
 * pan/tilt/zoom commands. Each serializeFrom reads its fields one after another, in a fixed order.
 * FindDevInfo reads its own header fields first. It then hands the same stream to a
 * DevIpConfigInfo, a ServersConfig and SG_MAX_DEV_USER_NUM DevUserInfo records, in that order, and
 * finishes with the index server address. The classes are inner, not static, so creating one needs
 * an enclosing CM_Dvs_Data instance.
 */
package com.mivino.monitor.center.devmgr;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class CM_Dvs_Data{
    /**
     * Sets how many DevUserInfo records FindDevInfo reads, so changing it changes how many bytes
     * one device record consumes.
     */
    public static final int SG_MAX_DEV_USER_NUM = 2;

    /**
     * Reads fields by position only, so any change to the read order misaligns every field after
     * it.
     */
    public class FindDevInfo implements SGStreamObject{
        String deviceSN;
        String deviceName;
        int type = 0;
        short videChannelCount = 0;
        DevIpConfigInfo IpConfigInfo = new DevIpConfigInfo();
        ServersConfig ServerConfigInfo = new ServersConfig();
        /**
         * The slots start out null and are filled by serializeFrom.
         */
        DevUserInfo[] DevUser = new DevUserInfo[SG_MAX_DEV_USER_NUM];
        String IndexSrvIP;
        short indexPort = 0;

        public void serializeFrom(SGByteStream is){
            deviceSN = is.readString();
            deviceName = is.readString();
            type = is.readInt();
            videChannelCount = is.readShort();

            IpConfigInfo.serializeFrom(is);
            ServerConfigInfo.serializeFrom(is);

            for (int i = 0; i < SG_MAX_DEV_USER_NUM; i++){
                // A slot is created only while still null, so reading the same FindDevInfo again
                // reuses the user objects it already has.
                if (null == DevUser[i]){
                    DevUser[i] = new DevUserInfo();
                }
                DevUser[i].serializeFrom(is);
            }

            // The index server address and port come after the user records.
            IndexSrvIP = is.readString();
            indexPort = is.readShort();
        }
        public void serializeTo(SGByteStream os){
        }
    }


    /**
     * Read from within FindDevInfo.serializeFrom, right after the IP configuration block.
     */
    public class ServersConfig implements SGStreamObject{
        short dataPort = 0;
        short webPort = 0;

        String muticastIP;
        short muticastPort = 0;
        short listenTcpPort = 0;
        short listenUdpPort = 0;

        public void serializeFrom(SGByteStream is){
            dataPort = is.readShort();
            webPort = is.readShort();
            muticastIP = is.readString();
            muticastPort = is.readShort();
            listenTcpPort = is.readShort();
            listenUdpPort = is.readShort();
        }
        public void serializeTo(SGByteStream os){
        }
    }

    /**
     * The first nested block that FindDevInfo reads, straight after the video channel count.
     */
    public  class DevIpConfigInfo implements SGStreamObject{
        boolean isEnableDHCPClient = false;

        String IPAddr;
        String mask;
        String dnsServer;
        String gateWay;
        String macAddr;

        public void serializeFrom(SGByteStream is){
            isEnableDHCPClient = is.readBool();
            IPAddr = is.readString();
            mask = is.readString();
            dnsServer = is.readString();
            gateWay = is.readString();
            macAddr = is.readString();
        }
        public void serializeTo(SGByteStream os){
        }
    }

    /**
     * Reads index, then name, then password, then level; the whole record is read once per slot.
     */
    public class DevUserInfo implements SGStreamObject{
        String userName;
        String password;
        int index = 0;
        int level = 0;

        public void serializeFrom(SGByteStream os){
            index = os.readInt();
            userName = os.readString();
            password = os.readString();
            level = os.readInt();
        }
        public void serializeTo(SGByteStream os){
        }
    }


    public enum PTZ_CTL_TYPE{
        PTZ_CTL_STOP,
        PTZ_CTL_UP,
        PTZ_CTL_DOWN,
        PTZ_CTL_LEFT,
        PTZ_CTL_RIGHT,
        PTZ_CTL_IRISADD,
        PTZ_CTL_IRISSUB,
        PTZ_CTL_ZOOMADD,
        PTZ_CTL_ZOOMSUB,
        PTZ_CTL_FOCUSADD,
        PTZ_CTL_FOCUSSUB,
        PTZ_CTL_LIGHTON,
        PTZ_CTL_LIGHTOFF,
        PTZ_CTL_BRUSHON,
        PTZ_CTL_BRUSHOFF,
        PTZ_CTL_UP_STOP,
        PTZ_CTL_DOWN_STOP,
        PTZ_CTL_LEFT_STOP,
        PTZ_CTL_RIGHT_STOP,
        PTZ_CTL_FOCUSADD_STOP,
        PTZ_CTL_FOCUSSUB_STOP,
        PTZ_CTL_IRISADD_STOP,
        PTZ_CTL_IRISSUB_STOP,
        PTZ_CTL_ZOOMADD_STOP,
        PTZ_CTL_ZOOMSUB_STOP,
        PTZ_CTL_GOTO_POSTION,
        PTZ_CTL_ROTATION_START,
        PTZ_CTL_ROTATION_STOP,
        PTZ_CTL_POS_CRUISE_START,
        PTZ_CTL_POS_CRUISE_STOP;

        /**
         * Returns the ordinal plus one, so PTZ_CTL_STOP gives 1 and PTZ_CTL_UP gives 2; inserting
         * or reordering constants shifts every code after that point.
         */
        public static int valueOf(PTZ_CTL_TYPE pdu) {
            return pdu.ordinal() + 1;
        }
    }
}
