// Stand-in for the hosting platform's copilot conversation model.
package com.appian.copilot.consumer.models;

import java.util.Map;

/**
 * A conversation with a copilot: its messages and the context that fills the prompt template.
 */
public interface Conversation {

    Map<String, String> getContext();
}
