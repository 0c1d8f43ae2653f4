/*
 * Activity that adds nothing to BaseActivity beyond a public no-argument constructor.
 */
package jp.co.belvedex.cal.activities;

import jp.co.belvedex.activities.BaseActivity;

public class PaymentActivity extends BaseActivity {

	public PaymentActivity() {
		super();
	}
}
