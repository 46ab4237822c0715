// Stand-in for the hosting platform's record configuration: the host data and the record type
// service.
package com.torneno.record;

import com.torneno.host.HostData;
import com.torneno.record.service.RecordTypeGetter;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RecordCommonSpringConfig {
    /** The file named by the system property hostData, or the sample. */
    @Bean
    HostData hostData() throws IOException {
        return HostData.load(System.getProperty("hostData"));
    }

    @Bean
    RecordTypeGetter recordTypeGetter(HostData hostData) {
        return new RecordTypeGetter(hostData);
    }
}
