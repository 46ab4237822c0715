// Stand-in for the hosting platform's object query configuration.
package com.torneno.object.query;

import com.torneno.host.HostData;
import com.torneno.object.AppianObjectService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectQuerySpringConfig {
    @Bean
    AppianObjectService appianObjectService(HostData hostData) {
        return new AppianObjectService(hostData);
    }
}
