/*
 * Stand-in for the Foursquare client's Result: the response's meta and its parsed entity.
 */
package fi.jalbevia.foursquare.api;

public class Result<T> {
	private final ResultMeta meta;
	private final T result;

	public Result(ResultMeta meta, T result) {
		this.meta = meta;
		this.result = result;
	}

	public ResultMeta getMeta() {
		return meta;
	}

	public T getResult() {
		return result;
	}
}
