package com.quadanor.mobile.fragment.notification;

/**
 * Progress screen while a print unloads its filament, in the printer setup monitor: the same
 * screen as UnloadingFilamentFragment, under a name that does not clash with the setup's own
 * UnloadingFilamentFragment.
 */
public class UnloadingFilamentStatusFragment extends UnloadingFilamentFragment {
}
