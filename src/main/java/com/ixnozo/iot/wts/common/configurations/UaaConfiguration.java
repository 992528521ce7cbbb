/*
 * Spring Boot binds uaa.uri and uaa.clientBase64Token into this bean through its setters, and
 * other beans can then inject it. UaaUtilsTest builds one by hand and passes it to
 * UaaUtils.getAdminAccessToken. ExampleApplication makes the same call with the injected bean on
 * every request.
 */
package com.ixnozo.iot.wts.common.configurations;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
@ConfigurationProperties(prefix="uaa")
public class UaaConfiguration {
    String uri;
    String clientBase64Token;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getClientBase64Token() {
        return clientBase64Token;
    }

    public void setClientBase64Token(String clientBase64Token) {
        this.clientBase64Token = clientBase64Token;
    }
}
