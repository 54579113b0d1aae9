/*
 * Holds a withdrawal amount, bank account id and paymentPassword. The two-argument constructor
 * sets only the first two.
 */
package com.elvario.taoanwang.models;

public class WithDrawModel {
	private String paymentPassword;
	private long amount;
	private int bankAccountId;

	public WithDrawModel() {
	}

	public WithDrawModel(long amount, int bankAccountId) {
        super();
		this.amount = amount;
		this.bankAccountId = bankAccountId;
	}

}
