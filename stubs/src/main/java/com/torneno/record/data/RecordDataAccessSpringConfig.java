// Stand-in for the hosting platform's record data configuration.
package com.torneno.record.data;

import com.torneno.host.HostData;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.service.RecordDataReadService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RecordDataAccessSpringConfig {
    @Bean
    RecordDataReadService recordDataReadService(HostData hostData) {
        return new RecordDataReadService(hostData);
    }

    @Bean
    SyncedDataValidityHelper syncedDataValidityHelper(HostData hostData) {
        return new SyncedDataValidityHelper(hostData);
    }
}
