package com.lge.clip.db.dao.message;

import io.vertx.core.json.JsonObject;

import java.util.Objects;

/**
 * Object representation of the basic DAO message.
 */

public class KeywordMessage {

	/**
	 * Instances are read-only: the filter is copied on the way in and on every get, so callers
	 * cannot change it afterwards.
	 */
	private final String collectionName;
	private final JsonObject findFilter;
	private final String txId;
	
	/**
	 *
	 * @param collectionName
	 * @param findFilter
	 * @param txId
	 * @throws IllegalArgumentException if {@code collectionName} is {@code null} or {@code findFilter} is empty.
	 */
	public KeywordMessage(final String collectionName,
			              final JsonObject findFilter,
			              final String txId)
	{
		if (Objects.isNull(collectionName) == true)
		{
			throw new IllegalArgumentException("collectionName is null");
		}
		
		// A null findFilter fails here with NullPointerException rather than
		// IllegalArgumentException. txId is not checked and may be null.
		if (findFilter.isEmpty() == true)
		{
			throw new IllegalArgumentException("findFilter is empty");
		}
		
		this.collectionName = collectionName;
		this.findFilter = findFilter.copy();
		this.txId = txId;
	}	

	public String getCollectionName()
	{
		return this.collectionName;
	}

	public JsonObject getFindFilter()
	{
		return this.findFilter.copy();
	}

	public String getTxId() {
		return txId;
	}

	@Override
	public String toString()
	{
		return "KeywordMessage [collectionName=" + collectionName + ", findFilter=" + findFilter + ", txId=" + txId + "]";
	}
}
