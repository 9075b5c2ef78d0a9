package com.esri.core.internal.tasks;

import com.esri.core.portal.PortalException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * <b> for internal use only </b> <br />
 * abstract class for an active tasks
 * 
 * @param <V> type of the task result
 */
public abstract class AbstractTask<V> implements Serializable, Callable<V> {
	
	private static final long serialVersionUID = 1L;
	
	protected ActionInput actionInput;
	TaskListener<V> listener;
	/**
	 * Stays ON_OK unless call() hits an exception, so the state reported to onCompletion reflects
	 * only the latest run.
	 */
	short state = TaskListener.ON_OK;
	
	/**
	 * A null listener is replaced by one that only prints errors, so listener is non-null after
	 * construction; setListener can still set it to null.
	 */
	protected AbstractTask(ActionInput actionInput, TaskListener<V> listener) {
		
		this.listener = (listener!= null) ? listener : new TaskListener<V>() {

			@Override
			public void onCompletion(short state, V result) {}

			@Override
			public void onError(Throwable th) {
				th.printStackTrace();
			}
		};
		
		this.actionInput = actionInput;
	}
	
	
	
	/**
	 * Returns the active instance of the concrete task listener for handling the task response.
	 * @return previously set listener instance or the default listener
	 */
	public TaskListener<V> getListener() {
		return listener;
	}

	/**
	 * Sets a new listener.
	 * @param listener the new listener to handle success or error responses
	 */
	public void setListener(TaskListener<V> listener) {
		this.listener = listener;
	}

	/**
	 * Returns the active instance of the input for the concrete task.
	 * @return instance which contains the input for the task
	 */
	public ActionInput getActionInput() {
		return actionInput;
	}
	
	/**
	 * Sets a new input instance containig the parameters for the task.
	 * @param actionInput which contains the input for the task
	 */
	public void setActionInput(ActionInput actionInput) {
		this.actionInput = actionInput;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final V call() {
		
		V res = null;
		state = TaskListener.ON_OK;
		
		try {

			res = execute();

		} catch (InterruptedIOException iioe) {
			state = TaskListener.ON_CANCEL;
			return res;
		} catch (Throwable th) {
			// execute() does not declare these, but they may still reach here and mean cancellation
			if (th instanceof ExecutionException || th instanceof InterruptedException) {
				state = TaskListener.ON_CANCEL;
				return res;
			}
			// An exception thrown after an interrupt is reported as a cancel, not an error.
			if (Thread.currentThread().isInterrupted()) {
				state = TaskListener.ON_CANCEL;
				return res;
			} else {
				state = TaskListener.ON_ERROR;
				listener.onError(th);
				return res;
			}
		} finally {
			listener.onCompletion(state, res);
		}

		return res;
		
	}

	public abstract V execute() throws PortalException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, URISyntaxException, NoSuchAlgorithmException, ParserConfigurationException, SAXException;

}
