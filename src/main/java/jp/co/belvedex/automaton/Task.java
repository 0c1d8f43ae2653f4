/*
 * A Runnable tied to an automaton: Automaton.put submits or runs it only after its start signal is
 * accepted, then run() feeds the symbol from call() back and reports the result to didPutSymbol.
 */
package jp.co.belvedex.automaton;

public abstract class Task<TState extends State<TState>, TSymbol extends Symbol<TState>> implements Runnable {

	private final Automaton<TState, TSymbol> automaton;
	private final TSymbol startSignal;

	public Task(Automaton<TState, TSymbol> automaton, TSymbol signal) {

		this.automaton = automaton;
		startSignal = signal;
	}

	final TSymbol getStartSignal() {
		return startSignal;
	}

	protected abstract TSymbol call();

	@Override
	public void run() {

		TSymbol signal = call();

		if (signal != null) {
			TState state = automaton.put(signal);

			// The state passed here is null when the automaton rejected the symbol or lost a
			// concurrent update.
			didPutSymbol(signal, state);
		}
	}

	protected void didPutSymbol(TSymbol signal, TState state) {
	}
}
