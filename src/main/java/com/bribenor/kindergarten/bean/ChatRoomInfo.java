/*
 * Holds a room id, a password and a maximum timestamp, all set once in the constructor and exposed
 * only through getters.
 */
package com.bribenor.kindergarten.bean;

public class ChatRoomInfo {

    private String roomId;
    private String password;
    private long maxTimestamp;

    public ChatRoomInfo(String roomId, String password, long maxTimestamp) {
        this.roomId = roomId;
        this.password = password;
        this.maxTimestamp = maxTimestamp;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getPassword() {
        return password;
    }

    public long getMaxTimestamp() {
        return maxTimestamp;
    }
}
