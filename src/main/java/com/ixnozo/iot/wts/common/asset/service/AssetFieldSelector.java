package com.ixnozo.iot.wts.common.asset.service;

public class AssetFieldSelector {

	//Query not specified, return all fields
	private StringBuffer query = new StringBuffer();

	public boolean isFiltered(){
		if(query.length()>0){
			return true;
		}
		return false;
	}

	/**
	 * Each field is stored with a trailing comma, and build() strips the last one, so
	 * add("a").add("b") builds "a,b".
	 */
	public AssetFieldSelector add(String field){
		query.append(field);
		query.append(",");
		return this;
	}

	public String build(){
		if(query.length()>0){
			//drop the trailing comma without altering the stored query
			return query.substring(0, query.length()-1);
		}
		return query.toString();
	}
}
