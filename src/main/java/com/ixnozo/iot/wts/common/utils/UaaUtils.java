/*
 * Wraps HTTP calls to a token service, a backend role lookup and a policy-evaluation service, all
 * through one shared JAX-RS client. The outputs fit together: a name from
 * getUserNameFromAccessToken can be passed to getUserRoleFromUserName, and that role, with a token
 * from getAdminAccessToken, can go to isAllowAccess. Each network call sits in a try block that
 * logs the failure and returns null or false, so callers must treat those values as failure
 * because no exception reaches them.
 */
package com.ixnozo.iot.wts.common.utils;

import com.ixnozo.iot.wts.common.configurations.UaaConfiguration;
import com.ixnozo.iot.wts.common.dto.PolicyEvaluation;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class UaaUtils {
    private final static Logger logger = LoggerFactory.getLogger(UaaUtils.class);
    private static final String AUTHORIZATION = "Authorization";
    private static final String PERMIT = "PERMIT";
    private static int CONNECTION_TIMEOUT = 1000;
    /**
     * Single static client used by every method; the Jersey property limits connection setup to
     * CONNECTION_TIMEOUT milliseconds, and no read timeout is set here.
     */
    private static Client client = ClientBuilder.newClient().property("jersey.config.client.connectTimeout", CONNECTION_TIMEOUT);

    /**
     * True only when the token is non-empty and the check yields a non-empty name; the lookup
     * already turns its own failures into null, so this catch is a second guard.
     */
    public static boolean isTokenValid(String uaaUri, String clientBase64Token, String accessToken) {
        if(StringUtils.isEmpty(accessToken)) {
            return false;
        }
        try {
            String username = getUserNameFromAccessToken(uaaUri, clientBase64Token, accessToken);
            if(!StringUtils.isEmpty(username)) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            logger.error("Exception in isTokenValid: ", ex);
            return false;
        }
    }

    /**
     * Posts the token as form field token to uaaUri/check_token, authenticating with the Base64
     * client credentials in a Basic header.
     */
    public static String getUserNameFromAccessToken(String uaaUri, String clientBase64Token, String accessToken) {
        if(StringUtils.isEmpty(accessToken)) {
            return null;
        }
        try {
            WebTarget target = client.target(uaaUri);
            target = target.path("check_token");
            Form form = new Form();
            form.param("token", accessToken);
            String resp = target.request()
                    .header(AUTHORIZATION, "Basic " + clientBase64Token)
                    .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED), String.class);
            JSONObject jsonObject = new JSONObject(resp);
            // Prefers user_name and falls back to client_id; a response with neither key gives
            // null.
            if(jsonObject.has("user_name")) {
                return jsonObject.getString("user_name");
            } else if(jsonObject.has("client_id")) {
                return jsonObject.getString("client_id");
            } else {
                return null;
           }
        } catch (Exception ex) {
            logger.error("Exception in getUserNameFromAccessToken: ", ex);
            return null;
        }
    }

    /**
     * Requests a client_credentials grant from uaaUri/oauth/token; a response without access_token
     * makes getString throw, which is logged and returned as null.
     */
    public static String getAdminAccessToken(String uaaUri, String clientBase64Token) {
        try {
            WebTarget target = client.target(uaaUri);
            target = target.path("oauth/token");
            Form form = new Form();
            form.param("grant_type", "client_credentials");
            String resp = target.request().header(AUTHORIZATION, "Basic " + clientBase64Token)
                    .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED), String.class);
            JSONObject jsonObject = new JSONObject(resp);
            return jsonObject.getString("access_token");
        } catch (Exception ex) {
            logger.error("Exception in getAdminAccessToken: ", ex);
            return null;
        }
    }

    /**
     * Sends the same request as the two-string overload, with the URI and credentials read from
     * the configuration; those reads happen before the try, so a null configuration throws instead
     * of returning null.
     */
    public static String getAdminAccessToken(UaaConfiguration uaaConfig) {
        String uaaUri = uaaConfig.getUri();
        String clientBase64Token = uaaConfig.getClientBase64Token();
        try {
            WebTarget target = client.target(uaaUri);
            target = target.path("oauth/token");
            Form form = new Form();
            form.param("grant_type", "client_credentials");
            String resp = target.request()
                    .header(AUTHORIZATION, "Basic " + clientBase64Token)
                    .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED), String.class);

            JSONObject jsonObject = new JSONObject(resp);
            return jsonObject.getString("access_token");
        } catch (Exception ex) {
            logger.error("Exception in getAdminAccessToken: ", ex);
            return null;
        }
    }

    public static String getUserRoleFromUserName(String backendUri, String username) {
        try {
            logger.debug("Backend URI >>>" + backendUri);
            WebTarget target = client.target(backendUri)
                    .path("userRoleMappings/query")
                    .queryParam("query", "username:" + username);
            String resp = target.request("application/json").get(String.class);

            // Expects a JSON array of mappings and uses only the first entry's roleName; an empty
            // array gives null, and an entry without roleName throws, which is logged and returned
            // as null.
            JSONArray array = new JSONArray(resp);
            if(array.length() > 0) {
                JSONObject jsonObject = (JSONObject)array.get(0);
                return jsonObject.getString("roleName");
            }
            return null;
        } catch (Exception ex) {
            logger.error("Exception in getUserRoleFromUserName: " + ex);
            return null;
        }
    }

    /**
     * Builds an evaluation with the role as subject and uri as resource, then posts it as JSON to
     * acsUri/v1/policy-evaluation with a Bearer token and the zone header.
     */
    public static boolean isAllowAccess(String acsUri, String ixnozoZoneId,
                                        String acsAdminToken, String uri,
                                        String role, String action) {
        try {
            PolicyEvaluation evaluation = new PolicyEvaluation();

            logger.debug("ACS URI >>>" + acsUri);
            logger.debug("ACS INSTANCE >>>" + ixnozoZoneId);

            evaluation.setAction(action);
            evaluation.setSubjectIdentifier(role);
            evaluation.setResourceIdentifier(uri);

            WebTarget target = client.target(acsUri).path("v1/policy-evaluation");
            String resp = target.request("application/json")
                    .header(HttpHeaders.AUTHORIZATION, "Bearer " + acsAdminToken)
                    .header("Ixnozo-Zone-Id", ixnozoZoneId)
                    .header(HttpHeaders.CONTENT_TYPE, "application/json")
                    .post(Entity.entity(evaluation, MediaType.APPLICATION_JSON_TYPE), String.class);

            JSONObject jsonObject = new JSONObject(resp);
            // Access is granted only on an exact PERMIT effect; any other effect, a missing effect
            // key or a failed call returns false.
            return (PERMIT.equals(jsonObject.getString("effect")));
        } catch (Exception ex) {
            logger.error("Exception in isAllowAccess: " + ex);
            return false;
        }
    }
}
