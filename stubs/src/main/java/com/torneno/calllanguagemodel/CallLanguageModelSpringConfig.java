// Stand-in for the hosting platform's language model Spring configuration.
package com.torneno.calllanguagemodel;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.providers.CopilotIdPicker;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the language model beans: the response cache, the asynchronous query, the copilot
 * bridge (the language model stand-in) and the copilot id picker.
 */
@Configuration
public class CallLanguageModelSpringConfig {

    @Bean
    public LmAsyncResponseCache lmAsyncResponseCache() {
        return new LmAsyncResponseCache();
    }

    @Bean
    public QueryLmAsync queryLmAsyncForSampleDataGeneration(LmAsyncResponseCache lmAsyncResponseCache) {
        return new QueryLmAsync(lmAsyncResponseCache);
    }

    @Bean
    public CopilotRequestBridge copilotRequestBridge() {
        return new CopilotRequestBridge();
    }

    @Bean
    public CopilotIdPicker copilotIdPicker() {
        return new CopilotIdPicker();
    }
}
