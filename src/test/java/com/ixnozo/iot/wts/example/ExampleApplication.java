/*
 * Each endpoint calls UaaUtils.getAdminAccessToken with the injected UaaConfiguration and hands
 * that token, with asset.uri and asset.instanceId, to AssetService for the turbine domain. The
 * caller's own token is not passed on to the asset service. Scanning both packages brings the
 * library's beans, such as the injected AssetService and UaaConfiguration, into this application.
 */
package com.ixnozo.iot.wts.example;

import com.ixnozo.iot.wts.common.asset.service.AssetQueryBuilder;
import com.ixnozo.iot.wts.common.asset.service.AssetService;
import com.ixnozo.iot.wts.common.configurations.UaaConfiguration;
import com.ixnozo.iot.wts.common.constants.Constants;
import com.ixnozo.iot.wts.common.filters.AuthorizationFilter;
import com.ixnozo.iot.wts.common.utils.UaaUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

// An example back end on the library: its turbines live in the asset service, and every request passes AuthorizationFilter
@RestController
@SpringBootApplication(scanBasePackages = { "com.ixnozo.iot.wts.common", "com.ixnozo.iot.wts.example" })
public class ExampleApplication {

	@Autowired
	private AssetService<Turbine> assetService;
	@Autowired
	private UaaConfiguration uaaConfig;
	// Both placeholders have no default, so startup fails if asset.uri or asset.instanceId is not
	// set.
	@Value("${asset.uri}")
	private String assetUri;
	@Value("${asset.instanceId}")
	private String assetInstanceId;

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Bean
	public AuthorizationFilter authorizationFilter() {
		return new AuthorizationFilter();
	}

	@GetMapping("/api/turbines")
	public List<Turbine> getTurbines(@RequestParam(required = false) String filter,
			@RequestParam(required = false) String fields, @RequestParam(required = false) Integer pageSize) {
		// filter and fields are each added whole, as one term, and skipped when absent. pageSize
		// goes through setPageSize, which per AssetQueryBuilderTest drops 0 and 1000 but keeps
		// 999.
		AssetQueryBuilder query = new AssetQueryBuilder();
		if (filter != null) {
			query.getFilterBuilder().add(filter);
		}
		if (fields != null) {
			query.getFieldSelector().add(fields);
		}
		if (pageSize != null) {
			query.setPageSize(pageSize);
		}
		// The result goes back unchanged, so a refused token, which AssetServiceTest shows yields
		// null here, reaches the caller as an empty body.
		return assetService.getAssets(Constants.TURBINE_DOMAIN, query, assetUri,
				UaaUtils.getAdminAccessToken(uaaConfig), assetInstanceId, Turbine.class);
	}

	@PostMapping("/api/turbines")
	public List<Turbine> addTurbines(@RequestBody List<Turbine> turbines) {
		// addOrUpdateAssets sets id and uri on the given objects, so returning the request's own
		// list hands them back to the caller.
		assetService.addOrUpdateAssets(turbines, Constants.TURBINE_DOMAIN, assetUri,
				UaaUtils.getAdminAccessToken(uaaConfig), assetInstanceId);
		return turbines;
	}

	@PutMapping("/api/turbines")
	public Turbine addOrUpdateTurbine(@RequestBody Turbine turbine) {
		assetService.addOrUpdateAsset(turbine, Constants.TURBINE_DOMAIN, assetUri,
				UaaUtils.getAdminAccessToken(uaaConfig), assetInstanceId);
		// The same object comes back with the id and uri the write set on it.
		return turbine;
	}

	@DeleteMapping("/api/turbines/{id}")
	public void deleteTurbine(@PathVariable long id) {
		// Rebuilds the uri the writes assign, domain, slash, id; id 42 gives TURBINE_DOMAIN +
		// "/42".
		assetService.deleteAsset(Constants.TURBINE_DOMAIN + "/" + id, assetUri,
				UaaUtils.getAdminAccessToken(uaaConfig), assetInstanceId);
	}
}
