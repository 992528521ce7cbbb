/*
 * Binds the backend.uri property into a Spring configuration bean; AuthorizationFilter passes
 * getUri() as the address for looking up a user's role.
 */
package com.ixnozo.iot.wts.common.configurations;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
@ConfigurationProperties(prefix="backend")
public class BackendConfiguration {
    String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
