package de.rensarex.datarush.model;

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
	private Date lastUpdate;
	private Date startDate;
	private Date endDate;
	private String error;
	private Integer elapsedPercent;
	private Integer usagePercent;
	private boolean expired = false;
	private boolean suspended = false;
	private String billingPeriod;
	private String remaining;
	private String status;
	private String maxBandwidth;
	private boolean timeBased = false;
	private boolean unlimited = false;

	/**
	 * @return the currentUsage
	 */
	public String getUsed() {
		return currentUsage;
	}

	/**
	 * @param currentUsage
	 *            the currentUsage to set
	 */
	public void setUsed(String currentUsage) {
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

	public String getUpdateTime() {
		if (getUpdateInfo() != null) {
			return DateFormatter.formatTime(getUpdateInfo());
		}
		// Without a last update this returns null rather than formatting.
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

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * @return the lastUpdate
	 */
	public Date getUpdateInfo() {
		return lastUpdate;
	}

	/**
	 * @param lastUpdate
	 *            the lastUpdate to set
	 */
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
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

	public String getTotal() {
		return limit;
	}

	public void setTotalVolume(String limit) {
		this.limit = limit;
	}

	public Integer getPercentTime() {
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

	public String getUpdateText() {
		return DateFormatter.formatRelative(getUpdateInfo());
	}

	public Integer getPercent() {

		// Cached after the first computation. setPercent overrides it.
		if (usagePercent == null)
			usagePercent = computeUsagePercent();

		return usagePercent;
	}

	protected int computeUsagePercent() {

		// -1 marks missing data.
		if (getUsed() == null || getTotal() == null)
			return -1;

		// Values are "<number> <unit>" with a comma or dot as the decimal mark.
		String[] current = getUsed().split(" ");
		String[] limit = getTotal().split(" ");

		float totCurr = 0f;
		float tLimit = 0f;

		// check whether the limit has a different unit than the current usage
		if (current.length > 1 && limit.length > 1
				&& !current[1].equals(limit[1])) {
			// different units, LOL
			if (limit[1].contains("GB") && current[1].contains("MB")) {
				tLimit = Float.parseFloat(limit[0].replace(",", "."));
				totCurr = Float.parseFloat(current[0].replace(",", ".")) / 1024;
			} else {
				// Any other pair of KB, MB, GB and TB: both values in KB.
				tLimit = Float.parseFloat(limit[0].replace(",", ".")) * (float) Math.pow(1024, "KMGT".indexOf(limit[1].toUpperCase().charAt(0)));
				totCurr = Float.parseFloat(current[0].replace(",", ".")) * (float) Math.pow(1024, "KMGT".indexOf(current[1].toUpperCase().charAt(0)));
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

	public void setPercent(Integer usagePercent) {
		this.usagePercent = usagePercent;
	}

	/**
	 * Valid when a non-negative usage percentage exists and no error is set.
	 */
	public Boolean isValid() {
		if (getPercent() == null || getPercent() < 0
				|| getError() != null) {
			return false;
		}
		return true;
	}

	/**
	 * The billing period or pass name, shown as the subtitle of the usage screen.
	 */
	public String getSubtitle() {
		return billingPeriod;
	}

	public void setBillingPeriod(String billingPeriod) {
		this.billingPeriod = billingPeriod;
	}

	public String getRemaining() {
		return remaining;
	}

	public void setRemaining(String remaining) {
		this.remaining = remaining;
	}

	/**
	 * The remaining time of the period or pass as the page gives it.
	 */
	public String getRemainingTime() {
		return getRemaining();
	}

	/**
	 * The status line of the page, shown as the usage info.
	 */
	public String getInfo() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The bandwidth left once the volume is used up.
	 */
	public String getReducedSpeed() {
		return maxBandwidth;
	}

	public void setMaxBandwidth(String maxBandwidth) {
		this.maxBandwidth = maxBandwidth;
	}

	public boolean isSpeedReduced() {
		return getReducedSpeed() != null;
	}

	/**
	 * A pass that runs until an expiry date rather than a billing month.
	 */
	public boolean isPrepaid() {
		return timeBased;
	}

	public void setTimeBased(boolean timeBased) {
		this.timeBased = timeBased;
	}

	public void setUnlimited(boolean unlimited) {
		this.unlimited = unlimited;
	}

	/**
	 * Whether the page gave a usage percentage.
	 */
	public boolean hasData() {
		return getPercent() != null && getPercent() >= 0;
	}

	public Integer getProgress() {
		return getPercent();
	}

	public Integer getPercentUsed() {
		return getPercent();
	}

	/**
	 * Used volume with the total appended when both are known, for example "3,5 GB / 5 GB".
	 */
	public String getTotalInfo() {
		if (getUsed() == null || getTotal() == null) {
			return getUsed();
		}
		return getUsed() + " / " + getTotal();
	}
}
