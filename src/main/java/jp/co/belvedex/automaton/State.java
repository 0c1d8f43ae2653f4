/*
 * Marker interface with a self-referencing type bound and no methods.
 */
package jp.co.belvedex.automaton;

public interface State<TState extends State<TState>> {
}
