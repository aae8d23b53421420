package com.bribenor.kindergarten.dao;

/**
 * The store of one-to-one chat messages that SmartKindApplication holds. Its readers and writers
 * (the XMPP service and the old chat screen) are not part of this build, so it has no members yet.
 */
public class ChatMessageDB {
}
