// Stand-in for the hosting platform's record functions configuration; the module takes none of
// its beans.
package com.torneno.record;

import org.springframework.context.annotation.Configuration;

@Configuration
public class RecordFunctionsSpringConfig {
}
