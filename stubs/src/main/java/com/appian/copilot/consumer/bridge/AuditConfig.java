// Stand-in for the hosting platform's copilot audit configuration.
package com.appian.copilot.consumer.bridge;

import com.appian.aiservices.audit.AiAuditor;
import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.Conversation;

import java.util.function.Function;

/**
 * Says under which feature a request is audited and how its input and output are turned into
 * audit text. Either formatter may be null, in which case that side is not audited.
 */
public class AuditConfig {

    private final AiAuditor.Feature feature;
    private final Function<Conversation, String> inputFormatter;
    private final Function<ChatMessage, String> outputFormatter;

    public AuditConfig(AiAuditor.Feature feature) {
        this(feature, null, null);
    }

    private AuditConfig(
            AiAuditor.Feature feature,
            Function<Conversation, String> inputFormatter,
            Function<ChatMessage, String> outputFormatter
    ) {
        this.feature = feature;
        this.inputFormatter = inputFormatter;
        this.outputFormatter = outputFormatter;
    }

    /**
     * Starts a new configuration with this one's feature. This configuration is left unchanged.
     */
    public Builder builder() {
        return new Builder(feature);
    }

    public AiAuditor.Feature getFeature() {
        return feature;
    }

    public Function<Conversation, String> getInputFormatter() {
        return inputFormatter;
    }

    public Function<ChatMessage, String> getOutputFormatter() {
        return outputFormatter;
    }

    public static class Builder {

        private final AiAuditor.Feature feature;
        private Function<Conversation, String> inputFormatter;
        private Function<ChatMessage, String> outputFormatter;

        private Builder(AiAuditor.Feature feature) {
            this.feature = feature;
        }

        public Builder inputFormatter(Function<Conversation, String> inputFormatter) {
            this.inputFormatter = inputFormatter;
            return this;
        }

        public Builder outputFormatter(Function<ChatMessage, String> outputFormatter) {
            this.outputFormatter = outputFormatter;
            return this;
        }

        public AuditConfig build() {
            return new AuditConfig(feature, inputFormatter, outputFormatter);
        }
    }
}
