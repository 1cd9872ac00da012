package com.lanrelio.audionews.library.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.lanrelio.audionews.library.R;

/**
 * Wraps AccountManager for one Activity. It picks an account of a given type and requests auth
 * tokens, and any system prompt is launched from that Activity.
 */
public class AccountHelper {
	/***
	 * Feed key
	 */
	public static final String EXTRA_FEED = "extra_feed";
	/***
	 * Google account type.
	 */
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	/***
	 * Activity to the helper.
	 */
	private final Activity mAct;
	/***
	 * 
	 * @param act Activity to the helper.
	 */
	public AccountHelper(Activity act) {
		this.mAct = act;		
	}
	/**
	 * If only one account matches the specified type then it will be returned,
	 * otherwise the user may be asked to select one if there is more than one.
	 * @param accountType String of desired account type.
	 * @throws AccountNotFoundException
	 */
	public void selectAccount(String accountType, IAccountSelection callback) throws AccountNotFoundException {
		// Rejected up front so no account lookup or dialog starts without a receiver for the
		// result.
		if(callback==null)
			throw new NullPointerException();
		Account[] accounts;
		AccountManager manager = AccountManager.get(mAct);
		if(manager!=null){
			accounts = manager.getAccountsByType(accountType);
			// With several matches the choice goes to a dialog, so the callback runs later, from
			// the dialog, after this method has returned.
			if(accounts!=null && accounts.length>1){
				askForAccount(mAct.getString(R.string.select_account), accounts, callback);
				return;
			}
			else if(accounts!=null && accounts.length==1){
				callback.onAccountSelected(accounts[0]);
				return;
			}
		}
		// Reached when AccountManager is unavailable, the lookup gives null, or no account matches
		// the type.
		throw new AccountNotFoundException("There isn't an Account of type:"+accountType);
	}
	/***
	 * Get authtoken.
	 * @param ac Account.
	 * @param idFeed NewsFeed id.
	 * @param amCallback
	 * @param handler
	 */
	public void getAuthToken(Account ac, long idFeed, AccountManagerCallback<Bundle> amCallback, Handler handler) {
		Bundle options =  new Bundle();
		// The feed id travels in the options bundle under EXTRA_FEED.
		options.putLong(EXTRA_FEED, idFeed);
		// Requests the two listed userinfo scopes, space-separated after the "oauth2:" prefix.
		getAuthToken(mAct, ac, "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email", options,  amCallback,  handler);
	}
	/***
	 * Get authtoken.
	 * @param ac Account.
	 * @param authTokenType authentication token type.
	 * @param amCallback
	 * @param handler
	 */
	public void getAuthToken(Account ac, String authTokenType, AccountManagerCallback<Bundle> amCallback, Handler handler) {
		// Empty options, so nothing extra is passed.
		Bundle options =  new Bundle();
		getAuthToken(mAct, ac, authTokenType, options,  amCallback,  handler);
	}
	/**
	 * Obtains the authToken object for the specified Account object.
	 * @param act Activity context.
	 * @param ac Account.
	 * @param authTokenType authentication token type.
	 * @param options Authentication options.
	 * @param amCallback Callback object.
	 * @param handler Handler to the callback.
	 */
	void getAuthToken(Activity act, Account ac, String authTokenType, Bundle options, AccountManagerCallback<Bundle> amCallback, Handler handler) {
		AccountManager am;
		am = AccountManager.get(act);
		// Without an AccountManager the request is dropped and amCallback is never invoked.
		if(am!=null){
			// Passing the Activity lets AccountManager start any needed credential or consent
			// screen itself.
			am.getAuthToken(ac, authTokenType, options, act, amCallback,  handler);
		}
	}
	/**
	 * Shows to the user account to select.
	 * @param strTitle Title to the dialog.
	 * @param accounts Account array.
	 * @param callback
	 */
	private void askForAccount(String strTitle, final Account[] accounts, final IAccountSelection callback) {
		final int size = accounts.length;
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setTitle(strTitle);
		// Rows follow the array order, so the tapped index maps straight back to accounts[which].
		String accountList[] = new String[size];
		for(int i=0; i<size; i++){
			accountList[i] = accounts[i].name;
		}
		builder.setItems(accountList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onAccountSelected(accounts[which]);
			}
		});
		// Dismissing without a choice, such as with the back key, still reports to the callback so
		// the caller is not left waiting.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onNothingSelected();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Callback interface on Account select.
	 */
	public interface IAccountSelection{
		/***
		 * Callback on Account selected.
		 * @param ac Account selected.
		 */
		void onAccountSelected(Account ac);
		/***
		 * Callback when nothing was selected.
		 */
		void onNothingSelected();
	}
	/***
	 * An exception indicating an account could not be found matching the specified type.
	 */
	public class AccountNotFoundException extends Exception {

		/**
		 * @see Exception#serialVersionUID
		 */
		private static final long serialVersionUID = -1505940475015887272L;
		/**
		 * Construct a new AccountNotFoundException with the specified detail message.
		 * @param detailMessage The detail message to display.
		 */
		public AccountNotFoundException(String detailMessage) {
			super(detailMessage);
		}

	}
		
	
}
