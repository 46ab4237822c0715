// Stand-in for the hosting platform's generic copilot conversation.
package com.appian.copilot.consumer.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A conversation holding copies of the given messages and context. A null list or map is taken
 * as empty.
 */
public class GenericConversation implements Conversation {

    private final List<ChatMessage> messages;
    private final Map<String, String> context;

    public GenericConversation(List<ChatMessage> messages, Map<String, String> context) {
        this.messages = messages == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(messages));
        this.context = context == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(context));
    }

    @Override
    public Map<String, String> getContext() {
        return context;
    }

    @Override
    public List<ChatMessage> getMessages() {
        return messages;
    }
}
