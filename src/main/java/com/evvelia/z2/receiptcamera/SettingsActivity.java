/*
 * Hosts the app's settings screens. A header list of preferences opens each sub-screen as a
 * fragment in the single R.id.settings container, adds a back-stack entry and uses the preference
 * title as the activity title. The activity keeps that title across recreation and resets it when
 * the back stack empties. The printer screen lists bonded Bluetooth devices only once the
 * Bluetooth permission is held. When the permission is missing, the screen asks for it through the
 * activity's launcher, and a granted result refills the list if the printer screen is still the
 * one shown.
 */
package com.evvelia.z2.receiptcamera;

import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Set;

public class SettingsActivity extends AppCompatActivity
    implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

  /**
   * Registered in onCreate. PrinterPreferenceFragment reaches it by casting its host, so that
   * fragment can only run inside this activity.
   */
  private ActivityResultLauncher<String> permissionLauncher;

  @Override
  protected void onCreate(
      Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_activity);
    // On a fresh start the header screen is added. After recreation the fragment manager restores
    // the shown fragment itself, so only the saved title is put back.
    if (savedInstanceState == null) {
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.settings, new HeaderFragment())
          .commit();
    } else {
      setTitle(savedInstanceState.getCharSequence("settingsActivityTitle"));
    }
    // Refreshes the printer options once the Bluetooth permission is granted.
    permissionLauncher = registerForActivityResult(new RequestPermission(), isGranted -> {
      onBluetoothPermissionResult(isGranted);
    });
    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        // Zero entries means the header screen is showing again. Its title is never set by
        // onPreferenceStartFragment, so it is set here.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
          setTitle(R.string.settings_title);
        }
      }
    });
    // Show the Up button in the action bar.
    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  private void onBluetoothPermissionResult(boolean isGranted) {
    if (isGranted) {
      // The result can arrive after the user has left the printer screen, and then nothing is
      // refilled.
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settings);
      if (fragment instanceof PrinterPreferenceFragment) {
        ((PrinterPreferenceFragment) fragment).populatePrinterList();
      }
    } else {
      Toast.makeText(this, R.string.bluetooth_permission_denied, Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Save current title
   */
  @Override
  public void onSaveInstanceState(
      Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate under the same key. A sub-screen's title comes from the preference
    // that opened it and is not otherwise rebuilt.
    outState.putCharSequence("settingsActivityTitle", getTitle());
  }

  @Override
  public boolean onSupportNavigateUp() {
    // Up first leaves a sub-screen. Only from the header screen does it fall through to the
    // default navigation out of the activity.
    if (getSupportFragmentManager().popBackStackImmediate()) {
      return true;
    }
    return super.onSupportNavigateUp();
  }

  @Override
  public boolean onPreferenceStartFragment(
      PreferenceFragmentCompat caller,
      Preference pref) {

    // Runs when a preference naming a fragment class is tapped. The new screen is built from that
    // class name by the fragment factory and gets the preference's extras as its arguments.
    Bundle args = pref.getExtras();
    Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
        getClassLoader(),
        pref.getFragment());
    fragment.setArguments(args);
    // The listener is keyed by the calling fragment's class name and tied to this activity's
    // lifecycle. Any result it receives goes to onFragmentResult.
    getSupportFragmentManager().setFragmentResultListener(
        caller.getClass()
            .getName(),
        this,
        (requestKey, result) -> {
          onFragmentResult(requestKey, result);
        });
    // Replace the existing Fragment with the new Fragment
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.settings, fragment)
        .addToBackStack(null)
        .commit();
    setTitle(pref.getTitle());
    // Returning true tells the preference library that the navigation was handled here.
    return true;
  }

  // Fragment results are not used.
  private static void onFragmentResult(
      String requestKey,
      Bundle result) {
  }

  public static class HeaderFragment
      extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(
          R.xml.header_preferences,
          rootKey);
    }
  }

  public static class PicturePreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(
          R.xml.picture_preferences,
          rootKey);

    }
  }

  public static class PagePreferenceFragment extends PreferenceFragmentCompat {

    private static void setNumericInputType(EditText editText) {
      // Allows digits and a decimal point, so a custom crop aspect ratio such as 1.5 can be typed.
      editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(
          R.xml.page_preferences,
          rootKey);
      EditTextPreference crop_aspect_ratio_custom = getPreferenceManager()
          .findPreference("pref_crop_aspect_ratio_custom");
      try {
        crop_aspect_ratio_custom.setOnBindEditTextListener(SettingsActivity.PagePreferenceFragment::setNumericInputType);
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
    }
  }

  public static class PrinterPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Fills the list with bonded devices, showing their names and storing their addresses. The
     * arrays passed in are the fallback used when no device is bonded.
     */
    private void fillPrinterEntries(
        ListPreference listPreference,
        CharSequence[] entries,
        CharSequence[] entryValues) {

      if (listPreference == null) {
        return;
      }
      int checkedPermission;

      // From API level S the runtime permission needed for bonded devices is BLUETOOTH_CONNECT,
      // while earlier levels use BLUETOOTH.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        checkedPermission = androidx.core.content.ContextCompat.checkSelfPermission(
            getActivity(),
            Manifest.permission.BLUETOOTH_CONNECT);
      } else {
        checkedPermission = androidx.core.content.ContextCompat.checkSelfPermission(
            getActivity(),
            Manifest.permission.BLUETOOTH);
      }
      if (checkedPermission != PackageManager.PERMISSION_GRANTED) {
        // Handled elsewhere
        return;
      }
      BluetoothAdapter bluetoothAdapter;
      try {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      } catch (Exception e) {
        e.printStackTrace();
        return;

      }
      // A null default adapter means the device has no Bluetooth, and the list keeps whatever
      // entries it already had.
      if (bluetoothAdapter == null) {
        return;
      }
      Set<BluetoothDevice> devices;
      try {
        devices = bluetoothAdapter.getBondedDevices();
        // Example: with two bonded printers the list holds exactly those two names and addresses,
        // and the no-printer choice is dropped. With none bonded, the single fallback entry is
        // set.
        if (!devices.isEmpty()) {
          entries = new CharSequence[devices.size()];
          entryValues = new CharSequence[devices.size()];
          int i = 0;
          // The set has no defined order, so the entries can come out in a different order on each
          // fill.
          for (BluetoothDevice device : devices) {
            entries[i] = device.getName();
            entryValues[i] = device.getAddress();
            i++;
          }
        }
        // Entries and values are set as a pair of equal length, so index i of each refers to the
        // same device.
        listPreference
            .setEntries(
                entries);
        listPreference
            .setEntryValues(
                entryValues);
      } catch (Exception e) {
        e.printStackTrace();

      }
    }

    /**
     * Called from onResume and, after a granted permission, from the activity. It fills the list
     * only when the permission is already held. Otherwise it requests the permission and returns,
     * leaving the refill to the permission result.
     */
    private void populatePrinterList() {
      ListPreference bluetoothPrinterListPreference = findPreference("bluetooth_printer_selection");
      if (bluetoothPrinterListPreference == null) {
        return;
      }

      // The fallback list is a single no-printer entry, which is kept when no device is bonded.
      CharSequence[] bluetoothPrinterListEntries = {
          getString(R.string.no_printer)
      };
      CharSequence[] bluetoothPrinterListEntryValues = {
          ""
      };

      // Request the Bluetooth permission first if it is missing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(
            getActivity(),
            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
          ((SettingsActivity) getActivity())
              .permissionLauncher.launch(
                  Manifest.permission.BLUETOOTH_CONNECT);
          return;
        }
      } else {
        if (androidx.core.content.ContextCompat.checkSelfPermission(
            getActivity(),
            Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
          ((SettingsActivity) getActivity())
              .permissionLauncher.launch(
                  Manifest.permission.BLUETOOTH);
          return;
        }
      }
      fillPrinterEntries(bluetoothPrinterListPreference, bluetoothPrinterListEntries,
          bluetoothPrinterListEntryValues);

    }

    @Override
    public void onResume() {
      super.onResume();
      // Fills the list when the screen shows and on return. Filling it at creation as well asked
      // for the permission twice, and Android answers a second pending request at once as denied.
      populatePrinterList();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(
          R.xml.printer_preferences,
          rootKey);
    }
  }
}
