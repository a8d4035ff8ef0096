/*
 * Pairs an API name with the test case registered under that name, and is sent as the register
 * handler's message body.
 */
package com.lge.clip.reference;

public class RuntimeTestItem {
	private String api;
	private AbstractRuntimeTestCase testSuite;

	public RuntimeTestItem(String api, AbstractRuntimeTestCase tSuite) {
		this.api = api;
		this.testSuite = tSuite;
	}

	public String getApi() {
		return api;
	}

	public AbstractRuntimeTestCase getTestSuite() {
		return testSuite;
	}
}
