/*
 * Computes a monthly loan payment for the vehicle passed in the "vehicle" intent extra from six
 * seek bars. Each bar writes a label of the form "prefix value" on every move. updatePayment
 * parses the second space-separated word of each label, so the label text is the only input the
 * PaymentCalculator receives. Payments are recomputed only when a bar is released. resetCalculator
 * restores the default bars and labels, and updatePayment must run after it.
 */
package com.elvovel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvovel.model.PaymentCalculator;
import com.elvovel.model.Vehicle;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

public class PaymentsActivity extends BaseActivity {

	private SeekBar interestRateSeekBar;
	private SeekBar loanTermSeekBar;
	private SeekBar downPaymentSeekBar;
	private SeekBar tradeInSeekBar;
	private SeekBar taxSeekBar;
	private SeekBar vehiclePriceSeekBar;
	private TextView paymentValueText;
	private TextView interestRateText;
	private TextView loanTermText;
	private TextView downPaymentText;
	private TextView tradeInText;
	private TextView taxText;
	private TextView vehiclePriceText;
	private Button resetButton;
	/**
	 * When the extra is missing, resetCalculator does nothing and the bars and labels keep the
	 * values from the layout.
	 */
	private Vehicle vehicle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payments);
	
		vehiclePriceSeekBar = (SeekBar) findViewById(R.id.bar_vehicle_price);
		interestRateSeekBar = (SeekBar) findViewById(R.id.bar_interest_rate);
		loanTermSeekBar = (SeekBar) findViewById(R.id.bar_loan_term);
		downPaymentSeekBar = (SeekBar) findViewById(R.id.bar_down_payment);
		tradeInSeekBar = (SeekBar) findViewById(R.id.bar_trade_in);
		taxSeekBar = (SeekBar) findViewById(R.id.bar_tax);

		vehiclePriceText = (TextView) findViewById(R.id.text_vehicle_price);
		interestRateText = (TextView) findViewById(R.id.text_interest_rate);
		loanTermText = (TextView) findViewById(R.id.text_loan_term);
		downPaymentText = (TextView) findViewById(R.id.text_down_payment);
		tradeInText = (TextView) findViewById(R.id.text_trade_in);
		taxText = (TextView) findViewById(R.id.text_tax);

		resetButton = (Button) findViewById(R.id.button_reset);
		paymentValueText = (TextView) findViewById(R.id.payment_value);

		vehicle = AppUtils.getIntentExtra(getIntent(), "vehicle", null);

		// The reset must come first because updatePayment reads the labels that the reset writes.
		resetCalculator();
		updatePayment();
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetCalculator();
				updatePayment();

			}
		});
	}

	private void resetCalculator() {
		if (vehicle != null) {
			// A final price of 0 falls back to 5000. The price bar spans twice the price, so 20000
			// gives a range of 0 to 40000.
			int price = (vehicle.getFinalPrice() != 0) ? vehicle.getFinalPrice() : 5000;
			vehiclePriceSeekBar.setMax(price * 2);
			vehiclePriceSeekBar.setProgress(price);
			vehiclePriceSeekBar.setOnSeekBarChangeListener(new AmountSeekBarListener(vehiclePriceText, "$"));
			vehiclePriceText.setText("$ " + price);

			downPaymentSeekBar.setMax(price);
			// SeekBar limits progress to its max, so with a price under 1000 the down payment
			// becomes the price; the label reads getProgress so it shows the limited value.
			downPaymentSeekBar.setProgress(1000);
			downPaymentSeekBar.setOnSeekBarChangeListener(new AmountSeekBarListener(downPaymentText, "$"));
			downPaymentText.setText("$ " + downPaymentSeekBar.getProgress());

			tradeInSeekBar.setMax(price);
			tradeInSeekBar.setProgress(0);
			tradeInSeekBar.setOnSeekBarChangeListener(new AmountSeekBarListener(tradeInText, "$"));
			// On the first reset each listener is attached only after setProgress, so nothing has
			// written the labels yet and they are set here by hand.
			tradeInText.setText("$ " + 0);

			taxSeekBar.setMax(20);
			taxSeekBar.setProgress(16);
			// Progress 0 to 20 maps to 4.0 to 9.0 percent in steps of 0.25; the default of 16
			// gives 4.0 + 16 × 0.25 = 8.0, which matches the label below.
			taxSeekBar.setOnSeekBarChangeListener(new PercentSeekBarListener(taxText, 4.0f, 0.25f, "%"));
			taxText.setText("% 8.0");

			interestRateSeekBar.setMax(20);
			interestRateSeekBar.setProgress(16);
			interestRateSeekBar.setOnSeekBarChangeListener(new PercentSeekBarListener(interestRateText, 4.0f, 0.25f, "%"));
			interestRateText.setText("% 8.0");

			// Progress 0 to 5 maps to 12 to 72 months through progress × 12 + 12, so the default
			// of 5 gives 72.
			loanTermSeekBar.setMax(5);
			loanTermSeekBar.setProgress(5);
			loanTermSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// updatePayment takes the second space-separated word of this text as the
					// term, so the mo_ format must put the month count there.
					loanTermText.setText(String.format(getString(R.string.mo_), (progress * 12) + 12));
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
					updatePayment();
				}
			});
			loanTermText.setText(String.format(getString(R.string.mo_), 72));			
		}
	}

	/**
	 * Writes whole amounts such as "$ 1500", where the word after the space is the integer that
	 * updatePayment parses.
	 */
	private class AmountSeekBarListener implements SeekBar.OnSeekBarChangeListener {

		private TextView label;
		private String prefix;

		private AmountSeekBarListener(TextView text, String prefix) {
			label = text;
			this.prefix = prefix;
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			label.setText(prefix + " " + progress);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			updatePayment();
		}
	}

	/**
	 * Turns integer progress into a float with minValue + progress × step and writes the suffix
	 * text before the value, as in "% 8.0".
	 */
	private class PercentSeekBarListener implements SeekBar.OnSeekBarChangeListener {

		private TextView label;
		private float minValue;
		private float step;
		private String suffix;

		private PercentSeekBarListener(TextView text, float minValue, float step, String suffix) {
			label = text;
			this.minValue = minValue;
			this.step = step;
			this.suffix = suffix;
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			float value = minValue + progress * step;
			label.setText(suffix + " " + value);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			updatePayment();
		}
	}

	/**
	 * Each split(" ")[1] depends on the labels keeping the "prefix value" form set by the
	 * listeners and by resetCalculator.
	 */
	private void updatePayment() {
		int price = Integer.parseInt(vehiclePriceText.getText().toString().split(" ")[1]);
		float tax = Float.parseFloat(taxText.getText().toString().split(" ")[1]);
		int down = Integer.parseInt(downPaymentText.getText().toString().split(" ")[1]);
		int tradeIn = Integer.parseInt(tradeInText.getText().toString().split(" ")[1]);
		int term = Integer.parseInt(loanTermText.getText().toString().split(" ")[1]);
		float rate = Float.parseFloat(interestRateText.getText().toString().split(" ")[1]);
		int payment = PaymentCalculator.getInstance().calculatePayment(price, tax, down, tradeIn, term, rate);

		// A result of 0 or less shows the n_a string instead of an amount.
		paymentValueText.setText((payment > 0) ? ("$ " + payment) : getString(R.string.n_a));
	}
}
