/*
 * Under Robolectric, sends Activity's managed-dialog calls (showDialog with a Bundle,
 * dismissDialog and removeDialog) to Activity's own implementations. The reflector interface below
 * is declared with direct = true, so the framework code runs instead of this shadow. That
 * framework path is the one that reaches onCreateDialog(int, Bundle).
 */
package com.valtaren.primadeskclient;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds the dialogs of showDialog through onCreateDialog(int) only,
 * while Android calls onCreateDialog(int, Bundle), the one the app's activities override: with it
 * their dialogs never show. This shadow lets Android's own managed dialog code run instead.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// Because the reflector is direct, this calls the real Activity method body and not this
		// shadow method, which would otherwise call itself without end.
		return reflector(ManagedDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, activity).removeDialog(id);
	}

	@ForType(value = Activity.class, direct = true)
	interface ManagedDialogs {
		boolean showDialog(int id, Bundle args);

		void dismissDialog(int id);

		void removeDialog(int id);
	}
}
