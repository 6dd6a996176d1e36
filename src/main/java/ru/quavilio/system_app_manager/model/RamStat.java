/*
 * Immutable pair of total and available amounts, set once in the constructor and read back through
 * getters.
 */
package ru.quavilio.system_app_manager.model;

public class RamStat {
	private final long total;
	private final long available;

	public RamStat(long total, long available) {
		this.total = total;
		this.available = available;
	}

	public long getAvailable() {
		return available;
	}

	public long getTotal() {
		return total;
	}
}
