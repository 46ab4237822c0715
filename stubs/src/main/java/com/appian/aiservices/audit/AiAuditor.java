// Stand-in for the hosting platform's AI audit service.
package com.appian.aiservices.audit;

/**
 * Holds the features under which language model traffic is audited.
 */
public final class AiAuditor {

    private AiAuditor() {
    }

    public enum Feature {
        SAMPLE_DATA_GENERATION
    }
}
