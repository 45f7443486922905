package cz.garberix.jakub.clockq;

import android.app.Application;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Products;

import java.util.Arrays;

/**
 * Holds the application-wide Checkout: one Billing of the application, selling the premium SKU
 * among the in-app products.
 */
public class ClockQApplication extends Application {

	private static Checkout checkout;

	@Override
	public void onCreate() {
		super.onCreate();

		Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
			@Override
			public String getPublicKey() {
				return getString(R.string.billing_public_key);
			}
		});
		checkout = Checkout.forApplication(billing, Products.create().add(ProductTypes.IN_APP, Arrays.asList("clockq_premium"))); //$NON-NLS-1$
	}

	public static Checkout getCheckout() {
		return checkout;
	}
}
