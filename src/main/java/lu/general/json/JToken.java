package lu.general.json;

/**
 * Base of the JSON model: a value, an array or an object.
 */
public abstract class JToken
{
	/**
	 * Deep copy: later changes to the copy do not reach this token, nor the other way round.
	 */
	public abstract JToken cloneObject();
}
