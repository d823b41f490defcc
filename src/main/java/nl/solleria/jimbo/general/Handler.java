/*
 * Callback that takes one argument of the chosen type and returns nothing.
 */
package nl.solleria.jimbo.general;

public interface Handler<ParamType>
{
	public void handle(ParamType param);
}
