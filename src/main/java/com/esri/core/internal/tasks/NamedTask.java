package com.esri.core.internal.tasks;

/**
 * <b> for internal use only </b> <br />
 * implementation for named concurrent tasks
 * 
 * @param <V> type of the task result
 */
public abstract class NamedTask<V> extends AbstractTask<V> {

	private static final long serialVersionUID = 1L;
	protected final String name;
	protected final int id;

	/**
	 * name and id are fixed at construction; the class gives them no meaning beyond the getters.
	 */
	protected NamedTask(ActionInput actionInput, String name, int id, TaskListener<V> listener) {
		super(actionInput, listener);
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

}
