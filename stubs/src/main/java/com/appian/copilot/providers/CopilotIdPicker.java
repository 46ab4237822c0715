// Stand-in for the hosting platform's copilot id picker.
package com.appian.copilot.providers;

import java.util.List;

/**
 * Chooses which copilot template to use. The stand-in supports every candidate, so it picks the
 * first one.
 */
public class CopilotIdPicker {

    public String pickSupportedCopilotId(List<String> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            throw new IllegalArgumentException("No copilot id candidates were given");
        }
        return candidates.get(0);
    }
}
