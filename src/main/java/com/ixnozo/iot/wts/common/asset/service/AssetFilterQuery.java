/*
 * Builds a filter expression by appending text to one buffer: ':' joins criteria for and, '|' for
 * or, parentheses group them, and range writes field=start..end; build returns the buffer as it
 * stands.
 */
package com.ixnozo.iot.wts.common.asset.service;

public class AssetFilterQuery {

	private StringBuffer query = new StringBuffer();

	public boolean isFiltered(){
		if(query.length()>0){
			return true;
		}
		return false;
	}

	/**
	 * The first criterion is written bare and each later one gets a ':' prefix, so
	 * add("a=1").add("b=2") yields a=1:b=2.
	 */
	public AssetFilterQuery add(String criteria){
		if(query.length()>0){
			and(criteria);	
		}else{
			query.append(criteria);	
		}		
		return this;
	}

	//Specific functions to build the string
	public AssetFilterQuery and(String criteria){
		query.append(":");	
		query.append(criteria);
		return this;
	}

	public AssetFilterQuery or(String criteria){
		query.append("|");
		query.append(criteria);
		return this;
	}

	public AssetFilterQuery openGroup(){
		query.append("(");
		return this;
	}

	public AssetFilterQuery closeGroup(){
		query.append(")");
		return this;
	}

	public AssetFilterQuery range(String field, String start, String end){
		query.append(field);
		query.append("=");
		query.append(start);
		query.append("..");
		query.append(end);
		return this;
	}

	public String build(){
		return query.toString();
	}
}
