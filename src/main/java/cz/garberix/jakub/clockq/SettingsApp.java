/*
 * Settings screen activity that also manages the premium in-app purchase through the Checkout
 * billing library. On creation it shows a progress indicator and loads the purchase inventory. It
 * records whether the premium item is owned in Config.isPremium and only then adds the settings
 * fragment. buyPremium runs the purchase flow; success, or an already-owned reply, marks premium
 * and replaces the fragment with a fresh one. The checkout object lives as long as the activity:
 * it is started in onCreate, fed billing results from onActivityResult and stopped in onDestroy.
 */
package cz.garberix.jakub.clockq;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import cz.garberix.jakub.dialogs.ChangelogDialogFragment;
import cz.garberix.jakub.dialogs.PremiumDialogFragment;
import cz.garberix.jakub.jkutils.JKUtils;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;
import org.solovyev.android.checkout.Sku;

public class SettingsApp extends ActionBarActivity implements PreferenceListFragment.OnPreferenceAttachedListener {
	
	/**
	 * The fragment found or added by initFragment(false); a fragment created with forceNewFragment
	 * true is not stored here.
	 */
	private SettingsFragment f;
	private Inventory inventory;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Crashlytics.start(this);
        
        setContentView(R.layout.preferences);
        
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        getSupportActionBar().setElevation(JKUtils.dpToPx(this, 4));
        }
        
        // checkout must be started before loadInventory is called on it.
        checkout.start();
        checkout.loadInventory().whenLoaded(new Inventory.Listener() {
        	@Override
        	public void onLoaded(Inventory.Products products) {
        		// Premium depends on owning the clockq_premium SKU inside the inapp product. The
        		// fragment is created only after this callback, so until then only the progress
        		// indicator shows.
        		final Inventory.Product upgrade = products.get("inapp"); //$NON-NLS-1$
        		
        		boolean purchased = upgrade.isPurchased("clockq_premium"); //$NON-NLS-1$
				Log.i("Premium", "Upgrade " + (purchased ? "purchased" : "not purchased")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if(purchased) {
					Config.isPremium = true;
				} else
					Config.isPremium = false;
				
				onPremiumLoaded();
        	}
        });
        
        startLoading();
    }
    
    /**
     * This field initializer runs at construction, before onCreate, and binds the checkout to this
     * activity and to the application-wide Checkout.
     */
    private final ActivityCheckout checkout = Checkout.forActivity(this, ClockQApplication.getCheckout());
    
    private void onPremiumLoaded() {
    	initFragment(false);
    }
    
    public void onBoughtPremium() {
    	initFragment(true);
    }
    
    public void buyPremium() {
	    try {
	    	// The flow must exist before requests.purchase below fetches it through
	    	// getPurchaseFlow; on any error other than already-owned, it shows a toast and
	    	// destroys the flow.
	    	checkout.createPurchaseFlow(new RequestListener<Purchase>() {
				@Override
				public void onSuccess(Purchase purchase) {
					onPurchased();
				}
				@Override
				public void onError(int response, Exception e) {
					if(response == ResponseCodes.ITEM_ALREADY_OWNED) onPurchased();
					else {
						Toast.makeText(SettingsApp.this, getString(R.string.purchase_failed), Toast.LENGTH_LONG).show();
						checkout.destroyPurchaseFlow();
					}
				}
	    	});
	    	
	    	inventory = this.checkout.loadInventory();
	        inventory.whenLoaded(new Inventory.Listener() {
	            @Override
	            public void onLoaded(Inventory.Products products) {
	                final Inventory.Product product = products.get("inapp"); //$NON-NLS-1$
	                // Buys the first SKU listed in the inapp product, so that list's order decides
	                // which item is offered.
	                final Sku upgradeSku = product.getSkus().get(0);
	                
	                checkout.whenReady(new Checkout.ListenerAdapter() {
	                	@Override
	                	public void onReady(BillingRequests requests) {
	                		// Launch purchase flow
	                		requests.purchase(upgradeSku, null, checkout.getPurchaseFlow());
	                	}
	                });
	            }
	        });
    	} catch(Exception e) {
    		// Any exception while setting up the flow gets the same toast as a failed purchase.
    		e.printStackTrace();
    		Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
    	}
    }
    
    // Callback for when a purchase is finished
    private void onPurchased() {
    	Log.d("clockq", "Purchase is premium upgrade. Congratulating user."); //$NON-NLS-1$ //$NON-NLS-2$
    	JKUtils.croutonSuccess(this, R.string.thank_you_for_purchasing_premium);
    	
    	// The flag is set before the rebuild so the new fragment already sees premium.
    	Config.isPremium = true;
    	
    	onBoughtPremium();
    }
	
	/**
	 * With forceNewFragment true, the holder's content is always replaced by a new
	 * SettingsFragment. Otherwise the fragment tagged prefs is reused, for example one restored
	 * after recreation, or a new one is added under that tag. commitAllowingStateLoss avoids the
	 * exception a plain commit throws if the inventory callback arrives after state has been
	 * saved.
	 */
	private void initFragment(boolean forceNewFragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		if(forceNewFragment) {
			ft.replace(R.id.cFragmentHolder, new SettingsFragment(), "prefs").commitAllowingStateLoss(); //$NON-NLS-1$
		} else {
			f = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("prefs"); //$NON-NLS-1$
			if(f != null) {
				ft.show(f);
			} else {
				f = new SettingsFragment();
				ft.add(R.id.cFragmentHolder, f, "prefs").commitAllowingStateLoss(); //$NON-NLS-1$
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Resets all stored settings to their defaults, then restarts this activity with its
		// original intent so the screen rebuilds from them.
		case R.id.menu_clear:
			Settings.clear(SettingsApp.this);
			Intent intent = SettingsApp.this.getIntent();
			SettingsApp.this.finish();
			SettingsApp.this.startActivity(intent);
			break;
		case R.id.menu_about:
			showChangelog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
		
	}
	
	public void showChangelog() {
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		DialogFragment dialog = new ChangelogDialogFragment();
		dialog.show(trans, "dialog"); //$NON-NLS-1$
	}
	
	public void showPremium() {
		// new Handler() binds to the calling thread's looper, so the dialog is shown on a later
		// pass of that loop rather than inside the current call.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
				DialogFragment dialog = new PremiumDialogFragment();
				dialog.show(trans, "dialog"); //$NON-NLS-1$
			}
			
		});
	}
	
	/**
	 * Any exception, such as a missing progress view, is swallowed, so these calls never fail.
	 */
	public void startLoading() {
		try {
			findViewById(R.id.cInitProgress).setVisibility(View.VISIBLE);
		} catch(Exception e) {}
	}
	
	public void stopLoading() {
		try {
			findViewById(R.id.cInitProgress).setVisibility(View.GONE);
		} catch(Exception e) {}
	}
	
    @SuppressWarnings( "unused" )
	private static final int RC_REQUEST = 7869;

	@Override
	public void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);
		// Forwards activity results so the checkout's purchase flow receives the billing reply.
		checkout.onActivityResult(request, response, data);
	}

	@Override
	public void onDestroy() {
		checkout.stop();
		super.onDestroy();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Adds a fixed entry before saving, so the saved bundle always holds at least one key.
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE"); //$NON-NLS-1$ //$NON-NLS-2$
        super.onSaveInstanceState(savedInstanceState);
    }
}
