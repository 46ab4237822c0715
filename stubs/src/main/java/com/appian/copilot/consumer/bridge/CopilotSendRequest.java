// Stand-in for the hosting platform's copilot send request.
package com.appian.copilot.consumer.bridge;

import com.appian.copilot.consumer.models.ChatParticipant;
import com.appian.copilot.consumer.models.Conversation;

/**
 * A conversation to send to a copilot template, the participant the answer goes to, and how the
 * exchange is audited.
 */
public class CopilotSendRequest {

    private final Conversation conversation;
    private final String copilot;
    private final ChatParticipant to;
    private final AuditConfig audit;

    private CopilotSendRequest(Builder builder) {
        this.conversation = builder.conversation;
        this.copilot = builder.copilot;
        this.to = builder.to;
        this.audit = builder.audit;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public String getCopilot() {
        return copilot;
    }

    public AuditConfig getAudit() {
        return audit;
    }

    public static class Builder {

        private Conversation conversation;
        private String copilot;
        private ChatParticipant to;
        private AuditConfig audit;

        public Builder conversation(Conversation conversation) {
            this.conversation = conversation;
            return this;
        }

        public Builder copilot(String copilot) {
            this.copilot = copilot;
            return this;
        }

        public Builder to(ChatParticipant to) {
            this.to = to;
            return this;
        }

        public Builder audit(AuditConfig audit) {
            this.audit = audit;
            return this;
        }

        public CopilotSendRequest build() {
            return new CopilotSendRequest(this);
        }
    }
}
