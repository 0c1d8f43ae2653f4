package jp.co.belvedex;

/** Tests that must be a new process's first: surefire's cold-start execution runs them in a JVM of their own. */
public interface ColdStart {
}
