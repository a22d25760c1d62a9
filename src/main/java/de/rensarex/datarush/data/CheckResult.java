package de.rensarex.datarush.data;

import de.rensarex.datarush.callback.DataResult;

/**
 * Result carrying a single yes/no flag. The flag stays null until it is set.
 */
public class CheckResult implements DataResult {

	private Boolean flag;

	public Boolean getFlag() {
		return flag;
	}

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}

}
