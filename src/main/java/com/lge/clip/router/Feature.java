package com.lge.clip.router;

/**
 * Name of a feature provider; FeatureRouter uses it as the event bus address.
 */
public class Feature
{
	private final String feature;

	public Feature(String feature)
	{
		this.feature = feature;
	}

	public String getFeature()
	{
		return feature;
	}
}
