package com.rsa.kmc.internal;

import com.rsa.kmc.StateAction;

/**
 * A state action to perform on a key, together with a comment.
 *
 */

public final class KeyStateOperation 
{
	private final StateAction	action;
	private final String		comment;
	
	/**
	 * Constructs a KeyStateOperation with the specified action and comment.
	 *
	 * @param stateAction The state action to perform on the key.
	 * @param comment A comment to use when performing the state action on 
	 * the key
	 * @throws IllegalArgumentException If the stateAction parameter is null.
	 * @throws IllegalArgumentException If the comment parameter is null.
	 */
	public KeyStateOperation(StateAction stateAction, String comment)
	{
		// Both fields are non-null from here on, so hashCode and equals dereference them without
		// checks.
		if (stateAction == null) {
			throw new IllegalArgumentException("The stateAction parameter must not be null.");
		}
		
		if (comment == null) {
			throw new IllegalArgumentException("The comment parameter must not be null.");
		}
		this.action = stateAction;
		this.comment = comment;
	}

	/**
	 * Returns the state action for the key state operation.
	 *
     * @return The state action.
	 */
	public StateAction getAction()
	{
		return this.action;
	}

	/**
	 * Returns the comment for the key state operation.
	 *
     * @return The comment.
	 */
	public String getComment()
	{
		return this.comment;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
			sb.append("KeyStateOperation ");
			sb.append(this.action.toString());
			sb.append(": ");
			sb.append(this.comment);
		return sb.toString();
	}
	
	public int hashCode()
	{
		// Equal operations share the same action and an equal comment, so they always produce the
		// same sum.
		int result = action.hashCode() + comment.hashCode();
		return result;
	}

	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(!(o instanceof KeyStateOperation))
			return false;
		KeyStateOperation rhs = (KeyStateOperation)o;
		// Actions are compared by reference and comments by value.
		return (this.action == rhs.action)
			&& (this.comment.equals(rhs.comment));
	}
}
