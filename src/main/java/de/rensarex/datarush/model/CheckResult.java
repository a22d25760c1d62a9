/*
 * Wraps a nullable success flag as a task's DataResult.
 */
package de.rensarex.datarush.model;

import de.rensarex.datarush.callback.DataResult;

public class CheckResult implements DataResult {

	private Boolean flag;

	public Boolean isSuccess() {
		return flag;
	}

	public void setSuccess(Boolean flag) {
		this.flag = flag;
	}

}
