// Stand-in for the hosting platform's copilot conversation model.
package com.appian.copilot.consumer.models;

import java.util.List;
import java.util.Map;

/**
 * The messages sent to a copilot, with the context values that its prompt template reads.
 */
public interface Conversation {

    Map<String, String> getContext();

    List<ChatMessage> getMessages();
}
