/*
 * Servlet filter that lets a request through only after getting a user name from the bearer token,
 * looking up that user's role at the backend, and asking the access-control service whether the
 * role may use the requested URI with the request's HTTP method. A missing token, an empty role or
 * a refused permission ends the request with 401 and skips the rest of the chain. Paths ending in
 * /userRoleMappings/query skip every check. The three configuration objects supply the service
 * addresses and come from autowiring or the setters.
 */
package com.ixnozo.iot.wts.common.filters;

import com.ixnozo.iot.wts.common.configurations.AcsConfiguration;
import com.ixnozo.iot.wts.common.configurations.BackendConfiguration;
import com.ixnozo.iot.wts.common.configurations.UaaConfiguration;
import com.ixnozo.iot.wts.common.utils.UaaUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

public class AuthorizationFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(AuthorizationFilter.class);
    private static final String UNAUTHORIZED = "UNAUTHORIZED";

    @Autowired
    private UaaConfiguration uaaConfig;
    @Autowired
    private AcsConfiguration acsConfig;
    @Autowired
    private BackendConfiguration backendConfig;

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        String requestedUrl = req.getRequestURI();
        String pathInfo = req.getPathInfo();
        // Servlet path plus path info, without the context path, is what the bypass test matches,
        // while the full request URI is what the permission check receives.
        String requestedPath = req.getServletPath() + (pathInfo != null ? pathInfo : "");
        if(!requestedPath.endsWith("/userRoleMappings/query")) {
            String userAccessToken = req.getHeader("Authorization");
            if (StringUtils.isEmpty(userAccessToken)) {
                res.sendError(HttpStatus.UNAUTHORIZED.value(), UNAUTHORIZED);
                return;
            }

            // A value like "Bearer abc" becomes "abc"; a header without the word Bearer is used
            // whole as the token.
            if (userAccessToken.contains("Bearer")) {
                userAccessToken = userAccessToken.split(" ")[1];
            }

            String username = UaaUtils
                    .getUserNameFromAccessToken(uaaConfig.getUri(), uaaConfig.getClientBase64Token(), userAccessToken);
            logger.debug("USER NAME >>> " + username);
            // Fetched with the same UAA client credentials and used only for the permission call
            // below.
            String acsAdminToken = UaaUtils.getAdminAccessToken(uaaConfig.getUri(), uaaConfig.getClientBase64Token());

            String userRole = UaaUtils.getUserRoleFromUserName(backendConfig.getUri(), username);
            logger.debug("User role >>> " + userRole);
            logger.debug("Request Uri >>> " + requestedUrl);

            if (StringUtils.isEmpty(userRole)) {
                res.sendError(HttpStatus.UNAUTHORIZED.value(), UNAUTHORIZED);
                return;
            }

            // check permission
            String action = req.getMethod();
            // The subject is the role prefixed with /api/, so role admin gives /api/admin, and the
            // action is the HTTP method such as GET.
            boolean isHasPermission = UaaUtils.isAllowAccess(acsConfig.getUri(), acsConfig.getInstanceId(),
                    acsAdminToken, requestedUrl, "/api/" + userRole, action);
            logger.debug("Has permission >>> " + isHasPermission);

            if (!isHasPermission) {
                res.sendError(HttpStatus.UNAUTHORIZED.value(), UNAUTHORIZED);
                return;
            }
        }

        filterChain.doFilter(request, response);
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Sets the field only while it is still null, so a value already injected is never replaced
     * and any later call is ignored; the two setters below behave the same way.
     */
    public void setUaaConfig(UaaConfiguration uaaConfig) {
        if (this.uaaConfig == null) {
            this.uaaConfig = uaaConfig;
        }
    }

    public void setAcsConfig(AcsConfiguration acsConfig) {
        if (this.acsConfig == null) {
            this.acsConfig = acsConfig;
        }
    }

    public void setBackendConfig(BackendConfiguration backendConfig) {
        if (this.backendConfig == null) {
            this.backendConfig = backendConfig;
        }
    }
}
