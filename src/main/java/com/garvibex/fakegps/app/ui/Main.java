/*
 * Runs the main screen of a mock-location app. The user picks a point on a map, the start button
 * hands that point to FakeGPSService and closes the screen, and the stop button is shown while the
 * service reports it is running. The activity binds to the service in onCreate and starts it in
 * onStart. A click made before the binding arrives is stored and replayed from the connection
 * callback. The map's center, zoom and type are saved to the activity's private preferences in
 * onStop and restored when the map reports ready. Places reach the map from geocoded searches,
 * incoming intents, typed coordinates, the saved-location dialogs and the service's status
 * broadcasts.
 */
package com.garvibex.fakegps.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbebex.App;
import com.garvibex.fakegps.app.FakeGPSService;
import com.garvibex.fakegps.app.Settings;
import com.garvibex.fakegps.free.R;

import unnamed.FallbackMapController;
import unnamed.Geocoder;
import unnamed.GeoPoint;
import unnamed.GoogleMapController;
import unnamed.GpsChecker;
import unnamed.Links;
import unnamed.LocationDatabase;
import unnamed.MapController;
import unnamed.MapOptions;
import unnamed.MapPoint;
import unnamed.MapReadyCallback;
import unnamed.MapTypes;
import unnamed.NameInputDialog;
import unnamed.PlayServicesChecker;
import unnamed.PrefKeys;
import unnamed.RatingCancelListener;
import unnamed.RatingController;
import unnamed.SavedLocationsDialog;

/**
 * Acts as the click listener for both floating buttons and as the navigation drawer's item
 * listener.
 */
