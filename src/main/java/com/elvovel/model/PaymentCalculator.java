/*
 * Computes a whole-unit monthly loan payment through one shared instance.
 */
package com.elvovel.model;

public class PaymentCalculator {
	private static PaymentCalculator instance = new PaymentCalculator();

	public static PaymentCalculator getInstance() {
		return instance;
	}

	private PaymentCalculator() {
	}

	/**
	 * tax and rate are percentages, and months must be positive. The method adds tax, subtracts
	 * the down payment and trade-in, then amortizes. Price 20000, tax 8 and rate 8 over 72 months
	 * give a total of 21600 and a payment of 378, truncated from about 378.7.
	 */
	public int calculatePayment(int price, float tax, int down, int trade,
			int months, float rate) {
		int total, monthly = 0;
		total = (int) (price + price * (tax / 100));
		total = total - down - trade;
		if (rate == 0) {
			// With no interest, the total is split by integer division, so 21600 over 72 months
			// gives 300.
			monthly = total / months;
		} else {
			// rate*100/10000 reduces to rate/100, so 8 becomes 0.08 and then about 0.00667 per
			// month.
			rate = (((rate * 100) / 10000) / 12);
			monthly = (int) ((Math.pow((1.0 + rate), months) * total * rate) / (Math
					.pow((1.0 + rate), months) - 1));
		}
		return monthly;
	}
}
