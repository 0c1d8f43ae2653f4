/*
 * One directed edge between two states, followed only from its own source instance.
 */
package jp.co.belvedex.automaton;

public class Link<T extends State<T>> {

	private final T source;
	private final T destination;

	public Link(T src, T dst) {

		source = src;
		destination = dst;
	}

	public T to(T state) {
		return (state == source)? destination : null;
	}
}
