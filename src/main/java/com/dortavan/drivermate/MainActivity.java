/*
 * Hosts the main screen: a toolbar, a navigation drawer and one content area into which each
 * drawer item swaps its fragment. A drawer pick sets the toolbar title, shows the jump-to-today
 * icon only for history data, and records the screen in fragmentIndex. The back key reads that
 * index to return to device home or, on device home, to exit after a second press within two
 * seconds. On creation the activity seeds a preference default, shows device home and checks the
 * permission list, and it reports the request result by toast.
 */
package com.dortavan.drivermate;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.SharePreferenceUtil;
import com.dortavan.drivermate.permission.AppPermissions;
import com.dortavan.drivermate.permission.ApplicationConstants;
import com.dortavan.drivermate.permission.UserPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,View.OnClickListener{
    private static final String TAG = "MainActivity";
    /**
     * Double-brace initialisation fills an anonymous ArrayList subclass with eight permission and
     * label pairs once, at class load. onCreate passes this list to
     * UserPermissions.checkIfTheUserPermissionNeeded.
     */
    public static  final List<AppPermissions> APP_PERMISSIONS = new ArrayList<AppPermissions>()
    {{add(new AppPermissions(Manifest.permission.ACCESS_FINE_LOCATION,"Approximate location"));
        add(new AppPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,"Precise location"));
        add(new AppPermissions(Manifest.permission.ACCESS_NETWORK_STATE,"ACCESS_NETWORK_STATE"));
        add(new AppPermissions(Manifest.permission.BLUETOOTH,"BLUETOOTH"));
        add(new AppPermissions(Manifest.permission.BLUETOOTH_ADMIN,"BLUETOOTH_ADMIN"));
        add(new AppPermissions(Manifest.permission.ACCESS_WIFI_STATE,"ACCESS_WIFI_STATE"));
        add(new AppPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,"WRITE_EXTERNAL_STORAGE"));
        add(new AppPermissions(Manifest.permission.CHANGE_WIFI_STATE,"CHANGE_WIFI_STATE"));}};
    NavigationView navigationView=null;
    Toolbar toolbar=null;
    TextView toolbarTitle=null;
    ImageView jumptodayImageView=null;
    /**
     * Every screen fragment except device home is created on its first drawer pick and reused
     * afterwards. The drawer creates a new device home each time, and only the back key reuses the
     * stored one.
     */
    DeviceHomeFragment deviceHomeFragment=null;
    HistoryDataFragment historyDataFragment=null;

    NewSettingsFragment settingsFragment=null;
    AboutFragment aboutFragment=null;

    SharingFragment sharingFragment=null;
    AdvancedFragment advancedFragment=null;

    RealtimePositionFragment realtimePositionFragment=null;

    SettingsFragment deviceSettingsFragment=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // initConfig runs before the first fragment is committed, so the OpenAlertUnderStatic
        // default is already stored when that fragment starts.
        initConfig();
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle=findViewById(R.id.toolbar_title);
        jumptodayImageView=findViewById(R.id.jumptoday);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        // The built-in title is hidden because toolbarTitle shows the screen name instead.
        if(actionBar!=null)actionBar.setDisplayShowTitleEnabled(false);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        FragmentManager fragmentManager=getSupportFragmentManager();
        // This first device home is not stored in deviceHomeFragment, so that field stays null
        // until the drawer or the back key creates one. fragmentIndex starts at 0 to match this
        // screen.
        fragmentManager.beginTransaction().replace(R.id.content_main,new DeviceHomeFragment()).commit();
        if(UserPermissions.checkIfTheUserPermissionNeeded(this,APP_PERMISSIONS)){
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // With the drawer open, back only closes the drawer and leaves the current screen in
        // place.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The item is checked, the title is set and the drawer is closed for any id, even one that
        // matches no branch below.
        item.setChecked(true);
        setTitle(item.getTitle());
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        FragmentManager fragmentManager=getSupportFragmentManager();
        int id = item.getItemId();
        if (id == R.id.nav_devicehome) {
            // Unlike the other branches, device home always gets a new fragment, which is also
            // stored for the back key to reuse.
            deviceHomeFragment=new DeviceHomeFragment();
            toolbarTitle.setText(R.string.devicehome);
            jumptodayImageView.setVisibility(View.GONE);
            fragmentIndex=0;
            fragmentManager.beginTransaction().replace(R.id.content_main,deviceHomeFragment).commit();
        } else if (id == R.id.nav_historydata) {
            if(historyDataFragment==null)
                historyDataFragment=new HistoryDataFragment();
            toolbarTitle.setText(R.string.historydata);
            jumptodayImageView.setVisibility(View.VISIBLE);
            fragmentIndex=1;
            // The click listener is attached only in this branch, and the icon is visible only on
            // this screen.
            jumptodayImageView.setOnClickListener(this);
            fragmentManager.beginTransaction().replace(R.id.content_main,historyDataFragment).commit();
        } else if (id == R.id.nav_sharing) {
            if(sharingFragment==null)
                sharingFragment=new SharingFragment();
            toolbarTitle.setText(R.string.sharing);
            jumptodayImageView.setVisibility(View.GONE);
            fragmentIndex=2;
            fragmentManager.beginTransaction().replace(R.id.content_main,sharingFragment).commit();
        } else if (id == R.id.nav_settings) {
            if(settingsFragment==null)
                settingsFragment=new NewSettingsFragment();
            toolbarTitle.setText(R.string.action_settings);
            jumptodayImageView.setVisibility(View.GONE);
            fragmentIndex=3;
            fragmentManager.beginTransaction().replace(R.id.content_main,settingsFragment).commit();
        }else if(id==R.id.nav_advanced){
            if(advancedFragment==null){
                advancedFragment=new AdvancedFragment();
            }
            toolbarTitle.setText(R.string.action_advanced);
            jumptodayImageView.setVisibility(View.GONE);
            fragmentIndex=4;
            fragmentManager.beginTransaction().replace(R.id.content_main,advancedFragment).commit();
        } else if(id==R.id.adjust){
            if(realtimePositionFragment==null){
                realtimePositionFragment=new RealtimePositionFragment();
            }
            toolbarTitle.setText(R.string.adjust);
            jumptodayImageView.setVisibility(View.GONE);
            fragmentIndex=5;
            fragmentManager.beginTransaction().replace(R.id.content_main,realtimePositionFragment).commit();
        }
        else if (id == R.id.nav_about) {
            if(aboutFragment==null)
                aboutFragment=new AboutFragment();
            toolbarTitle.setText(R.string.about);
            jumptodayImageView.setVisibility(View.GONE);
            fragmentIndex=6;
            fragmentManager.beginTransaction().replace(R.id.content_main,aboutFragment).commit();
        } else if (id == R.id.nav_devicesettings) {
            if(deviceSettingsFragment==null)
                deviceSettingsFragment=new SettingsFragment();
            toolbarTitle.setText(R.string.devicesettings);
            jumptodayImageView.setVisibility(View.GONE);
            fragmentIndex=7;
            fragmentManager.beginTransaction().replace(R.id.content_main,deviceSettingsFragment).commit();
        }
        // Returning true keeps the picked item shown as selected.
        return true;
    }

    /**
     * 0 is device home; 1 to 7 follow the drawer branches in order.
     */
    int fragmentIndex=0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer is left to the default handling, whose onBackPressed closes it.
            if (((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START))
                return super.onKeyDown(keyCode, event);
            FragmentManager fragmentManager=getSupportFragmentManager();
            // From any screen other than device home, back returns to device home rather than
            // leaving the activity. The back key is then consumed by returning false without
            // calling super.
            if(fragmentIndex!=0) {
                // This reuses the device home fragment that the drawer stored, if there is one.
                if(deviceHomeFragment==null)
                    deviceHomeFragment=new DeviceHomeFragment();
                toolbarTitle.setText(R.string.devicehome);
                jumptodayImageView.setVisibility(View.GONE);
                fragmentIndex=0;
                fragmentManager.beginTransaction().replace(R.id.content_main,deviceHomeFragment).commit();
            }else
            {exitBy2Click();}
            return false;
        }
        // Any other key returns false without calling super, so the default key handling is
        // skipped.
        return false;
    }

    /**
     * The flag is static, so it is shared by every instance of the activity for as long as the
     * process lives.
     */
    private static Boolean isExit = false;


    private void exitBy2Click() {
        Timer tExit;
        // For example, a back press at 0 s sets the flag and shows the toast, and a second press
        // at 1.5 s finishes the activity. By 2.5 s the timer has cleared the flag, so the next
        // press counts as a first press again.
        if (isExit == false) {
            isExit = true;
            Toast.makeText(this,R.string.exitonnextclick , Toast.LENGTH_SHORT).show(); // 如果需要退出的话，再次点击退出按钮即可退出。
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                    // Ends the timer's thread, which would otherwise wait for further tasks.
                    tExit.cancel();
                }
            }, 2000);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.jumptoday:
                FragmentManager fragmentManager=getSupportFragmentManager();
                // A new HistoryDataFragment replaces the cached one, so the history view is
                // rebuilt from scratch. fragmentIndex stays at 1.
                historyDataFragment=new HistoryDataFragment();
                fragmentManager.beginTransaction().replace(R.id.content_main,historyDataFragment).commit();
                break;
            default:break;
        }
    }

    private void initConfig(){
        SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();
        // The default is written only when the key is absent, so a value already stored is kept.
        boolean openAlertUnderStaticContained=sp.contains(MConfig.OpenAlertUnderStatic);
        if(!openAlertUnderStaticContained){
            sp.putBoolean(MConfig.OpenAlertUnderStatic,false);
        }
    }

    /**
     * Returns true if either the GPS provider or the network provider is enabled. It needs only a
     * context, so any component can call it.
     */
    public static final boolean isOPen(final Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS定位
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // 无线网定位
        boolean network = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }

    private void openGPSSetting(final Context context) {
        Toast.makeText(this, "请开启GPS！", Toast.LENGTH_SHORT).show();
        // This opens the system location-source settings screen with request code 0.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 0); // 此为设置完成后返回到获取界面
    }


    private void checkPermission(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case ApplicationConstants.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                boolean AllpermissionsGranted = true;
                // Any single denied entry makes the flag false. An empty grantResults array leaves
                // it true, so the all-granted toast is shown.
                for (int i : grantResults) {
                    if (i == PackageManager.PERMISSION_DENIED) {
                        AllpermissionsGranted = false;
                    }
                }
                if (AllpermissionsGranted) {
                    Toast.makeText(this, "All Permissions Granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                // Request codes other than the multiple-permissions one are left to the
                // superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
