/*
 * Single-method callback interface through which a Result is passed back to the caller.
 */
package app;

public interface ResultCallback2
{
	public void 		onResult(Result result);
}
