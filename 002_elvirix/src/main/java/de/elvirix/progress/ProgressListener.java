/*
 * A sink for task progress reports, covering lifecycle state, a message, a fraction, a note, and a
 * cancellation query.
 */
package de.elvirix.progress;

public interface ProgressListener {

	public enum State {
		PENDING,
		STARTED,
		DONE,
		FAILED,
		CANCELED
	}

	/**
	 * The lifecycle steps a task passes through are listed in State.
	 */
	void setState(final State state);

	void setMessage(final Object objectId);

	void setProgress(final float fraction);

	void setNote(final String note);

	boolean isCanceled();

}
