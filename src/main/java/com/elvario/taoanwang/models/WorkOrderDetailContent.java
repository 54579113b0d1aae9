/*
 * Pairs an integer code with a WorkOrderDetail payload; data stays null until setData runs.
 */
package com.elvario.taoanwang.models;

public class WorkOrderDetailContent {
	private int code;
	private WorkOrderDetail data;
	
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public WorkOrderDetail getData() {
		return data;
	}
	public void setData(WorkOrderDetail data) {
		this.data = data;
	}
}
