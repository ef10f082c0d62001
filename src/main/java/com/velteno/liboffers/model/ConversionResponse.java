package com.velteno.liboffers.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The conversion tracker's answer to a start event: the app whose offer led to this install.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversionResponse
{
	private String sourceId;

	public String getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(final String sourceId)
	{
		this.sourceId = sourceId;
	}
}
