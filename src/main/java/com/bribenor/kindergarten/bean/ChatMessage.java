/*
 * Holds one chat message as fixed values. The constructor sets every field once, there are no
 * setters, and each field is only read back through its getter.
 */
package com.bribenor.kindergarten.bean;

/**
 * One chat message as the message stores keep it.
 */
public class ChatMessage {
    private String message;
    /**
     * Read through isComing() and passed in by whoever builds the message. This class itself never
     * derives or changes it.
     */
    private boolean isComing;
    private String userId;
    private int icon;
    private String nickname;
    /**
     * Fixed at construction like every other field. Marking a message read means building a new
     * ChatMessage.
     */
    private boolean readed;
    private long timestamp;

    public ChatMessage(String message, boolean isComing, String userId, int icon, String nickname,
                       boolean readed, long timestamp) {
        this.message = message;
        this.isComing = isComing;
        this.userId = userId;
        this.icon = icon;
        this.nickname = nickname;
        this.readed = readed;
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public boolean isComing() {
        return isComing;
    }

    public String getUserId() {
        return userId;
    }

    public int getIcon() {
        return icon;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isReaded() {
        return readed;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
