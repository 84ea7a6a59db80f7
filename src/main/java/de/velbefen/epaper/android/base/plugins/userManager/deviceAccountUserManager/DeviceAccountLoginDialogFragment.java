/*
 * Shows a dialog that lists the device's accounts of one account type as radio buttons and logs in
 * with the chosen name. Each resume rebuilds the list. Without the GET_ACCOUNTS permission, the OK
 * button instead asks for it, or sends the user to the app settings once asking is no longer
 * possible. A broadcast receiver waits for the permission result and rebuilds the list on a grant.
 * Submitting tries registration first and falls back to login; either success closes the dialog.
 */
package de.velbefen.epaper.android.base.plugins.userManager.deviceAccountUserManager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import de.velbefen.android.generic.app.Constants;
import de.velbefen.android.generic.util.IntentUtil;
import de.velbefen.android.generic.util.PermissionsUtil;
import de.velbefen.epaper.android.base.LibraryActivity;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractLibraryDialogFragment;
import de.velbefen.epaper.android.base.task.LoginAsyncTask;
import de.velbefen.epaper.android.base.task.RegisterAsyncTask;

public class DeviceAccountLoginDialogFragment extends AbstractLibraryDialogFragment {
	/**
	 * Account type passed to AccountManager.getAccountsByType; a value set through setAccountType
	 * shows up the next time the list is rebuilt.
	 */
	private String accountType = "com.google";
	/**
	 * Clicked account name with its spaces removed; it stays null until a radio button is clicked,
	 * and then validate fails.
	 */
	private String selected;
	/**
	 * Non-null only while a permission request is pending; the null check in the click listener
	 * keeps repeated clicks from registering a second receiver.
	 */
	private BroadcastReceiver permissionReceiver;
	private TextView secondDescription;

	public DeviceAccountLoginDialogFragment setAccountType(String accountType) {
		this.accountType = accountType;
		return this;
	}

	@Override
	protected View templateOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_account_login, container, false);
		secondDescription = (TextView) root.findViewById(R.id.second_description);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding on every resume picks up a permission granted in the app settings while the
		// dialog was in the background.
		inflateAccounts((ViewGroup) root.findViewById(R.id.accounts), getActivity().getLayoutInflater());
	}

	/**
	 * True while Android would still show a rationale or the stored preference does not mark the
	 * permission as denied forever; false switches the OK button to the app-settings route.
	 */
	protected boolean canAskUserForPermission() {
		return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS) || !AppContext.prefs().isPermissionsGetAccountsDeniedForever();
	}

	private void inflateAccounts(final ViewGroup root, final LayoutInflater inflater) {
		// Cleared first because this runs on each resume and again after a grant, and would
		// otherwise add the accounts twice.
		root.removeAllViews();

		if (!PermissionsUtil.isPermissionGranted(getActivity(), Manifest.permission.GET_ACCOUNTS, LibraryActivity.REQUEST_PERMISSION_CODE_GET_ACCOUNTS_LOGIN, false)) {
			if (canAskUserForPermission()) {
				okButton.setText(R.string.login_button_need_permissions);
				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.GET_ACCOUNTS}, LibraryActivity.REQUEST_PERMISSION_CODE_GET_ACCOUNTS_LOGIN);

						if (permissionReceiver == null) {
							IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_PERMISSIONS_ALLOWANCE_CHANGED);
							permissionReceiver = new BroadcastReceiver() {

								@Override
								public void onReceive(Context context, Intent intent) {
									if (getActivity() != null) {
										int result = intent.getIntExtra(Constants.EXTRAS_RESULT, -1);
										// Broadcasts for other request codes are ignored and leave
										// the receiver registered.
										if (intent.getIntExtra(Constants.EXTRAS_REQUEST_CODE, 0) == LibraryActivity.REQUEST_PERMISSION_CODE_GET_ACCOUNTS_LOGIN) {
											if (result == PackageManager.PERMISSION_GRANTED) {
												inflateAccounts(root, inflater);
												setOkButtonToStandard();
											} else if (!canAskUserForPermission()) {
												setOkButtonToSendUserToAppSettings();
											}
											// Any result for this request code, granted or not,
											// ends the wait, so a later click registers a fresh
											// receiver.
											getActivity().unregisterReceiver(permissionReceiver);
											permissionReceiver = null;
										}
									}
								}
							};
							getActivity().registerReceiver(permissionReceiver, intentFilter);
						}
					}
				});
			} else {
				setOkButtonToSendUserToAppSettings();
			}
		} else {
			setOkButtonToStandard();

			AccountManager am = AccountManager.get(getActivity());
			Account accounts[] = am.getAccountsByType(accountType);

			final View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selected = (String) v.getTag();
				}
			};

			for (Account account : accounts) {
				// With attachToRoot true, inflate returns the container, so the new RadioButton is
				// fetched as its last child.
				inflater.inflate(R.layout.dialog_account_login_item, root, true);
				RadioButton item = (RadioButton) root.getChildAt(root.getChildCount() - 1);
				// Spaces are stripped before the name is shown and stored as the tag, e.g. "my
				// name" becomes "myname", which is the value later sent as email.
				String accountName = account.name.replace(" ", "");
				item.setText(accountName);
				item.setTag(accountName);
				item.setOnClickListener(onClickListener);
			}
		}
	}

	protected void setOkButtonToStandard() {
		okButton.setText(R.string.ok);
		okButton.setOnClickListener(new DoSubmitOnClickListener());
	}

	protected void setOkButtonToSendUserToAppSettings() {
		okButton.setText(R.string.login_button_to_settings);
		secondDescription.setText(R.string.login_description_sdk_23_after_denied_forever);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.appSettings(getActivity());
			}
		});
	}

	@Override
	protected ContentValues collectValues() {
		ContentValues cv = new ContentValues();
		cv.put("email", selected);
		// Device accounts have no password, so a fixed placeholder is sent.
		cv.put("password", "fakePassword");
		return cv;
	}

	@Override
	protected boolean validate(ContentValues contentValues) {
		boolean result = true;
		// TextUtils.isEmpty also covers null, the case when no account was clicked or none exist.
		if (TextUtils.isEmpty(contentValues.getAsString("email"))) {
			addValidationError(R.string.err_email_wrong_format);
			result = false;
		}

		return result;
	}

	@Override
	protected void onValidationSuccessful(final ContentValues cv) {
		// The already-registered callback retries the same values as a login; only a success of
		// either task dismisses the dialog.
		new RegisterAsyncTask(activityContext, cv) {

			@Override
			public void onSuccess() {
				dismiss();
			}

			@Override
			public void onAlreadyRegistered() {
				new LoginAsyncTask(activityContext, cv) {
					@Override
					public void onSuccess() {
						dismiss();
					}
				}.executeOnSeparateThread();
			}
		}.setShowProgressBar().setContextListener(activityContext).executeOnSeparateThread();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A request still pending when the view goes away would leave its receiver registered, so
		// it is removed here.
		if (permissionReceiver != null) {
			getActivity().unregisterReceiver(permissionReceiver);
			permissionReceiver = null;
		}
	}
}