public class Main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Passed to createFragment each time a map fragment is built, so the flags set in the
     * constructor apply to both map implementations.
     */
    private MapOptions mapOptions = new MapOptions();
    private MapController mapController;
    private FloatingActionButton startButton;
    private FloatingActionButton stopButton;
    private LocationDatabase database;
    private SQLiteStatement favoritesCountStatement;
    /**
     * A map type code read and written through MapTypes. It is loaded from PREF_MM (default 1),
     * forced to 256 by updateMapFragment when Play services are unavailable, changed by the
     * map-type chooser and saved back in onStop.
     */
    private int mapType;
    /**
     * Null until onServiceConnected runs; onClick stores the click instead of acting while it is
     * null.
     */
    private FakeGPSService service;
    private SearchView searchView;
    private MenuItem searchItem;
    private Handler handler = new Handler();
    /**
     * Id of a button clicked before the service was bound; 0 means no click is waiting.
     */
    private int pendingClickId = 0;
    ServiceConnection serviceConnection;

    public Main() {
        mapOptions.showMyLocation = false;
        mapOptions.showZoomControls = true;
        mapOptions.showCompass = true;

        // The binder is cast to FakeGPSService.LocalBinder, so this connection only works with
        // that service's local binder.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Main.this.service = ((FakeGPSService.LocalBinder) iBinder).service;
                // Syncs the stop button with the service's state, because this activity may be
                // recreated while a fake location is already running.
                Main.this.setStopButtonVisible(Main.this.service != null && Main.this.service.isRunning());

                // Replays the stored click through performClick, which calls onClick again now
                // that service is set; onClick then clears pendingClickId.
                if (Main.this.pendingClickId != 0) {
                    View pendingButton = Main.this.findViewById(Main.this.pendingClickId);
                    if (pendingButton != null) {
                        pendingButton.performClick();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
            }
        };
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.database = new LocationDatabase(this);
        // Binding completes asynchronously, so service can still be null when the user first taps
        // a button; see pendingClickId.
        bindService(new Intent(this, FakeGPSService.class), this.serviceConnection, BIND_AUTO_CREATE);
        setContentView(R.layout.main_activity);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Runs once per install. The ACCURACY_UPDATED flag in the activity's private preferences
        // marks it done, and the accuracy value is changed only when it is "0" or missing, since a
        // missing value reads as "0".
        if (!preferences.getBoolean("ACCURACY_UPDATED", false)) {
            if (defaultSharedPreferences.getString(PrefKeys.ACCURACY, "0").equals("0")) {
                SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                edit.putString(PrefKeys.ACCURACY, "1");
                edit.commit();
            }
            SharedPreferences.Editor flagEdit = preferences.edit();
            flagEdit.putBoolean("ACCURACY_UPDATED", true);
            flagEdit.commit();
        }
        this.mapType = getPreferences(MODE_PRIVATE).getInt("PREF_MM", 1);
        // Compiled once and reused by every add-favorite check; onDestroy closes it before the
        // database.
        this.favoritesCountStatement = this.database.getReadableDatabase().compileStatement("select count(*) from favorites");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Settings.ACTION_SETTINGS_CHANGED);
        // Both receivers registered in onCreate are unregistered in onDestroy; the pair must stay
        // in step or the receiver leaks or unregister throws.
        registerReceiver(this.settingsReceiver, intentFilter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        this.startButton = (FloatingActionButton) findViewById(R.id.action_start);
        this.startButton.setOnClickListener(this);
        this.stopButton = (FloatingActionButton) findViewById(R.id.action_stop);
        this.stopButton.setOnClickListener(this);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        // Syncs the toggle's indicator with the drawer's current open or closed state.
        drawerToggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        Intent intent = getIntent();
        String action = intent.getAction();
        String searchText = null;
        // Each supported intent may give a text to geocode. Any other action, or a missing extra,
        // leaves searchText null and no search starts.
        if ("com.htc.laputa.map.action.REVERSE_ADDR_ON_MAP".equals(action)) {
            Bundle addressBundle = intent.getBundleExtra("REVERSE_ADDR_ON_MAP_BUNDLE");
            if (addressBundle != null) {
                searchText = addressBundle.getString("Address");
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            searchText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (searchText != null) {
                int linkStart = searchText.indexOf("http:");
                if (linkStart > 0) {
                    searchText = searchText.substring(0, linkStart - 1);
                }
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            // For example, a query of "q=Paris" becomes "Paris".
            if (!(data == null || data.getQuery() == null)) {
                // Strip a leading "key=" from the query
                searchText = data.getQuery().replaceFirst("^[a-zA-Z]+=", "");
            }
        }
        if (searchText != null) {
            searchLocation(searchText);
        }
        registerReceiver(this.locationReceiver, new IntentFilter(FakeGPSService.ACTION_STATUS_UPDATE));
        // Only warns; the activity still runs, and the button opens the system location settings.
        if (!GpsChecker.isGpsEnabled()) {
            new AlertDialog.Builder(this).setTitle(R.string.err_gps_disabled).setMessage(R.string.err_gps_disabled_msg).setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int i) {
                    Main.this.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }).show();
        }
    }

    /**
     * Creates the map fragment, or updates it in place. playServicesAvailable is 1 only when Play
     * services report status 0. Otherwise the type is forced to 256, and the map falls back to
     * FallbackMapController.
     */
    private void updateMapFragment() {
        int playServicesAvailable = PlayServicesChecker.getInstance().getAvailabilityStatus(this) == 0 ? 1 : 0;
        if (playServicesAvailable == 0) {
            this.mapType = 256;
        }
        // Recreate the map when there is none or its kind no longer matches the map type
        if (this.mapController == null
                || (MapTypes.isGoogleMap(this.mapType) && (this.mapController instanceof FallbackMapController))
                || (MapTypes.isFallbackMap(this.mapType) && (this.mapController instanceof GoogleMapController))) {
            Fragment fragment;
            // Runs when the new map is ready, so the saved center, zoom and type are applied to
            // the controller that has just been assigned to mapController.
            MapReadyCallback mapReadyCallback = new MapReadyCallback() {
                public final void onMapReady() {
                    SharedPreferences preferences = Main.this.getPreferences(Context.MODE_PRIVATE);
                    // The saved center is stored as integer degrees times 1,000,000, the same form
                    // onStop writes from getLatitudeE6 and getLongitudeE6.
                    int latitudeE6 = preferences.getInt("PREF_LAT", -3144000);
                    int longitudeE6 = preferences.getInt("PREF_LONG", -60020000);
                    Main.this.mapController.setCenter(new GeoPoint(latitudeE6, longitudeE6));
                    Main.this.mapController.setZoom(preferences.getInt("PREF_ZOOM", 3));
                    Main.this.mapController.setMapType(Main.this.mapType);
                    // Move the map's zoom controls to the top end corner
                    if (MapTypes.isGoogleMap(Main.this.mapType)) {
                        try {
                            // Looks up the view with id 1. Nothing changes unless it exists and
                            // already sits in a RelativeLayout, and any exception here is
                            // swallowed so map setup still finishes.
                            View zoomControls = Main.this.findViewById(1);
                            if (zoomControls != null && (zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.addRule(Build.VERSION.SDK_INT >= 17 ?
                                        RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT);
                                zoomControls.setLayoutParams(layoutParams);
                                int margin = Main.this.getResources().getDimensionPixelSize(R.dimen.zoom_control_margin);
                                layoutParams.setMargins(margin, margin, margin, margin);
                            }
                        } catch (Exception unused2) {
                        }
                    }
                }
            };
            // A GoogleMapController is used only when the type is a Google map type and Play
            // services are available; every other case gets the fallback controller.
            this.mapController = MapTypes.isGoogleMap(this.mapType) && playServicesAvailable != 0
                    ? new GoogleMapController(mapReadyCallback) : new FallbackMapController(mapReadyCallback);
            fragment = this.mapController.createFragment(this.mapOptions);
            // Replacing the fragment in map_container discards the previous map view, and the new
            // controller's ready callback then restores the position.
            getFragmentManager().beginTransaction().replace(R.id.map_container, fragment).commit();
            return;
        }
        if (this.mapController != null) {
            // Same kind of map as before, so the existing controller only switches its type.
            this.mapController.setMapType(this.mapType);
        }
    }

    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A first back press closes an open drawer; only a second one leaves the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    public void onClick(View view) {
        // Clicks before binding are not lost: the id is kept and replayed from onServiceConnected.
        if (this.service == null) {
            this.pendingClickId = view.getId();
            return;
        }
        switch (view.getId()) {
            case R.id.action_start:
                if (this.service != null) {
                    setStopButtonVisible(true);
                    MapPoint point = this.mapController.getCenter();
                    // setFakeLocation takes longitude first, then latitude. A center of latitudeE6
                    // 48858370 becomes 48.85837 degrees.
                    this.service.setFakeLocation(point.getLongitudeE6() / 1000000.0d, point.getLatitudeE6() / 1000000.0d, true);
                    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    // PSC counts starts of a fake location and feeds the rating prompt check in
                    // onStart.
                    int startCount = preferences.getInt("PSC", 0) + 1;
                    edit.putInt("PSC", startCount).apply();
                    // Closes the screen right after starting, leaving the service to run in the
                    // background.
                    finish();
                    break;
                }
                break;
            case R.id.action_stop:
                // Reached only with service non-null, because onClick returns early while it is
                // null.
                this.service.stopFakeLocation();
                setStopButtonVisible(false);
                break;
        }
        // Clears a replayed click so it does not fire again on a later connection.
        this.pendingClickId = 0;
    }

    private void setStopButtonVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the button's place in the layout.
        this.stopButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void onStart() {
        super.onStart();
        // The start button stays disabled until mock locations are allowed, and the dialog
        // explains how to allow them. The check repeats on every onStart, so it picks up a change
        // made in settings.
        boolean mockAllowed = App.checkMockLocationAllowed(this);
        this.startButton.setEnabled(mockAllowed);
        if (!mockAllowed) {
            showMockLocationDialog(Build.VERSION.SDK_INT >= 21);
        }
        // Only warns when external storage is not mounted and offers the storage settings; nothing
        // else is blocked.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            new AlertDialog.Builder(this).setMessage(R.string.err_media_not_mounted).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int i) {
                    Main.this.startActivity(new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS));
                }
            }).show();
        }
        // Called on every onStart; the map is rebuilt only when there is none or its
        // implementation no longer fits mapType.
        updateMapFragment();
        // Started as well as bound, so the service can outlive this activity's binding; onStop
        // stops it again if it is not running.
        startService(new Intent(this, FakeGPSService.class));
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean rated = preferences.getBoolean("PRR", false);
        int startCount = preferences.getInt("PSC", 0);
        // Shows the rating prompt when PSC is 7, 77 or 147. 217 is excluded by the 200 limit, and
        // a stored PRR flag stops it entirely.
        if (!rated && startCount % 70 == 7 && startCount < 200) {
            showRateDialog();
        }
    }

    public void onStop() {
        super.onStop();
        SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();
        // Any failure while reading the map state, including one from a map that is not ready, is
        // swallowed so onStop always reaches the service check below.
        try {
            MapPoint point = this.mapController.getCenter();
            edit.putInt("PREF_LONG", point.getLongitudeE6());
            edit.putInt("PREF_LAT", point.getLatitudeE6());
            edit.putInt("PREF_ZOOM", this.mapController.getZoom());
            edit.putInt("PREF_MM", this.mapType);
            edit.apply();
        } catch (Throwable unused) {
        }
        // A service started in onStart is stopped here unless it is producing a fake location,
        // which keeps running after the screen closes.
        if (this.service != null && !this.service.isRunning()) {
            stopService(new Intent(this, FakeGPSService.class));
        }
    }

    /**
     * The flag picks the text and screenshot for the newer or older settings layout; onStart
     * passes true from API 21 on.
     */
    private void showMockLocationDialog(boolean lollipopOrLater) {
        View inflate = getLayoutInflater().inflate(R.layout.check_mock_location_dialog, null);
        ((TextView) inflate.findViewById(R.id.title)).setText(R.string.err_mock_loc_title);
        ((TextView) inflate.findViewById(R.id.message)).setText(lollipopOrLater ? R.string.err_mock_loc_descr_5x : R.string.err_mock_loc_descr_4x);
        ((TextView) inflate.findViewById(R.id.button)).setText(R.string.open_settings);
        ((ImageView) inflate.findViewById(R.id.image)).setImageResource(lollipopOrLater ? R.drawable.allow_mock_locations_5x : R.drawable.allow_mock_locations_4x);
        inflate.findViewById(R.id.image).setVisibility(View.VISIBLE);
        final Dialog dialog = new Dialog(this, R.style.my_dialog);
        dialog.setContentView(inflate);
        inflate.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                dialog.dismiss();
                try {
                    // Opens the development settings screen by its explicit class name. If that
                    // activity cannot be started, an error dialog is shown instead.
                    Main.this.startActivity(new Intent().setClassName("com.android.settings", "com.android.settings.DevelopmentSettings"));
                } catch (Exception unused) {
                    new AlertDialog.Builder(Main.this).setMessage(R.string.err_failed_open_settings).setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });
        dialog.show();
    }

    public void onDestroy() {
        super.onDestroy();
        // Released in the reverse order of onCreate: the compiled statement before its database,
        // then the receivers and the service binding.
        this.favoritesCountStatement.close();
        this.database.close();
        unregisterReceiver(this.settingsReceiver);
        unregisterReceiver(this.locationReceiver);
        unbindService(this.serviceConnection);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_overflow, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        this.searchItem = menu.findItem(R.id.action_search);
        // searchItem and searchView are only set once the menu is created; onKeyDown and
        // onSearchRequested rely on searchItem.
        this.searchView = (SearchView) this.searchItem.getActionView();
        MenuItemCompat.setOnActionExpandListener(this.searchItem, new MenuItemCompat.OnActionExpandListener() {
            public final boolean onMenuItemActionExpand(MenuItem item) {
                Main.this.searchView.setIconified(false);
                return true;
            }

            public final boolean onMenuItemActionCollapse(MenuItem item) {
                Main.this.searchView.setIconified(true);
                return true;
            }
        });
        // Links the search field to this activity's searchable configuration.
        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        this.searchView.setQueryHint(getString(R.string.search_hint));
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // The query is cleared and the field collapsed before the geocode starts. Returning
            // false lets the SearchView also perform its default submit action.
            public final boolean onQueryTextSubmit(String query) {
                Main.this.searchView.setQuery("", false);
                Main.this.searchView.setIconified(true);
                Main.this.searchItem.collapseActionView();
                Main.this.searchLocation(query);
                return false;
            }

            public final boolean onQueryTextChange(String str) {
                return false;
            }
        });
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, Settings.class));
                return true;
            // Both test entries show the mock-location dialog and then fall through to the
            // superclass; the settings and rate entries return true directly.
            case R.id.test_allow_mock_4:
                showMockLocationDialog(false);
                break;
            case R.id.test_allow_mock_5:
                showMockLocationDialog(true);
                break;
            case R.id.test_rate_us:
                showRateDialog();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void showRateDialog() {
        RatingController ratingController = new RatingController();
        ratingController.activity = this;
        // The controller needs the activity and the dialog's views, and the cancel listener
        // reports a cancelled dialog back to it.
        Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.rate_us);
        dialog.setContentView(R.layout.dialog_like);
        ratingController.bindDialog(dialog);
        dialog.setOnCancelListener(new RatingCancelListener(ratingController));
        dialog.show();
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        // Captured when the drawer item is chosen. A favorite saves this center even if the map
        // moves before its name is submitted, while its zoom is read at submit time.
        final MapPoint point = this.mapController.getCenter();
        switch (menuItem.getItemId()) {
            case R.id.menu_add_favorite:
                // At most 6 favorites can be added here: with 5 rows the dialog opens, with 6 the
                // limit message is shown.
                if (this.favoritesCountStatement.simpleQueryForLong() < 6) {
                    NameInputDialog nameInputDialog = new NameInputDialog(this, new NameInputDialog.TextSubmitListener() {
                        public final boolean onTextSubmit(String name) {
                            // Favorites store plain degrees, not the times-1,000,000 integers kept
                            // in the preferences.
                            double latitude = point.getLatitudeE6() / 1000000.0d;
                            double longitude = point.getLongitudeE6() / 1000000.0d;
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("name", name);
                            contentValues.put("lat", latitude);
                            contentValues.put("long", longitude);
                            contentValues.put("zoom", Main.this.mapController.getZoom());
                            // "_id" is passed as the null-column hack to SQLiteDatabase.insert.
                            Main.this.database.getWritableDatabase().insert("favorites", "_id", contentValues);
                            return true;
                        }
                    });
                    nameInputDialog.titleRes = R.string.dialog_add_favorite_title;
                    nameInputDialog.hintRes = R.string.dialog_edit_hint;
                    nameInputDialog.show();
                    break;
                } else {
                    showMessage(getString(R.string.err_favorites_limit, 6));
                    break;
                }
            case R.id.menu_faq:
                startActivity(new Intent(Intent.ACTION_VIEW, Links.FAQ));
                break;
            case R.id.menu_favorite:
                new SavedLocationsDialog(this, true).show();
                break;
            case R.id.menu_goto_location:
                NameInputDialog gotoDialog = new NameInputDialog(this, new NameInputDialog.TextSubmitListener() {
                    public final boolean onTextSubmit(String coordinates) {
                        // Expects latitude then longitude, separated by commas or whitespace.
                        // Location.convert accepts decimal degrees as well as colon-separated
                        // minutes and seconds. A single token fails at parts[1], and that failure
                        // shows the same error message.
                        String[] parts = coordinates.split("[,\\s]+");
                        try {
                            double latitude = Location.convert(parts[0]);
                            double longitude = Location.convert(parts[1]);
                            // Zoom 0 makes setMapCenter keep the current zoom level. For example,
                            // "48.8583, 2.2945" splits into two tokens and centers the map there.
                            Main.this.goToLocation(latitude, longitude, 0);
                            return true;
                        } catch (Exception e) {
                            Main.this.showMessage(Html.fromHtml(Main.this.getString(R.string.err_goto_location)));
                            return false;
                        }
                    }
                });
                gotoDialog.titleRes = R.string.dialog_goto_title;
                gotoDialog.hintRes = R.string.dialog_goto_hint;
                // Restricts what can be typed to a coordinate-style input before the text reaches
                // the listener.
                gotoDialog.inputFilter = new NameInputDialog.CoordinatesInputFilter();
                gotoDialog.show();
                break;
            case R.id.menu_history:
                new SavedLocationsDialog(this, false).show();
                break;
            case R.id.menu_map_type:
                final PlayServicesChecker api = PlayServicesChecker.getInstance();
                final int status = api.getAvailabilityStatus(this);
                // The map type chooser is offered only when Play services report status 0; the
                // list is preselected at the index of the current type.
                if (status == 0) {
                    new AlertDialog.Builder(this).setTitle(R.string.set_map_type).setSingleChoiceItems(R.array.map_types, MapTypes.toIndex(this.mapType), new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            // The chosen index is turned back into a type code, and
                            // updateMapFragment then swaps the controller or just changes its
                            // type.
                            Main.this.mapType = MapTypes.fromIndex(i);
                            dialogInterface.dismiss();
                            Main.this.updateMapFragment();
                        }
                    }).show();
                } else {
                    try {
                        String error = api.getErrorString(status);
                        // The resolution intent can be null, and then only the OK button is
                        // offered.
                        final PendingIntent resolution = api.getErrorResolutionIntent(this, status, 0);
                        AlertDialog.Builder message = new AlertDialog.Builder(this).setTitle(R.string.gmaps_problem_title).setMessage(getString(R.string.gmaps_problem_msg, error));
                        message.setPositiveButton(android.R.string.ok, null);
                        if (resolution != null) {
                            message.setNegativeButton(R.string.gmaps_fix_problem, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        resolution.send();
                                    } catch (Exception unused) {
                                    }
                                }
                            });
                        }
                        message.show();
                        break;
                    } catch (Exception unused) {
                        // A failure while building the error dialog is swallowed, so the drawer
                        // still closes below.
                        break;
                    }
                }
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, Settings.class));
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        // Returning true marks the item as handled for every case, including ids not listed above.
        return true;
    }

    public final void showMessage(CharSequence charSequence) {
        // Shared by the favorites limit, the go-to parser and other error paths, each passing its
        // own message.
        new AlertDialog.Builder(this).setMessage(charSequence).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key except the hardware search key goes to the superclass; search opens the
        // toolbar search field instead of the system search.
        if (keyCode != KeyEvent.KEYCODE_SEARCH) {
            return super.onKeyDown(keyCode, event);
        }
        MenuItemCompat.expandActionView(this.searchItem);
        return true;
    }

    public boolean onSearchRequested() {
        MenuItemCompat.expandActionView(this.searchItem);
        return true;
    }

    protected final void searchLocation(String text) {
        // The progress dialog is cancelable, but cancelling it does not stop the geocode, whose
        // callback still runs.
        final ProgressDialog progress = ProgressDialog.show(this, null, "Searching", true, true);
        Geocoder.geocode(text, new Geocoder.GeocodeCallback() {
            public final void onAddresses(Geocoder.Address[] addresses) {
                if (addresses != null && addresses.length > 0) {
                    // Only the first address is used. An empty or null result only closes the
                    // progress dialog, with no message.
                    Main.this.mapController.setCenter(addresses[0].location);
                    // Zooms in to at least 9 and never zooms out: zoom 4 becomes 9, zoom 12 stays
                    // 12.
                    if (Main.this.mapController.getZoom() < 9) {
                        Main.this.mapController.setZoom(9);
                    }
                    Toast.makeText(Main.this, "Found: " + addresses[0].address, Toast.LENGTH_SHORT).show();
                }
                // The progress dialog is dismissed only while the activity is not finishing,
                // because the geocode can end after finish() has been called.
                if (!Main.this.isFinishing()) {
                    progress.dismiss();
                }
            }

            public final void onError(Exception exception) {
                if (!Main.this.isFinishing()) {
                    progress.dismiss();
                }
                Toast.makeText(Main.this, exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public final void goToLocation(double latitude, double longitude, int zoom) {
        // Takes plain degrees; the GeoPoint conversion is left to the GeoPoint constructor.
        setMapCenter(new GeoPoint(latitude, longitude), zoom);
    }

    protected final void setMapCenter(GeoPoint point, int zoom) {
        this.mapController.setCenter(point);
        // Only zoom levels 1 to 24 are applied. 0 from goToLocation and -1 from the location
        // receiver keep the current zoom.
        if (zoom > 0 && zoom < 25) {
            this.mapController.setZoom(zoom);
        }
    }

    public void finish() {
        // With the fallback map, every view is removed from the window before the activity
        // finishes.
        if (MapTypes.isFallbackMap(this.mapType)) {
            ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        }
        super.finish();
    }

    /**
     * Registered for Settings.ACTION_SETTINGS_CHANGED in onCreate; its handler does nothing.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
        }
    };
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            boolean running;
            // Reads the service's position from the "ll" extra of the status broadcast; the extra
            // may be missing.
            GeoPoint geoPoint = (GeoPoint) intent.getSerializableExtra("ll");
            if (Main.this.service == null || !Main.this.service.isRunning()) {
                running = false;
            } else {
                running = true;
            }
            // The map follows the broadcast point only while the service is bound and running, so
            // a stale broadcast after stopping does not move it.
            if (geoPoint != null && running) {
                Main.this.setMapCenter(geoPoint, -1);
            }
            // Updated on every broadcast, with or without a point, so the stop button tracks the
            // service's running state.
            Main.this.setStopButtonVisible(running);
        }
    };
}
