// Stand-in for the hosting platform's generic copilot conversation.
package com.appian.copilot.consumer.models;

import java.util.List;
import java.util.Map;

/**
 * A conversation of the given messages with the given prompt context.
 */
public class GenericConversation implements Conversation {

    private final List<ChatMessage> messages;
    private final Map<String, String> context;

    public GenericConversation(List<ChatMessage> messages, Map<String, String> context) {
        this.messages = messages;
        this.context = context;
    }

    @Override
    public Map<String, String> getContext() {
        return context;
    }
}
