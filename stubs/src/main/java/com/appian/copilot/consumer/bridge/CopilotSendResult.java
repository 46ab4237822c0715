// Stand-in for the hosting platform's copilot send result.
package com.appian.copilot.consumer.bridge;

import com.appian.copilot.consumer.models.ChatMessage;

/**
 * The message a copilot answered with.
 */
public class CopilotSendResult {

    private final ChatMessage chatMessage;

    public CopilotSendResult(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }
}
