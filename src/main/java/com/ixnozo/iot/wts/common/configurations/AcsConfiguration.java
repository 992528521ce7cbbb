/*
 * Spring Boot binds the properties under the acs prefix, acs.uri and acs.instanceId, into this
 * bean through its setters, and other beans can then inject it. Relaxed binding also accepts
 * acs.instance-id, and a property that is never set leaves its field null.
 */
package com.ixnozo.iot.wts.common.configurations;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
@ConfigurationProperties(prefix="acs")
public class AcsConfiguration {
    String uri;
    String instanceId;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
