/*
 * Holds one day's row for the location list: a formatted date and three strings that already carry
 * their localized labels with the counts appended. These are built in
 * LocationDataFragment.loadLocations, and toString joins all four in one bracketed line.
 */
package com.selrania.gpstrackergatefree;

public class LocationSummary {

	private String date;
	private String total;
	private String sent;
	private String notSent;
	
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
	public String getSent() {
		return sent;
	}
	public void setSent(String sent) {
		this.sent = sent;
	}
	public String getNotSent() {
		return notSent;
	}
	public void setNotSent(String notSent) {
		this.notSent = notSent;
	}
		
	@Override
	public String toString() {
		return "[ date=" + date + ", total=" + total + ", sent=" + sent
				+ ", notsent=" + notSent + "]";
	}
	
	
}
