/*
 * A ProgressListener keeps progress state (state, message, fraction, note, cancel flag) and
 * publishes every change as a bean property event named after the field. createSubProgressAdapter
 * chains adapters: a child's fraction is mapped into a sub-range of a parent listener, so a step
 * can report 0 to 1 while the parent sees only its own slice. Message and note texts can
 * optionally be forwarded as well. Listeners run synchronously on whatever thread calls a setter.
 */
package de.elvirix.progress;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ProgressAdapter implements ProgressListener {

	/**
	 * The returned adapter forwards to the parent through a listener, so the parent changes only
	 * when the child's setters are called; a state or canceled change on the child is not
	 * forwarded.
	 */
	public static ProgressAdapter createSubProgressAdapter(final ProgressListener progress, final float minValue, final float maxValue, final boolean proxyTexts) {
		final ProgressAdapter subProgressAdapter = new ProgressAdapter();

		subProgressAdapter.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// scale progress
				String propName = evt.getPropertyName();
				if ( "progress".equals(propName) ) { //$NON-NLS-1$
					// With minValue 0.2 and maxValue 0.6, a child fraction of 0.5 gives 0.2 + 0.4
					// × 0.5 = 0.4.
					float value = minValue + ((maxValue - minValue) * subProgressAdapter.getProgress());
					// Clamping keeps the parent inside its slice even if the child goes outside
					// 0..1; for example, 1.5 maps to 0.8 and becomes 0.6. This assumes minValue is
					// not above maxValue.
					if (value < minValue) value = minValue;
					if (value > maxValue) value = maxValue;
					progress.setProgress(value);
				}
				// optionally proxy messages
				else if ( "message".equals(propName) ) { //$NON-NLS-1$
					if (proxyTexts) {
						progress.setMessage(subProgressAdapter.getMessage());
					}
				}
				else if ( "note".equals(propName) ) { //$NON-NLS-1$
					if (proxyTexts) {
						progress.setNote(subProgressAdapter.getNote());
					}
				}
			}
		});

		// return sub progress adapter
		return subProgressAdapter;
	}

	private State state;
	private Object message;
	private float progress;
	private String note;
	private boolean canceled;

	public State getState() {
		return state;
	}

	@Override
	public void setState(State state) {
		// An event fires only on an actual change; the old value is captured first so listeners
		// receive both values.
		if (this.state != state) {
			State oldState = this.state;
			this.state = state;
			firePropertyChange("state", oldState, state); //$NON-NLS-1$
		}
	}

	public Object getMessage() {
		return message;
	}

	@Override
	public void setMessage(Object message) {
		// The check is by identity; PropertyChangeSupport then also drops the event when old and
		// new are equal and non-null.
		if (this.message != message) {
			Object oldMessage = this.message;
			this.message = message;
			firePropertyChange("message", oldMessage, message); //$NON-NLS-1$
		}
	}

	public float getProgress() {
		return progress;
	}

	@Override
	public void setProgress(float fraction) {
		// Float comparison means setting the same fraction again fires nothing.
		if (progress != fraction) {
			float oldProgress = progress;
			progress = fraction;
			firePropertyChange("progress", oldProgress, fraction); //$NON-NLS-1$
		}
	}

	public String getNote() {
		return note;
	}

	@Override
	public void setNote(String note) {
		if (this.note != note) {
			String oldNote = this.note;
			this.note = note;
			firePropertyChange("note", oldNote, note); //$NON-NLS-1$
		}
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		if (this.canceled != canceled) {
			// The old value is boxed so the event carries Boolean objects.
			Boolean oldCanceled = this.canceled;
			this.canceled = canceled;
			firePropertyChange("canceled", oldCanceled, canceled); //$NON-NLS-1$
		}
	}

	// ----[PROPERTY CHANGE SUPPORT]-----------------------------------------------------[START]----

	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Subclasses can fire extra properties through this; it delivers events to both the general
	 * listeners and the listeners registered for the matching property name.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}

	// ----[PROPERTY CHANGE SUPPORT]-------------------------------------------------------[END]----

}
