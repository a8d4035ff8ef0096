/*
 * Base for runtime test cases that are given one argument object before they run.
 */
package com.lge.clip.reference;

public abstract class AbstractRuntimeTestCase {
	protected Object testArgs = null;

	public void setArg(Object arg) {
		testArgs = arg;
	}
}
