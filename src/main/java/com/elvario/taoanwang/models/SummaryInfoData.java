/*
 * Pairs an integer code with a SummaryInfo payload; data stays null until setData runs.
 */
package com.elvario.taoanwang.models;

public class SummaryInfoData {
	private int code;
	private SummaryInfo data;
	
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public SummaryInfo getData() {
		return data;
	}
	public void setData(SummaryInfo data) {
		this.data = data;
	}
}
