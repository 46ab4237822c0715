// Stand-in for the hosting platform's copilot chat message model.
package com.appian.copilot.consumer.models;

/**
 * One message of a conversation: its sender, its receiver and its text.
 */
public class ChatMessage {

    private final ChatParticipant from;
    private final ChatParticipant to;
    private final String text;

    public ChatMessage(ChatParticipant from, ChatParticipant to, String text) {
        this.from = from;
        this.to = to;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
