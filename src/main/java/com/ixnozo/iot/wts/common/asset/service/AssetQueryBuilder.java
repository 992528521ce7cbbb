/*
 * Holds a filter builder, a field selector and a page size, and joins them into one query string
 * of name=value pairs separated by &. Callers fill the parts through the getters, then either call
 * buildQuery or read each part separately, as AssetService does.
 */
package com.ixnozo.iot.wts.common.asset.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Represents an entire asset query
public class AssetQueryBuilder{

	private static final Logger logger = LoggerFactory.getLogger(AssetQueryBuilder.class);

	private AssetFilterQuery filterBuilder = new AssetFilterQuery();
	private AssetFieldSelector fieldSelector = new AssetFieldSelector();
	private Integer pageSize;


	public AssetFilterQuery getFilterBuilder() {
		return filterBuilder;
	}

	public AssetFieldSelector getFieldSelector() {
		return fieldSelector;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Only 1 to 999 counts as a size; no size set, zero, negatives or 1000 and above all give
	 * null.
	 */
	public Integer getPageSize() {
		if(pageSize != null && pageSize > 0 && pageSize < 1000) {
			return pageSize;
		}
		return null;
	}

	public String buildQuery(){
		StringBuffer buf = new StringBuffer();

		// With size 50, filter a=1 and fields x,y the result is pageSize=50&filter=a=1&fields=x,y;
		// the values are appended without URL encoding.
		if(pageSize !=null && pageSize > 0 && pageSize < 1000){
			buf.append("pageSize="+pageSize);
			buf.append("&");
		}else {
			logger.warn("Page size out of range, use default value");
		}

		if(filterBuilder.isFiltered()){
			buf.append("filter=");
			buf.append(filterBuilder.build());			
			buf.append("&");
		}

		if(fieldSelector.isFiltered()){
			buf.append("fields=");
			buf.append(fieldSelector.build());
			buf.append("&");

		}
		//trim the ending &
		if(buf.length()>0){
			buf.setLength(buf.length()-1);
		}
		return buf.toString();
	}

}
