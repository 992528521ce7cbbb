/*
 * Reads, writes and deletes assets over HTTP with a JAX-RS client, sending a bearer token and zone
 * header on each request and mapping JSON with Jackson. The read methods copy an
 * AssetQueryBuilder's filter, field and page-size parts into separate query parameters, log any
 * failure and return null instead of throwing. The write and delete methods give a generated URI
 * to any asset lacking one, serialise through toJson, and log then rethrow failures. One Client is
 * shared by all methods, and each call sets the connect and read timeouts on it before building
 * its target.
 */
package com.ixnozo.iot.wts.common.asset.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.ixnozo.iot.wts.common.asset.entity.BaseAsset;
import com.ixnozo.iot.wts.common.utils.IdGenerator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.ClientProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("AssetService")
public class AssetService<T extends BaseAsset> {

	private static final Logger logger = LoggerFactory.getLogger(AssetService.class);

	private static final String AUTHORIZATION_KEY = "Authorization";
	private static final String INSTANCE_ID_KEY = "Ixnozo-Zone-Id";
	private static final int CONNECTION_TIMEOUT = 10000; // timeout in milliseconds
	private static final int READ_TIMEOUT = 10000; // timeout in milliseconds

	/**
	 * Created once per service instance and reused by every request, so the timeout properties
	 * each method sets apply to the client itself.
	 */
	Client client = ClientBuilder.newClient();

	public List<T> getAsset(String assetUri, AssetQueryBuilder query, String baseUri, String token, String instanceId, Class<T> clazz) {

		try {
			// A null parameter value leaves that parameter off the URL, so a null query, an empty
			// filter or an empty field list sends nothing for it; getPageSize yields null outside
			// 1 to 999.
			WebTarget target = client.property(ClientProperties.CONNECT_TIMEOUT, CONNECTION_TIMEOUT)
					.property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT).target(baseUri).path(assetUri)
					.queryParam("filter",
							query == null || !query.getFilterBuilder().isFiltered() ? null : query.getFilterBuilder().build())
					.queryParam("fields",
							query == null || !query.getFieldSelector().isFiltered() ? null : query.getFieldSelector().build())
					.queryParam("pageSize", query != null ? query.getPageSize() : null);

			// The body is read whole as a String; a non-success status makes get throw, which ends
			// up in the catch below.
			String response = target.request().header(AUTHORIZATION_KEY, "Bearer " + token)
					.header(INSTANCE_ID_KEY, instanceId).header("Content-Type", "application/json")
					.get(String.class);
			ObjectMapper mapper = new ObjectMapper();
			// Builds an ArrayList type of clazz so Jackson binds each element to the caller's
			// asset class; the response must be a JSON array.
			return mapper.readValue(response, TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, clazz));

		} catch (Exception e) {
			logger.error("Exception in getAsset", e);
		}
		// Reached only after an exception, so callers must treat null as failure, distinct from an
		// empty list.
		return null;
	}

	public List<T> getAssets(String domain, AssetQueryBuilder query, String baseUri, String token, String instanceId, Class<T> clazz) {

		try {
			// Same query mapping as getAsset, with the domain as the path.
			WebTarget target = client.property(ClientProperties.CONNECT_TIMEOUT, CONNECTION_TIMEOUT)
					.property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT).target(baseUri).path(domain)
					.queryParam("filter",
							query == null || !query.getFilterBuilder().isFiltered() ? null : query.getFilterBuilder().build())
					.queryParam("fields",
							query == null || !query.getFieldSelector().isFiltered() ? null : query.getFieldSelector().build())
					.queryParam("pageSize", query != null ? query.getPageSize() : null);

			String response = target.request().header(AUTHORIZATION_KEY, "Bearer " + token)
					.header(INSTANCE_ID_KEY, instanceId).header("Content-Type", "application/json")
					.get(String.class);
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readValue(response, TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, clazz));

		} catch (Exception e) {
			logger.error("Exception in getAssets", e);
		}
		return null;
	}

	public void addOrUpdateAsset(T asset, String domain, String baseUri, String token, String instanceId) {

		try {
			// An asset with no URI gets a generated id: for domain /turbines and id 42 the URI
			// becomes /turbines/42 and the id is set to 42.
			if(asset.getUri() == null || asset.getUri().isEmpty()) {
				long id = IdGenerator.getId();
				asset.setUri(domain+ "/" + id);
				asset.setId(id);
			}
			// The single asset is sent as a one-element JSON array, the same list shape
			// addOrUpdateAssets posts.
			List<T> assets = new LinkedList<>();
			assets.add(asset);

			WebTarget target = client.property(ClientProperties.CONNECT_TIMEOUT, CONNECTION_TIMEOUT)
					.property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT).target(baseUri)
					.path(asset.getUri());
			// PUT goes to the asset's own URI; toJson gives null if serialisation fails.
			String response = target.request().header(AUTHORIZATION_KEY, "Bearer " + token)
					.header(INSTANCE_ID_KEY, instanceId).header("Content-Type", "application/json")
					.put(Entity.entity(toJson(assets), MediaType.APPLICATION_JSON), String.class);
			logger.debug("addOrUpdateAsset success: " + asset.getUri() + response);
		} catch (Exception e) {
			logger.error("Exception in addOrUpdateAsset", e);
			// Rethrown after logging so callers see write failures, unlike the read methods.
			throw e;
		}
	}

	public void addOrUpdateAssets(List<T> assetList, String domain, String baseUri, String token, String instanceId) {

		try {
			// URIs and ids are set in place on the caller's objects before sending, so they keep
			// them even if the POST fails.
			for(T asset: assetList) {
				if(asset.getUri() == null || asset.getUri().isEmpty()) {
					long id = IdGenerator.getId();
					asset.setUri(domain + "/" + id);
					asset.setId(id);
				}
			}

			// The whole list is POSTed to the domain path in one request.
			WebTarget target = client.property(ClientProperties.CONNECT_TIMEOUT, CONNECTION_TIMEOUT)
					.property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT).target(baseUri)
					.path(domain);
			String response = target.request().header(AUTHORIZATION_KEY, "Bearer " + token)
					.header(INSTANCE_ID_KEY, instanceId).header("Content-Type", "application/json")
					.post(Entity.entity(toJson(assetList), MediaType.APPLICATION_JSON), String.class);
			logger.debug("addOrUpdateAssets success: " + response);
		} catch (Exception e) {
			logger.error("Exception in addOrUpdateAssets", e);
			throw e;
		}

	}

	public void deleteAsset(String assetUri, String baseUri, String token, String instanceId) {
		try {
			WebTarget target = client.property(ClientProperties.CONNECT_TIMEOUT, CONNECTION_TIMEOUT)
					.property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT).target(baseUri)
					.path(assetUri);
			// No Content-Type header is set here because the DELETE sends no body.
			String response = target.request().header(AUTHORIZATION_KEY, "Bearer " + token)
					.header(INSTANCE_ID_KEY, instanceId).delete(String.class);
			logger.debug("delete Asset success: " + assetUri + response);
		} catch (Exception e) {
			logger.error("Exception in deleteAsset", e);
			throw e;
		}
	}


	/**
	 * Uses a new ObjectMapper per call; on failure it logs a warning and returns null rather than
	 * throwing.
	 */
	public String toJson(Object o) {
		String val = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			val = mapper.writeValueAsString(o);
		} catch (Exception e) {
			logger.warn("Unable to convert AssetObject to Json", e);
		}
		return val;
	}

}
