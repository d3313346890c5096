/*
 * Shows one library thing in a LibraryThingDescriptionFragment. The LibraryThing comes from saved
 * state or the intent extras. For the print action it is instead built from a plain Thing in the
 * intent, which needs a signed-in user; a signed-out user is sent a sign-out broadcast and the
 * screen closes. The screen also closes if no thing is found.
 */
package com.quadanor.mobile.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.quadanor.api.LogoutReceiver;
import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.Thing;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.library.LibraryThingDescriptionFragment;

public class LibraryThingDetailActivity extends BaseActivity {
    private static final String TAG = "LibraryThingDetailActivity";
    private View loadingFooter;
    LibraryThing thing;
    
    @Override
    public String getScreenTitle()
    {
        return "LibraryThingDetail";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_thing_detail);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stable layout drawn behind the status bar
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        this.loadingFooter = this.findViewById(R.id.footerLoading);
        // The launching intent is expected to carry an action, since it is compared directly. Any
        // action other than print reads EXTRA_THING from saved state, or from the intent extras on
        // a fresh start.
        if (!this.getIntent().getAction().equals("com.quadanor.action.ACTION_PRINT")) {
            if (savedInstanceState == null) {
                savedInstanceState = this.getIntent().getExtras();
            }
            this.thing = savedInstanceState.getParcelable("com.quadanor.ui.EXTRA_THING");
        } else if (((QuadaNorMobileApp) this.getApplication()).getAuthManager().isSignedIn()) {
            // The print path reads a different key and ignores saved state, so every recreation
            // wraps the intent's Thing again.
            Thing printThing = this.getIntent().getParcelableExtra("com.quadanor.EXTRA_THING");
            this.thing = new LibraryThing(printThing);
        } else {
            Intent signOutIntent = new Intent(this.getBaseContext(), LogoutReceiver.class);
            signOutIntent.setAction("com.quadanor.action.SIGNOUT");
            // Finishing and returning keep the rest of onCreate from running without a thing.
            this.sendBroadcast(signOutIntent);
            this.finish();
            return;
        }
        if ((this.thing != null) && (this.thing.getThing() != null)) {
            // The thing is already in hand, so the loading footer is hidden at once.
            this.loadingFooter.setVisibility(View.GONE);
            String name = this.thing.getThing().getName();
            if ((name != null) && (name.length() > 18)) {
                String shortName = name.substring(0, 18) + "...";
            }
            // Skipped after recreation, when the restored fragment already fills the container.
            if (this.getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                Fragment fragment = new LibraryThingDescriptionFragment();
                Bundle arguments = new Bundle();
                // The fragment gets both the inner Thing and its LibraryThing wrapper.
                arguments.putParcelable("com.quadanor.ui.EXTRA_THING", this.thing.getThing());
                arguments.putParcelable("com.quadanor.ui.EXTRA_LIBRARY_THING", this.thing);
                fragment.setArguments(arguments);
                this.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            }
        } else {
            Log.w(LibraryThingDetailActivity.TAG, "thing from savedInstanceState is null, finishing...");
            this.finish();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("com.quadanor.ui.EXTRA_THING", this.thing);
    }
}
