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

    public ChatParticipant getFrom() {
        return from;
    }

    public ChatParticipant getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return from + " -> " + to + ": " + text;
    }
}
