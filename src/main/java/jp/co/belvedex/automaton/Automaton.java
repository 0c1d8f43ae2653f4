/*
 * Runs a thread-safe state machine whose current state sits in an AtomicReference and is created
 * lazily from initialState() on first read. Each put asks a symbol for the next state and installs
 * it by compare-and-set against the state it was computed from, then calls stateChanged. The Task
 * overloads feed the task's start signal first and, if it is accepted, run the task inline or on
 * the optional executor.
 */
package jp.co.belvedex.automaton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Automaton<TState extends State<TState>, TSymbol extends Symbol<TState>> {

	private AtomicReference<TState> state;
	private final ExecutorService executor;

	private static final boolean ENABLE_LOG = true;
	private static final boolean LOG = false;

	public Automaton() {
		this.state = new AtomicReference<TState>(null);
		this.executor = null;
	}

	public Automaton(ExecutorService executor) {
		this.state = new AtomicReference<TState>(null);
		this.executor = executor;
	}

	private final TState _initialState() {

		TState state = initialState();

		if (state == null) {

			throw new RuntimeException("do not return null as initial state.");
		}

		return state;
	}

	public final TState getState() {

		TState state = this.state.get();

		if (state == null) {

			// Racing threads may each build an initial state, but only the first compareAndSet
			// keeps its value and both then return that stored one.
			this.state.compareAndSet(null, _initialState());

			state = this.state.get();
		}

		return state;
	}

	public final TState put(TSymbol signal) {

		return put(signal, getState());
	}

	public final TState put(TSymbol signal, TState state) {

		TState next = signal.transitTo(state);

		if (next != null) {

			// Fails if another put replaced the state since it was read, because the compare is by
			// reference; the caller then gets null and stateChanged is not called.
			boolean succeeded = this.state.compareAndSet(state, next);

			if (succeeded) {
				stateChanged(state, next, signal);
			} else {
				next = null;
			}
		}

		return next;
	}

	public final TState put(Task<TState, TSymbol> task, TState state) {

		TState _state = put(task.getStartSignal(), state);

		if (_state != null) {
			if (executor != null) {
				executor.submit(task);
			} else {
				task.run();
			}
		}

		return _state;
	}

	public final TState put(Task<TState, TSymbol> task) {

		TState _state = put(task.getStartSignal());

		if (_state != null) {
			if (executor != null) {
				executor.submit(task);
			} else {
				task.run();
			}
		}

		return _state;
	}

	protected abstract TState initialState();
	protected abstract void stateChanged(TState from, TState to, TSymbol signal);
}
