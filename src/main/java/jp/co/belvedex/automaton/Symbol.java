/*
 * An input that maps a given state to its next state.
 */
package jp.co.belvedex.automaton;

public interface Symbol<TState extends State<TState>> {

	TState transitTo(TState state);
}
