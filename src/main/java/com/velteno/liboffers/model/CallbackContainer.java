package com.velteno.liboffers.model;

/**
 * The outcome of a call: whether it succeeded, why not, and its result.
 */
public class CallbackContainer<T>
{
	private boolean success;
	private String reason;
	private T result;

	public boolean getSuccess()
	{
		return success;
	}

	public String getReason()
	{
		return reason;
	}

	public T getResult()
	{
		return result;
	}

	public void setSuccess(final boolean success)
	{
		this.success = success;
	}

	public void setReason(final String reason)
	{
		this.reason = reason;
	}

	public void setResult(final T result)
	{
		this.result = result;
	}
}
