package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the app store's purchase screen: it answers at once, unpaid (RESULT_CANCELED),
 * unless a test's own call to setPaid(true) made it answer paid (RESULT_OK).
 */
public class BillingActivity extends Activity {

	private static boolean sPaid = false;

	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static Intent getBuyIntent(Context context, String sku) {
		return new Intent(context, BillingActivity.class).putExtra("sku", sku);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(sPaid ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("sku", getIntent().getStringExtra("sku")));
		finish();
	}
}
