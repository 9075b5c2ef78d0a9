package com.esri.core.tasks.ags;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

/**
 * Task callback listener that forwards results to a CallbackListener. When
 * created with forEDT set to true, callbacks are run on a new thread.
 * 
 * @param <T>
 *          return type, response object.
 */
public class TaskCallbackListener<T> implements TaskListener<T> {

	boolean _onEDT = false;
	CallbackListener<T> _callback;

	/**
	 * Rejects a null callback up front, so the forwarding methods never need to check.
	 */
	private TaskCallbackListener(CallbackListener<T> _callback, boolean forEDT) {
		if (_callback == null) {
			throw new RuntimeException("callback cannot be null.");
		}

		this._callback = _callback;
		this._onEDT = forEDT;
	}

	public TaskCallbackListener(CallbackListener<T> _callback) {
		this(_callback, false);
	}

	/**
	 * The response code is ignored here: every completion is forwarded as a value.
	 */
	@Override
	public void onCompletion(short responseCode, final T value) {
		if (_onEDT) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					_callback.onCallback(value);
				}
			}).start();
		} else {
			_callback.onCallback(value);
		}

	}

	@Override
	public void onError(final Throwable ex) {
		if (_onEDT) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					_callback.onError(ex);
				}
			}).start();
		} else {
			_callback.onError(ex);
		}

	}
}
