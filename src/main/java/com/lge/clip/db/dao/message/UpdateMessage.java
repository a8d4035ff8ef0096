package com.lge.clip.db.dao.message;

import io.vertx.core.json.JsonObject;

/**
 * Adds an update document to a keyword message. Like the filter, it is copied on the way in and on
 * the way out.
 */
public final class UpdateMessage extends KeywordMessage
{
	private final JsonObject updateData; 
	
	/**
	 * 
	 * @param collectionName
	 * @param findFilter
	 * @param txId
	 * @param updateData
	 * @throws IllegalArgumentException if {@code collectionName} is {@code null}, {@code findFilter} is empty,
	 *                                  {@code updateData} is empty.
	 */
	public UpdateMessage(final String collectionName,
			             final JsonObject findFilter,
			             final String txId,
			             final JsonObject updateData)
	{
		super(collectionName, findFilter, txId);
		
		// This runs after super, so collectionName and findFilter errors are reported first. A
		// null updateData throws NullPointerException here.
		if (updateData.isEmpty() == true)
		{
			throw new IllegalArgumentException("updateData is empty");			
		}
		
		this.updateData = updateData.copy();
	}

	public JsonObject getUpdateData()
	{
		return this.updateData.copy();
	}

	@Override
	public String toString() {
		return super.toString() + ", UpdateMessage [updateData=" + updateData + "]" ;
	}
	
}
