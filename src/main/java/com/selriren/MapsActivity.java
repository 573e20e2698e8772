/*
 * Shows a custom tile map whose markers come from a JSON list in remote config. Signed-in users
 * can propose a new marker, drag an existing one to a new position, report a marker, or withdraw
 * one of their pending proposals, each through a contribution request posted to the backend by a
 * background task. The add, drag, report and withdraw flows share markerToBeAdded, entityToBeAdded
 * and markerOriginalLatLng, and the dialogs and tasks of a flow read whatever those fields hold
 * when they run. The map starts only after the requested permissions are granted. Sign-in state
 * drives the drawer header, the edit menu and a fetch of the user's contributions, which also
 * draws that user's pending markers; banner and interstitial ads are loaded alongside.
 */
package com.selriren;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The activity is its own map callback: startMap registers it, and onMapReady fills mMap, draws
 * the markers and installs every map listener.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * The JSON converter and HTTP client are static, so every request and parse in this class and
     * its tasks shares one instance of each.
     */
    public static Moshi moshi = new Moshi.Builder().build();
    public static OkHttpClient client = new OkHttpClient.Builder().build();

    /**
     * Request code for the sign-in activity; onActivityResult acts only on results carrying this
     * code.
     */
    private final static int RC_SIGN_IN = 100;

    /**
     * Stays null until onMapReady runs, and it never runs if the permission request is refused;
     * editMode and fetchUserEdits check for null before drawing.
     */
    private GoogleMap mMap;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * True while the user is placing a new marker; it makes camera moves drag the temporary marker
     * and changes how SendEntity.onPostExecute cleans up.
     */
    private boolean isAddingNewEntity;
    private View menu;
    private FloatingActionButton addChest;
    private FloatingActionButton addVendingMachine;
    private View editModeWrapper;
    private android.support.design.widget.FloatingActionButton validateBtn;
    private View closeEditMode;
    /**
     * Holds the marker of whichever flow is current: the temporary marker of add mode, the marker
     * being dragged, or the marker whose info window was clicked. The dialogs and tasks read it
     * later, so starting another flow in between redirects them.
     */
    private Marker markerToBeAdded;
    /**
     * Maps every marker this class tracks to its entity, so click and drag callbacks can find the
     * entity behind a marker. The temporary add-mode marker is never put here.
     */
    private Map<Marker, MapEntity> markersOnMap = new HashMap<>();
    /**
     * The entity that the pending request or dialog is about: a new entity in add mode, otherwise
     * the entity behind the touched marker.
     */
    private MapEntity entityToBeAdded;
    private FloatingActionMenu editMenu;
    private String loggedInUserName;
    /**
     * Static and public so other screens can read it; it is only set once a user response has been
     * parsed.
     */
    public static boolean isAdmin;
    /**
     * One loading dialog shared by both background tasks; each onPreExecute dismisses any dialog
     * still showing before creating a new one.
     */
    private LoadingDialog loadingDialog;
    /**
     * Position to restore a marker to after a drag is refused or cancelled, or after an edit or
     * report has been sent. Once set it is never cleared, which SendEntity.onPostExecute relies on
     * when choosing how to clean up.
     */
    private LatLng markerOriginalLatLng;
    /**
     * Every entity drawn on the map, loaded or pending; the type filters in the drawer walk this
     * list.
     */
    private List<MapEntity> mapEntities = new ArrayList<>();
    /**
     * Posts work back to the UI thread from network callbacks, since views and map objects may
     * only be touched there.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private RelativeLayout mAdViewContainer;
    private InterstitialAd mInterstitialAd;
    /**
     * Time in milliseconds before which no interstitial is shown: 30 seconds after creation at
     * first, then 5 minutes after each ad opens.
     */
    private long nextInterstitial;
    /**
     * Current state of the show/hide toggle; each press flips it and applies it to every tracked
     * marker.
     */
    private boolean visible = true;
    /**
     * Collects the position of each marker loaded in onMapReady.
     */
    private List<LatLng> latLngs = new ArrayList<>();

    /**
     * Inflates the drawer menu into the options menu only while the drawer is closed; when it is
     * open the default handling runs and nothing is inflated here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            getMenuInflater().inflate(R.menu.drawer_menu, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Back closes the drawer and, in add mode, leaves add mode and removes the temporary marker.
     * super is not called, so back does not finish the activity from here.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        // Runs even if the drawer was just closed, so one press can both close the drawer and
        // cancel add mode.
        if (isAddingNewEntity) {
            editMode(false, true);
        }
    }

    /**
     * Wires views, ads, permissions and click handlers. The map itself is built later in
     * onMapReady, so handlers installed here must cope with mMap still being null.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_maps);


        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.navigation_view);
        menu = findViewById(R.id.menu_btn);
        addChest = findViewById(R.id.add_chest);
        addVendingMachine = findViewById(R.id.add_vending_machine);
        editModeWrapper = findViewById(R.id.edit_mode_wrapper);
        validateBtn = findViewById(R.id.validate_btn);
        closeEditMode = findViewById(R.id.close_edit_btn);
        editMenu = findViewById(R.id.edit_menu);
        AdView adView = findViewById(R.id.adMobView);


        // The AdMob app id comes from remote config, so RemoteConfig must already hold its values
        // when this activity is created.
        MobileAds.initialize(getApplicationContext(), RemoteConfig.getString("ad_app_id"));
        // When the device is in the EEA or its location is unknown, the flag "npa" = "1" is added,
        // which asks AdMob for non-personalized ads. The same extras bundle is reused for the
        // banner, the first interstitial and every reload.
        boolean isEea = ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown();
        Bundle extras = new Bundle();
        if (isEea) {
            extras.putString("npa", "1");
        }
        // Example: created at time t, any camera move before t + 30000 ms shows nothing; the first
        // move after that calls show.
        nextInterstitial = System.currentTimeMillis() + (1000 * 30); //30 seconds
        // The first interstitial is requested right away so it can be ready by the time
        // showInterstitial first passes its time check.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(RemoteConfig.getString("ad_interstitial_id"));
        mInterstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
        // Only opening and closing are handled; a failed load is not retried here.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int i) {

            }

            // Pushes the next allowed show to 5 minutes (300000 ms) after this ad opened.
            @Override
            public void onAdOpened() {
                nextInterstitial = System.currentTimeMillis() + (1000 * 60 * 5); //5mins
            }

            @Override
            public void onAdLeftApplication() {

            }

            // Loads the next interstitial as soon as this one closes, because a shown ad cannot be
            // shown again.
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
            }
        });


        // The banner uses the same non-personalized extras as the interstitials.
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        adView.loadAd(adRequest);

        // Must run after editMenu has been looked up, because setupDrawerContent ends with
        // refreshNavigationViewOnLoginStatusChange, which sets editMenu's visibility.
        setupDrawerContent(mNavigationView);
        // Request code 1 here must match the case in onRequestPermissionsResult. If any of the
        // three permissions is missing, all three are requested and the map waits for the answer.
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            startMap();
        }

        // Confirms the proposed new marker and sends a NEW contribution at the temporary marker's
        // position, which is the camera centre while in add mode.
        validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Not cancellable, so the user must pick a button; cancel leaves add mode on so
                // the position can still be adjusted.
                new AlertDialog.Builder(MapsActivity.this)
                        .setTitle(R.string.confirm)
                        .setCancelable(false)
                        .setMessage(getString(R.string.confirm_message, entityToBeAdded.getType().getNameResource(MapsActivity.this)))
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //ignored
                            }
                        })
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The id sent is that of the freshly created entity chosen by the
                                // add button; only the position and type come from the user.
                                ContributionRequest contributionRequest = new ContributionRequest();
                                contributionRequest.setLat(markerToBeAdded.getPosition().latitude);
                                contributionRequest.setLng(markerToBeAdded.getPosition().longitude);
                                contributionRequest.setMapEntityId(entityToBeAdded.getId());
                                contributionRequest.setMapEntityType(entityToBeAdded.getType());
                                contributionRequest.setType(ContributionType.NEW);
                                new SendEntity().execute(contributionRequest);
                            }
                        })
                        .show();
            }
        });

        // Each add button starts add mode with a new entity of its type, then closes the floating
        // menu without animation.
        addVendingMachine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                entityToBeAdded = new MapEntity();
                entityToBeAdded.setType(MapEntityType.VENDING_MACHINE);
                editMode(true, false);
                editMenu.close(false);
            }
        });

        // Same flow as the vending machine button, for a chest.
        addChest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                entityToBeAdded = new MapEntity();
                entityToBeAdded.setType(MapEntityType.CHEST);
                editMode(true, false);
                editMenu.close(false);
            }
        });

        // Cancels add mode and removes the temporary marker.
        closeEditMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMode(false, true);
            }
        });

        // The custom menu button opens the drawer from the start edge.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // Toggles every tracked marker. Markers hidden by the type switches are shown again when
        // this turns markers on.
        findViewById(R.id.show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visible = !visible;
                changeAllMarkerVisibility(null, visible);
            }
        });

        // Starts outside add mode. mMap may still be null here, which is fine because enable is
        // false.
        editMode(false, false);
    }

    /**
     * Posts the current messaging token together with the given id token, but only when the token
     * stored in preferences under "KEY_FCM_TOKEN" is empty or differs from the current one. The
     * response body is closed and otherwise ignored.
     */
    private void sendFcmToken(String idToken) {
        final String currentToken = FirebaseInstanceId.getInstance().getToken();
        String sharedPrefToken = SharedPrefHelper.getString(getApplicationContext(), "KEY_FCM_TOKEN", null);
        FcmTokenRequest request = new FcmTokenRequest();
        request.setToken(currentToken);
        request.setIdToken(idToken);
        if (TextUtils.isEmpty(sharedPrefToken) || !sharedPrefToken.equals(currentToken)) {
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), moshi.adapter(FcmTokenRequest.class).toJson(request));
            Request httpRequest = new Request.Builder().url(RemoteConfig.getString("api_host") + "/v1/users/fcm").post(body).build();
            client.newCall(httpRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    //Nothing to do here ~_~
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                }
            });
        }
    }

    /**
     * markerToSkip is the one marker left untouched; null changes every marker.
     */
    private void changeAllMarkerVisibility(Marker markerToSkip, boolean visible) {
        // The temporary add-mode marker is not a key in markersOnMap, so this loop never changes
        // it.
        for (Marker marker : markersOnMap.keySet()) {
            if (markerToSkip == null || !marker.equals(markerToSkip)) {
                marker.setVisible(visible);
            }
        }
    }

    /**
     * Looks up the map fragment and asks for the map asynchronously; onMapReady is called once it
     * is ready.
     */
    private void startMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Sets up the map view and draws the loaded entities, then installs every map listener. All
     * the interactive flows start from here.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // With no base map, only the tile overlay from the app's assets is drawn.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

        // Bottom padding of 190 px moves the map's own controls, such as the zoom buttons, up from
        // the bottom edge.
        mMap.setPadding(0, 0, 0, 190);
        mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new CustomMapTileProvider(getResources().getAssets())));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(0.0f));
        mMap.setMinZoomPreference(0.0f);
        // Zoom is limited to levels 0 through 5, so the camera cannot zoom past level 5.
        mMap.setMaxZoomPreference(5.0f);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // A single try covers parsing and the whole loop. Bad JSON draws nothing, and an exception
        // on one entity, for example a missing addedBy, stops the loop, keeping only the markers
        // drawn before it.
        try {
            String json = RemoteConfig.getString("map_entities_json");
            ParameterizedType parameterizedType = Types.newParameterizedType(List.class, MapEntity.class);
            // The remote JSON must be an array of MapEntity objects; a null result makes the loop
            // throw, and the catch below absorbs it.
            List<MapEntity> entities = moshi.<List<MapEntity>>adapter(parameterizedType).fromJson(json);
            // Each parsed entity is copied field by field into a fresh MapEntity, which is the one
            // linked to its marker and stored.
            for (MapEntity en : entities) {

                MapEntity entity = new MapEntity();
                entity.setId(en.getId());
                entity.setType(en.getType());
                entity.setModifiedBy(en.getModifiedBy());
                entity.setAddedBy(en.getAddedBy());
                entity.setLat(en.getLat());
                entity.setLng(en.getLng());
                LatLng latLng = new LatLng(en.getLat(), en.getLng());
                // Builds a multi-line snippet: who added it, who last modified it when that is not
                // empty, and hints for reporting and moving. The custom info window below lets
                // these lines show in full.
                String snippet = "Added by: "+entity.getAddedBy().getName();
                if(!TextUtils.isEmpty(entity.getModifiedBy())){
                    snippet+="\nLast modified by: "+entity.getModifiedBy();
                }
                snippet+="\nPress here to report this "+entity.getType().getNameResource(getApplicationContext());
                snippet+="\nLong press on icon to modify its position";
                // Only these loaded markers are created draggable, so the drag listener below only
                // ever sees markers that have an entry in markersOnMap.
                Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).icon(en.getType().getBitmapDescriptor()).
                        snippet(snippet).
                        draggable(true).title(entity.getType().getNameResource(getApplicationContext())));
                entity.setMarker(marker);
                // The entity is indexed by its marker for click lookups and listed in mapEntities
                // for the type filters.
                markersOnMap.put(marker, entity);
                mapEntities.add(entity);
                latLngs.add(latLng);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every camera move may show an interstitial once nextInterstitial has passed.
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // In add mode the temporary marker follows the camera centre, so the user pans the
                // map under a fixed pin instead of dragging it.
                if (isAddingNewEntity) {
                    markerToBeAdded.setPosition(mMap.getCameraPosition().target);
                }
                showInterstitial();
            }
        });

        // Moving an existing marker: start saves the original position and hides every other
        // marker; end asks for confirmation, or snaps the marker back if nobody is signed in.
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // Set before the type check, so even a pending marker becomes the current marker.
                markerToBeAdded = marker;
                MapEntity me = markersOnMap.get(marker);
                if (!MapEntityType.PENDING.equals(me.getType())) { //if its pending, cant move
                    entityToBeAdded = me;
                    // Saved from the entity's stored coordinates, not from the marker, so a
                    // refused or cancelled drag returns the marker to the entity's recorded
                    // position.
                    markerOriginalLatLng = new LatLng(me.getLat(), me.getLng());
                    changeAllMarkerVisibility(marker, false);
                }
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            // For pending markers nothing is restored; everything else goes to the dialog or back
            // to its start.
            @Override
            public void onMarkerDragEnd(Marker marker) {
                MapEntity me = markersOnMap.get(marker);
                if (!MapEntityType.PENDING.equals(me.getType())) { //if its pending, cant move
                    // A signed-in user confirms in showAcceptChangeDialog, which either sends an
                    // EDIT or undoes the move.
                    if(FirebaseAuth.getInstance().getCurrentUser()!=null) {
                        showAcceptChangeDialog();
                    } else {
                        // Signed out: the marker returns to its saved position, the other markers
                        // reappear, and a sign-in hint is shown.
                        markerToBeAdded.setPosition(new LatLng(markerOriginalLatLng.latitude,markerOriginalLatLng.longitude));
                        changeAllMarkerVisibility(marker, true);
                        SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.orange, getString(R.string.sign_in_required));
                    }
                }
            }
        });

        // A long press anywhere on the map writes every current entity as a JSON array into the
        // default shared preferences under "NEW", committing synchronously, then shows a toast.
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                ParameterizedType parameterizedType = Types.newParameterizedType(List.class, MapEntity.class);
                JsonAdapter<List<MapEntity>> adapter = moshi.adapter(parameterizedType);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putString("NEW", adapter.toJson(mapEntities)).commit();
                Toast.makeText(getApplicationContext(), "SAVED", Toast.LENGTH_LONG).show();
            }
        });
        // Returning null from getInfoWindow keeps the default window frame while getInfoContents
        // supplies a bold centred title and a grey snippet as separate lines.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            // A new layout is built each time the window opens; the views use the application
            // context.
            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout info = new LinearLayout(getApplicationContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getApplicationContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(getApplicationContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });

        // A tap on an info window offers to report the entity behind it, but only for a signed-in
        // user and a tracked marker.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                if(FirebaseAuth.getInstance().getCurrentUser()==null){
                    SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.orange, getString(R.string.sign_in_required));
                    return;
                }
                // The temporary marker of add mode has no entity to report or withdraw.
                if (!markersOnMap.containsKey(marker)) {
                    return;
                }
                // These fields must be set before the dialog, because the report button reads them
                // when pressed.
                markerToBeAdded = marker;
                entityToBeAdded = markersOnMap.get(marker);
                // Remembered so the reported marker stays where it is once the report is sent.
                markerOriginalLatLng = marker.getPosition();
                new AlertDialog.Builder(MapsActivity.this)
                        .setCancelable(false)
                        .setTitle(R.string.confirm)
                        .setMessage(getString(R.string.confirm_report,entityToBeAdded.getType().getNameResource(getApplicationContext())))
                        .setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ContributionRequest contributionRequest = new ContributionRequest();
                                contributionRequest.setLat(markerToBeAdded.getPosition().latitude);
                                contributionRequest.setLng(markerToBeAdded.getPosition().longitude);
                                contributionRequest.setMapEntityId(entityToBeAdded.getId());
                                contributionRequest.setMapEntityType(entityToBeAdded.getType());
                                contributionRequest.setType(ContributionType.REPORT);
                                new SendEntity().execute(contributionRequest);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //ignored
                            }
                        })
                        .show();
            }
        });

        // Long-pressing an info window offers to withdraw a pending contribution; for any other
        // type nothing happens after the sign-in and tracking checks.
        mMap.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
            @Override
            public void onInfoWindowLongClick(final Marker marker) {
                if(FirebaseAuth.getInstance().getCurrentUser()==null){
                    SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.orange, getString(R.string.sign_in_required));
                    return;
                }
                // The temporary marker of add mode has no entity to report or withdraw.
                if (!markersOnMap.containsKey(marker)) {
                    return;
                }
                markerToBeAdded = marker;
                entityToBeAdded = markersOnMap.get(marker);
                // For a pending entity the id is the contribution id, as set by fetchUserEdits and
                // addPendingMarker, so it is what the delete request sends.
                if (entityToBeAdded.getType() == MapEntityType.PENDING) {
                    new AlertDialog.Builder(MapsActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.confirm_delete_pending)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeletePendingEntity().execute(entityToBeAdded.getId());
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //ignored
                                }
                            })
                            .show();
                }
            }
        });

    }

    /**
     * Asks whether to submit the dragged position. Cancel puts the marker back and shows the
     * others; OK sends an EDIT with the new position. The dialog is not marked uncancellable.
     */
    private void showAcceptChangeDialog() {
        new AlertDialog.Builder(MapsActivity.this)
                .setTitle(R.string.validate)
                .setMessage(getString(R.string.valid_message, entityToBeAdded.getType().getNameResource(getApplicationContext())))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The other markers were hidden at drag start; they are shown again before
                        // the marker moves back.
                        changeAllMarkerVisibility(markerToBeAdded, true);
                        markerToBeAdded.setPosition(new LatLng(markerOriginalLatLng.latitude,markerOriginalLatLng.longitude));
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // markerToBeAdded is still at its dragged position here;
                        // SendEntity.onPostExecute moves it back afterwards, leaving a pending
                        // marker at the proposed spot.
                        ContributionRequest contributionRequest = new ContributionRequest();
                        contributionRequest.setLat(markerToBeAdded.getPosition().latitude);
                        contributionRequest.setLng(markerToBeAdded.getPosition().longitude);
                        contributionRequest.setMapEntityId(entityToBeAdded.getId());
                        contributionRequest.setMapEntityType(entityToBeAdded.getType());
                        contributionRequest.setType(ContributionType.EDIT);
                        new SendEntity().execute(contributionRequest);
                    }
                })
                .show();
    }

    /**
     * Shown after a successful send to say the contribution awaits validation; its OK button shows
     * again the markers hidden during a drag.
     */
    private void showValidationInProcessDialog() {
        new AlertDialog.Builder(MapsActivity.this)
                .setCancelable(false)
                .setTitle(R.string.pending)
                .setMessage(getString(R.string.pending_message, entityToBeAdded.getType().getNameResource(getApplicationContext())))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skips markerToBeAdded, which is the dragged marker in the edit flow; in
                        // add mode the temporary marker is not tracked, so the loop covers every
                        // marker.
                        changeAllMarkerVisibility(markerToBeAdded, true);
                    }
                })
                .show();
    }

    /**
     * Handles the answer to the request made in onCreate with code 1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first result is checked, which belongs to the first permission in the
                // array. If it was refused, startMap is never called and mMap stays null.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMap();
                }
            }
        }
    }

    /**
     * True only when every listed permission is granted. A null context, a null array or an empty
     * array all give true, because nothing is checked.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    public void writeFileOnExternalStorage(List<MapEntity> list) {


        File mydir = new File(Environment.getExternalStorageDirectory(), "mydir");
        if (!mydir.exists()) {
            mydir.mkdir(); //create the directory
        }
        try {
            File fileWithinMyDir = new File(mydir, "entities.json"); //Getting a file within the dir.
            Log.e("LALA", fileWithinMyDir.getAbsolutePath());
            FileWriter out = new FileWriter(fileWithinMyDir);
            ParameterizedType parameterizedType = Types.newParameterizedType(List.class, MapEntity.class);
            JsonAdapter<List<MapEntity>> adapter = moshi.adapter(parameterizedType);
            String json = adapter.toJson(list);
            out.append(json);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches drawer item selections and wires the two type-filter switches, then brings the
     * drawer in line with the current sign-in state.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // The drawer closes first for every item, so actions that open another
                        // screen or start sign-in do so with the drawer shut.
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        // Set item in checked state
                        menuItem.setChecked(true);
                        switch (menuItem.getItemId()) {
                            case R.id.menu_sign_in:
                                signIn();
                                break;

                            case R.id.menu_sign_out:
                                signOut();
                                break;

                            case R.id.menu_facebook:
                                openFacebook();
                                break;
                            case R.id.menu_twitter:
                                openTwitter();
                                break;
                            case R.id.menu_discord:
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.gg/example"));
                                startActivity(i);
                                break;

                            case android.R.id.home:
                                mDrawerLayout.openDrawer(GravityCompat.START);
                                break;

                            case R.id.menu_pending_contributions:
                                startActivity(new Intent(getApplicationContext(), PendingEditsActivity.class));
                                break;

                            case R.id.menu_top_contributor:
                                startActivity(new Intent(getApplicationContext(), TopContributorActivity.class));
                                break;
                        }

                        return true;
                    }
                });

        Menu menu = navigationView.getMenu();
        // Each switch lives inside its menu item's action view. Toggling it sets the visibility of
        // every entity of that type that has a marker attached.
        SwitchCompat showChests = menu.findItem(R.id.nav_show_chest).getActionView().findViewById(R.id.switch_);
        showChests.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setMapObjectVisibilityByType(MapEntityType.CHEST, isChecked);
            }
        });
        SwitchCompat showVendingMachines = menu.findItem(R.id.nav_show_vending_machines).getActionView().findViewById(R.id.switch_);
        showVendingMachines.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setMapObjectVisibilityByType(MapEntityType.VENDING_MACHINE, isChecked);
            }
        });

        // Brings the sign-in items and the header up to date as soon as the drawer is wired.
        refreshNavigationViewOnLoginStatusChange();
    }


    //method to get the right URL to use in the intent
    public void openFacebook() {
        // getPackageInfo throws when the Facebook app is not installed, which sends control to the
        // catch and opens the page URL in a browser instead.
        try {
            String urlToUse;
            // Installed app versions at or above 3002850 get the facewebmodal URI with the page
            // URL; lower versions get the page URI with the page id. Both values come from remote
            // config.
            int versionCode = getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                urlToUse = "fb://facewebmodal/f?href=" + RemoteConfig.getString("facebook_url");
            } else { //older versions of fb app
                urlToUse = "fb://page/" + RemoteConfig.getString("facebook_page");
            }
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
            facebookIntent.setData(Uri.parse(urlToUse));
            startActivity(facebookIntent);
        } catch (Exception e) {
            // Any failure above, including a missing app or no handler for the URI, falls back to
            // a plain web link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.getString("facebook_url"))); //catches and opens a url to the desired page
            startActivity(intent);
        }
    }


    public void openTwitter() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleAccount"));
        startActivity(intent);
    }

    /**
     * Refreshes the drawer once sign-out completes, whether or not the task succeeded.
     */
    private void signOut() {
        AuthUI.getInstance().signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        refreshNavigationViewOnLoginStatusChange();
                    }
                });
    }

    /**
     * Starts the sign-in screen with two identity providers; the outcome arrives in
     * onActivityResult with RC_SIGN_IN.
     */
    public void signIn() {
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(
                                Arrays.asList(
                                        new AuthUI.IdpConfig.FacebookBuilder().build(),
                                        new AuthUI.IdpConfig.TwitterBuilder().build()
                                )
                        ).build(),
                RC_SIGN_IN);
    }

    /**
     * Filters by walking mapEntities rather than markersOnMap. Entities with no marker attached,
     * such as those added by addPendingMarker, are skipped.
     */
    private void setMapObjectVisibilityByType(MapEntityType mapEntityType, boolean visible) {
        for (MapEntity entity : mapEntities) {
            if (entity.getType().equals(mapEntityType) && entity.getMarker() != null) {
                entity.getMarker().setVisible(visible);
            }
        }
    }

    /**
     * On success the drawer is refreshed, which also starts fetching the user's contributions.
     * Failures are split into cancellation, no network and anything else.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                refreshNavigationViewOnLoginStatusChange();
                SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.green, getString(R.string.sign_in_success));
            } else {
                // A null response means the sign-in screen returned no result, which is reported
                // as cancelled.
                if (response == null) {
                    SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.red, getString(R.string.sign_in_cancelled));
                } else if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                    SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.red, getString(R.string.no_internet_connection));
                } else {
                    SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.red, getString(R.string.singing_unknown_error));
                    Log.e(MapsActivity.class.getCanonicalName(), "Sign-in error: ", response.getError());
                }
            }
        }
    }

    /**
     * Switches the sign-in and sign-out items, the header texts and the edit menu to match the
     * current user. When signed in it shows a loading indicator and starts fetchUserEdits, which
     * replaces it with counts or an error.
     */
    private void refreshNavigationViewOnLoginStatusChange() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            mNavigationView.getMenu().findItem(R.id.menu_sign_in).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.menu_sign_out).setVisible(true);
            View v = mNavigationView.getHeaderView(0);
            TextView name = v.findViewById(R.id.name);

            name.setText(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
            v.findViewById(R.id.loading_edits_wrapper).setVisibility(View.VISIBLE);
            v.findViewById(R.id.edit_count).setVisibility(View.GONE);
            v.findViewById(R.id.pending_edit_count).setVisibility(View.GONE);
            v.findViewById(R.id.not_signed_in).setVisibility(View.GONE);
            // Only signed-in users get the floating menu used to add markers.
            editMenu.setVisibility(View.VISIBLE);
            // The counts in the header stay hidden until this fetch finishes or fails.
            fetchUserEdits();
        } else {
            mNavigationView.getMenu().findItem(R.id.menu_sign_in).setVisible(true);
            mNavigationView.getMenu().findItem(R.id.menu_sign_out).setVisible(false);
            View v = mNavigationView.getHeaderView(0);
            TextView name = v.findViewById(R.id.name);
            name.setText("");
            v.findViewById(R.id.loading_edits_wrapper).setVisibility(View.GONE);
            v.findViewById(R.id.edit_count).setVisibility(View.GONE);
            v.findViewById(R.id.pending_edit_count).setVisibility(View.GONE);
            v.findViewById(R.id.not_signed_in).setVisibility(View.VISIBLE);
            editMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Forces a fresh id token, then posts it with the messaging token to the users endpoint. The
     * reply supplies the admin flag, the number of valid and pending contributions, and markers
     * for the pending ones.
     */
    private void fetchUserEdits() {
        // The token listener runs on the main thread and the OkHttp callbacks on a worker thread,
        // which is why the UI work below is posted to mainHandler.
        FirebaseAuth.getInstance().getAccessToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                try {
                    UserRequest userRequest = new UserRequest();
                    userRequest.setIdToken(task.getResult().getToken());
                    userRequest.setFcmToken(FirebaseInstanceId.getInstance().getToken());
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), moshi.adapter(UserRequest.class).toJson(userRequest));
                    // Any exception while building or sending the request, such as a failed token
                    // task whose getResult throws, goes to the outer catch and shows the error
                    // text.
                    Request request = new Request.Builder().url(RemoteConfig.getString("api_host") + "/v1/users").post(body).build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            showFetchEditError();
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            try {
                                // The body is parsed on the network thread so that only view and
                                // map updates run on the main thread. A parse failure shows the
                                // error text, and finally closes the response in every case.
                                final UserResponse userResponse = moshi.adapter(UserResponse.class).fromJson(response.body().string());
                                // The posted runnable reads userResponse later on the main thread;
                                // the response itself is already closed by then.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        isAdmin = userResponse.isAdmin();
                                        View v = mNavigationView.getHeaderView(0);
                                        TextView editCount = v.findViewById(R.id.edit_count);
                                        TextView pendingEditCount = v.findViewById(R.id.pending_edit_count);

                                        v.findViewById(R.id.loading_edits_wrapper).setVisibility(View.GONE);
                                        v.findViewById(R.id.edit_count).setVisibility(View.VISIBLE);
                                        v.findViewById(R.id.pending_edit_count).setVisibility(View.VISIBLE);
                                        v.findViewById(R.id.not_signed_in).setVisibility(View.GONE);

                                        // When the contributions list is null, the count views are
                                        // made visible but keep whatever text they had.
                                        if (userResponse.getContributions() != null) {
                                            long count = 0;
                                            long pendingCount = 0;
                                            for (Contribution c : userResponse.getContributions()) {
                                                // Anything not VALID counts as pending. Example:
                                                // states VALID, PENDING, VALID give 2 edits and 1
                                                // pending, and one pending marker is created.
                                                if (c.getState().equals(EntityState.VALID)) {
                                                    count++;
                                                } else {
                                                    pendingCount++;
                                                    MapEntity me = new MapEntity();
                                                    me.setId(c.getId());
                                                    me.setLat(c.getLat());
                                                    me.setLng(c.getLng());
                                                    me.setType(MapEntityType.PENDING);
                                                    // Each sign-in refresh calls this again, so the
                                                    // contains check keeps the same pending contribution
                                                    // from being added twice. It relies on MapEntity
                                                    // equality.
                                                    // Before the map is ready there is no map to draw them on.
                                                    if(mMap != null && !mapEntities.contains(me)) {
                                                        Marker marker = mMap.addMarker(new MarkerOptions()
                                                                .position(new LatLng(c.getLat(), c.getLng()))
                                                                .icon(MapEntityType.PENDING.getBitmapDescriptor())
                                                                .snippet(getPendingSnippet(c.getType()))
                                                                .title(getString(R.string.pending_validation)));
                                                        me.setMarker(marker);
                                                        markersOnMap.put(marker, me);
                                                        mapEntities.add(me);
                                                    }
                                                }
                                            }
                                            // The counts are passed as strings by concatenating
                                            // them with an empty string.
                                            editCount.setText(getString(R.string.edits_counts, "" + count));
                                            pendingEditCount.setText(getString(R.string.pending_edits_counts, "" + pendingCount));
                                        }
                                    }
                                });
                            } catch (Exception e) { //if shit happens
                                showFetchEditError();
                            } finally {
                                response.close();
                            }
                        }
                    });
                } catch (Exception e) { //if shit happens
                    showFetchEditError();
                }
            }

        });
    }

    /**
     * Snippet for pending markers: the type's display name, followed by the hint about withdrawing
     * by long press.
     */
    private String getPendingSnippet(MapEntityType t){
        return t.getNameResource(getApplicationContext()) + "\nLong press on this window to remove this pending contribution";
    }

    /**
     * Hides the loading indicator and reuses the edit count view for the error text. It posts to
     * the main thread because it is called from the network and token callbacks.
     */
    private void showFetchEditError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                View v = mNavigationView.getHeaderView(0);
                v.findViewById(R.id.loading_edits_wrapper).setVisibility(View.GONE);
                v.findViewById(R.id.edit_count).setVisibility(View.VISIBLE);
                v.findViewById(R.id.pending_edit_count).setVisibility(View.GONE);
                v.findViewById(R.id.not_signed_in).setVisibility(View.GONE);
                TextView editCount = v.findViewById(R.id.edit_count);
                editCount.setText(R.string.fetch_edits_error);
            }
        });
    }

    /**
     * enable enters or leaves add mode. Entering needs mMap and entityToBeAdded to be set. Every
     * other marker is hidden while adding and shown again on leaving.
     */
    private void editMode(boolean enable, boolean removeMarkerToBeAdded) {
        // Without a map (permissions denied or not yet answered) add mode cannot start.
        if (enable && mMap == null) {
            // Returns before any state changes, so isAddingNewEntity stays false and the views
            // stay as they were.
            return;
        }
        // Add mode shows its own controls and hides the drawer button and the floating menu;
        // leaving reverses this.
        isAddingNewEntity = enable;
        editModeWrapper.setVisibility(enable ? View.VISIBLE : View.GONE);
        menu.setVisibility(enable ? View.GONE : View.VISIBLE);
        editMenu.setVisibility(enable ? View.GONE : View.VISIBLE);
        // Applied after the toggle, so a signed-out user never sees the floating menu, in add mode
        // or out of it.
        if(FirebaseAuth.getInstance().getCurrentUser()==null){
            editMenu.setVisibility(View.GONE);
        }
        // Hides every tracked marker before the temporary one is created, so only the marker being
        // placed is visible while adding.
        changeAllMarkerVisibility(null, !enable);

        if (enable) {
            // The temporary marker starts at the camera centre with the new type's icon and is not
            // put into markersOnMap; the camera move listener keeps it under the centre from then
            // on.
            markerToBeAdded = mMap.addMarker(new MarkerOptions()
                    .position(mMap.getCameraPosition().target)
                    .icon(entityToBeAdded.getType().getBitmapDescriptor())
                    .snippet(getPendingSnippet(entityToBeAdded.getType()))
                    .title(getString(R.string.pending_validation)));

        }

        // Removes whatever markerToBeAdded points to. Cancel, back and the end of a send pass
        // true, so the temporary marker disappears when add mode ends.
        if (removeMarkerToBeAdded && markerToBeAdded != null) {
            markerToBeAdded.remove();
        }
    }

    /**
     * Builds the intent that opens this activity from the splash screen.
     */
    public static Intent getInstance(SplashScreenActivity splashScreenActivity) {
        return new Intent(splashScreenActivity, MapsActivity.class);
    }

    /**
     * Draws a pending marker at markerToBeAdded's current position, keyed by the contribution id
     * returned by the server. It must run before SendEntity moves an edited or reported marker
     * back to its original spot.
     */
    private void addPendingMarker(Long contributionId) {
        MapEntity entityModified = new MapEntity();
        entityModified.setLat(markerToBeAdded.getPosition().latitude);
        entityModified.setLng(markerToBeAdded.getPosition().longitude);
        entityModified.setType(MapEntityType.PENDING);
        entityModified.setId(contributionId);
        // The snippet uses the type of the entity that was submitted, while the icon is always the
        // pending one.
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(entityModified.getLat(), entityModified.getLng()))
                .icon(MapEntityType.PENDING.getBitmapDescriptor())
                .snippet(getPendingSnippet(entityToBeAdded.getType()))
                .title(getString(R.string.pending_validation)));
        // The entity gets no marker reference, so the type switches skip it, but it is tracked for
        // visibility toggles, withdraw lookups and mapEntities.
        markersOnMap.put(marker, entityModified);
        mapEntities.add(entityModified);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called on every camera move; only the time gate limits how often show is attempted.
     */
    private void showInterstitial() {
        if (System.currentTimeMillis() >= nextInterstitial) {
            mInterstitialAd.show();
        }
    }


    private void writeSqlUpdates(){
        try
        {


            File file = new File(Environment.getExternalStorageDirectory(), "v3.sql");

            FileOutputStream out = new FileOutputStream(file);

            OutputStreamWriter writer = new OutputStreamWriter(out);
            for(MapEntity e :mapEntities){
                writer.write("UPDATE map_entities SET lat ="+e.getLat()+", lng ="+e.getLng()+" WHERE id = "+e.getId()+";\n");
            }

            writer.flush();

            out.getFD().sync();
            writer.close();
        }
        catch(Exception e)
        {
            // manage exceptions
            e.printStackTrace();
        }
    }

    /**
     * Posts one contribution request. doInBackground blocks on a latch until the token and network
     * callbacks finish; onPostExecute reports the outcome on the UI thread and resets markers and
     * add mode.
     */
    private class SendEntity extends AsyncTask<ContributionRequest, Integer, ResponsePayload> {

        @Override
        protected ResponsePayload doInBackground(ContributionRequest... contributionRequests) {
            // Only the first request passed to execute is sent.
            final ContributionRequest contributionRequest = contributionRequests[0];
            // A count of 1 suits the single terminal path: either the token task fails or is
            // cancelled, or the network call fails or returns. Each of those counts down once.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final ResponsePayload responsePayload = new ResponsePayload();
            // Starts as DEFAULT, so every outcome other than an HTTP 200 is treated as a failure
            // with the default message.
            responsePayload.errorCode = ErrorCode.DEFAULT;
            // Forces a token refresh so the backend receives a current id token. This listener
            // runs on the main thread while the worker thread waits below.
            FirebaseAuth.getInstance().getAccessToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    // A failed or cancelled token task is counted down by its own listener below.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // The id token is set on the request right before serialising, so the other
                    // fields must already be filled by the caller.
                    contributionRequest.setIdToken(task.getResult().getToken());
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), moshi.adapter(ContributionRequest.class).toJson(contributionRequest));
                    Request request = new Request.Builder().url(RemoteConfig.getString("api_host") + "/v1/contributions").post(body).build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // 200 clears the error code and keeps the body for the
                                // contribution id. 429 takes the server's error code, or DEFAULT
                                // if it sent none. Any other status keeps DEFAULT.
                                if (response.code() == 200) {
                                    responsePayload.errorCode = null;
                                    responsePayload.response = response.body().string();
                                } else if (response.code() == 429) {
                                    ErrorPayload ep = moshi.adapter(ErrorPayload.class).fromJson(response.body().string());
                                    responsePayload.errorCode = ep.getErrorCode() == null ? ErrorCode.DEFAULT : ep.getErrorCode();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                response.close();
                                // Counted down in finally, so a body that fails to parse still
                                // releases the waiting thread, with whatever errorCode was set
                                // before the failure.
                                countDownLatch.countDown();
                            }
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    countDownLatch.countDown();
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    countDownLatch.countDown();
                }
            });

            // An interruption ends the wait early and returns whatever the payload holds at that
            // point.
            try {
                countDownLatch.await();
            } catch (Exception e) {

            }

            return responsePayload;
        }

        /**
         * Runs on the UI thread before the request; any loading dialog left from an earlier task
         * is dismissed first, so only one is shown.
         */
        @Override
        protected void onPreExecute() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = LoadingDialog.newInstance(getString(R.string.sending_item));
            loadingDialog.show(getSupportFragmentManager(), "s");
        }

        /**
         * Success shows the pending dialog and draws a pending marker from the returned
         * contribution id; failure shows the error message. Then the markers are reset in one of
         * two ways.
         */
        @Override
        protected void onPostExecute(ResponsePayload responsePayload) {
            loadingDialog.dismiss();
            if (responsePayload.errorCode == null) {
                showValidationInProcessDialog();
                // A failed parse of the success body leaves no pending marker, but the validation
                // dialog has already been shown.
                try {
                    Contribution contribution = moshi.adapter(Contribution.class).fromJson(responsePayload.response);
                    addPendingMarker(contribution.getId());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The message comes from the error code's own string resource. In add mode the
                // temporary marker is also removed.
                SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.red, getString(responsePayload.errorCode.getErrorResource()));
                if (isAddingNewEntity && markerToBeAdded != null) {
                    markerToBeAdded.remove();
                }
            }
            // For an edit or report, outside add mode, the original marker goes back to its saved
            // position and the pending marker shows the proposal. Otherwise add mode ends and the
            // temporary marker is removed.
            if (!isAddingNewEntity && markerOriginalLatLng != null) {
                markerToBeAdded.setPosition(new LatLng(markerOriginalLatLng.latitude,markerOriginalLatLng.longitude));
            } else {
                // Also shows the tracked markers again, since leaving add mode sets every tracked
                // marker visible.
                editMode(false, true);
            }
        }
    }

    /**
     * Sends a DELETE contribution for a pending entity's id, using the same token, latch and
     * callback pattern as SendEntity; null means success.
     */
    private class DeletePendingEntity extends AsyncTask<Long, Integer, ErrorCode> {

        @Override
        protected ErrorCode doInBackground(final Long... id) {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            // A one-element array lets the inner callbacks write the result, since captured locals
            // must be effectively final. It starts as DEFAULT, so only a 200 response clears it.
            final ErrorCode[] errorCode = {ErrorCode.DEFAULT};
            FirebaseAuth.getInstance().getAccessToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // Only the token, the id and the DELETE type are set; the position and entity
                    // type stay unset.
                    ContributionRequest contributionRequest = new ContributionRequest();
                    contributionRequest.setIdToken(task.getResult().getToken());
                    contributionRequest.setMapEntityId(id[0]);
                    contributionRequest.setType(ContributionType.DELETE);
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), moshi.adapter(ContributionRequest.class).toJson(contributionRequest));
                    Request request = new Request.Builder().url(RemoteConfig.getString("api_host") + "/v1/contributions").post(body).build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // The body is not read; any status other than 200 leaves the
                                // default error.
                                if (response.code() == 200) {
                                    errorCode[0] = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                response.close();
                                countDownLatch.countDown();
                            }
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    countDownLatch.countDown();
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    countDownLatch.countDown();
                }
            });

            try {
                countDownLatch.await();
            } catch (Exception e) {

            }

            // Null here means the server answered 200.
            return errorCode[0];
        }

        @Override
        protected void onPreExecute() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = LoadingDialog.newInstance(getString(R.string.sending_item));
            loadingDialog.show(getSupportFragmentManager(), "s");
        }

        @Override
        protected void onPostExecute(ErrorCode errorCode) {
            // On success the marker chosen by the long press is taken off the map and out of both
            // markersOnMap and mapEntities. On failure only an error message is shown and the
            // marker stays.
            loadingDialog.dismiss();
            if (errorCode == null) {
                SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.green, getString(R.string.pending_contribution_deleted));
                // Reads markerToBeAdded when the task finishes, so it must still point to the
                // long-pressed marker.
                markerToBeAdded.remove();
                // The map entry returns the entity to drop from mapEntities; a marker that was not
                // tracked yields null and the list is left as it is.
                MapEntity me = markersOnMap.remove(markerToBeAdded);
                if(me!=null){
                    mapEntities.remove(me);
                }
            } else {
                SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.red, getString(R.string.pending_contribution_deleted_error));
            }
        }
    }

    /**
     * Carries SendEntity's result between threads: a null errorCode means success, and response
     * then holds the body of the 200 reply.
     */
    private static class ResponsePayload {
        ErrorCode errorCode;
        String response;
    }
}
