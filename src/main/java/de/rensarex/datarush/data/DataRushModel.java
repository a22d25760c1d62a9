package de.rensarex.datarush.data;

import java.util.Date;

import de.rensarex.datarush.callback.DataResult;
import de.rensarex.datarush.util.DateFormatter;

/**
 * Usage snapshot for one subscription. Usage and limit are kept as text such as "1,5 GB", and the
 * percentages are derived from them.
 */
public class DataRushModel implements DataResult {

	private String subscriberId;
	private String tariffName;
	private String provider;
	private String plan;
	private String currentUsage;
	private String limit;
	private Date resetDate;
	private Date startDate;
	private Date endDate;
	private String usageUnit;
	private Integer elapsedPercent;
	private Integer usagePercent;
	private boolean expired = false;
	private boolean suspended = false;

	/**
	 * @return the currentUsage
	 */
	public String getCurrentUsage() {
		return currentUsage;
	}

	/**
	 * @param currentUsage
	 *            the currentUsage to set
	 */
	public void setCurrentUsage(String currentUsage) {
		this.currentUsage = currentUsage;
	}

	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * @param endDate
	 *            the endDate to set
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * @param startDate
	 *            the startDate to set
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getFormattedResetDate() {
		if (getResetDate() != null) {
			return DateFormatter.formatTime(getResetDate());
		}
		// Without a reset date this returns null rather than formatting.
		return null;
	}

	/**
	 * @return the plan
	 */
	public String getPlan() {
		return plan;
	}

	/**
	 * @param plan
	 *            the plan to set
	 */
	public void setPlan(String plan) {
		this.plan = plan;
	}

	public String getUsageUnit() {
		return usageUnit;
	}

	public void setUsageUnit(String usageunit) {
		this.usageUnit = usageunit;
	}

	/**
	 * @return the resetDate
	 */
	public Date getResetDate() {
		return resetDate;
	}

	/**
	 * @param resetDate
	 *            the resetDate to set
	 */
	public void setResetDate(Date resetDate) {
		this.resetDate = resetDate;
	}

	/**
	 * @return the suspended
	 */
	public boolean isSuspended() {
		return suspended;
	}

	/**
	 * @param suspended
	 *            the suspended to set
	 */
	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	/**
	 * @return the expired
	 */
	public boolean isExpired() {
		return expired;
	}

	/**
	 * @param expired
	 *            the expired to set
	 */
	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	/**
	 * @return the subscriberId
	 */
	public String getSubscriberId() {
		return subscriberId;
	}

	/**
	 * @param subscriberId
	 *            the subscriberId to set
	 */
	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	/**
	 * @return the tariffName
	 */
	public String getTariffName() {
		return tariffName;
	}

	/**
	 * @param tariffName
	 *            the tariffName to set
	 */
	public void setTariffName(String tariffName) {
		this.tariffName = tariffName;
	}

	/**
	 * @return the provider
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * @param provider
	 *            the provider to set
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getLimit() {
		return limit;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	public Integer getElapsedPercent() {
		if (elapsedPercent == null && getStartDate() != null
				&& getEndDate() != null) {
			long timespan = getEndDate().getTime() - getStartDate().getTime();
			long timegone = System.currentTimeMillis()
					- getStartDate().getTime();
			// Equal start and end dates divide by zero in float, giving Integer.MAX_VALUE, or 0 if
			// no time has passed.
			elapsedPercent = (int) (((float) timegone / timespan) * 100f);
		}
		return elapsedPercent;
	}

	public String getDisplayResetDate() {
		return DateFormatter.formatRelative(getResetDate());
	}

	public Integer getUsagePercent() {

		// Cached after the first computation. setUsagePercent overrides it.
		if (usagePercent == null)
			usagePercent = computeUsagePercent();

		return usagePercent;
	}

	protected int computeUsagePercent() {

		// -1 marks missing data.
		if (getCurrentUsage() == null || getLimit() == null)
			return -1;

		// Values are "<number> <unit>" with a comma or dot as the decimal mark.
		String[] current = getCurrentUsage().split(" ");
		String[] limit = getLimit().split(" ");

		float totCurr = 0f;
		float tLimit = 0f;

		// check whether the limit has a different unit than the current usage
		if (current.length > 1 && limit.length > 1
				&& !current[1].equals(limit[1])) {
			// different units, LOL
			if (limit[1].contains("GB") && current[1].contains("MB")) {
				tLimit = Float.parseFloat(limit[0].replace(",", "."));
				totCurr = Float.parseFloat(current[0].replace(",", ".")) / 1024;
			}
		} else {
			// Same unit, or a unit missing on either side: the numbers are compared directly. A
			// non-numeric value throws NumberFormatException.
			tLimit = Float.parseFloat(limit[0].replace(",", "."));
			totCurr = Float.parseFloat(current[0].replace(",", "."));
		}

		// Truncates toward zero, so 1.99 of 2 gives 99. A zero limit gives Infinity, which casts
		// to Integer.MAX_VALUE.
		return (int) ((totCurr * 100) / tLimit);
	}

	public void setUsagePercent(Integer usagePercent) {
		this.usagePercent = usagePercent;
	}

	/**
	 * Valid when a non-negative usage percentage exists and no usage unit is set.
	 */
	public Boolean isValid() {
		if (getUsagePercent() == null || getUsagePercent() < 0
				|| getUsageUnit() != null) {
			return false;
		}
		return true;
	}
}
