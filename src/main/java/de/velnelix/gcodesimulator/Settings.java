/*
 * Hosts the app's settings screen and the static helpers the rest of the app uses to read and
 * write values in the default SharedPreferences. Preferences are shown through header-driven
 * fragments, one per XML resource. Each fragment attaches one shared change listener to selected
 * keys; the listener range-checks numeric and formatted input, shows an alert dialog on bad input,
 * and otherwise writes the value into the summary line. The static ctx field is set in onCreate,
 * and both the listener's dialogs and the About fragment's tutorial button depend on it. When the
 * activity is started or re-delivered an intent carrying an "nfcMessage" extra, that text is
 * written to the NFC tag in the same intent as a single MIME record.
 */
package de.velnelix.gcodesimulator;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import de.velnelix.Constants;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public class Settings extends PreferenceActivity {
  /**
   * Determines whether to always show the simplified settings UI, where
   * settings are presented in a single list. When false, settings are shown as
   * a master/detail two-pane view on tablets. When true, a single pane is shown
   * on tablets.
   */
  private static final boolean ALWAYS_SIMPLE_PREFS = false;

  /**
   * Keys into the default SharedPreferences, used by the getPrefs and updatePref helpers and by
   * findPreference. A key that does not match an entry in the loaded preference XML makes
   * findPreference return null, which the bind helpers silently skip.
   */
  public static final String PREF_CONNECTMODE = "connectmode";
  public static final String PREF_BAUDRATE = "baudrate";
  public static final String PREF_CHECKSUM = "checksum";
  public static final String PREF_COMMTIMEOUT = "commtimeout";
  public static final String PREF_AUTOSTARTSD = "autostartsd";
  public static final String PREF_HOMEXYFINISH = "homexyfinish";
  public static final String PREF_HOMEXYPAUSE = "homexypause";
  public static final String PREF_PREALLOC = "prealloc";
  public static final String PREF_TEMPWATCH = "tempwatch";
  public static final String PREF_PAINTAHEAD = "paintahead";
  public static final String PREF_PAINTTRAVEL = "painttravel";
  public static final String PREF_PAINTDUALOFFSET = "dualoffset";
  /**
   * The change listener matches this key with startsWith rather than equals, so any key beginning
   * with this text goes through the key-check branch. The log lines in getPrefs and updatePref
   * mask this value and the OctoPrint key.
   */
  public static final String PREF_LIC = "licensekey";
  public static final String PREF_SCREENON = "screenon";
  public static final String PREF_LOGFILE = "logfile";
  public static final String PREF_WEBSERVER = "webserver";
  public static final String PREF_NETRECEIV = "networkrec";
  public static final String PREF_LOGOONSTART = "logo_checkbox";
  public static final String PREF_DEBUG = "debug_checkbox";
  public static final String PREF_ONELAYER = "singlelayer";
  public static final String PREF_SCREENFPS = "screenfps";
  public static final String PREF_ANTIALIAS = "antialias";
  public static final String PREF_THEME = "theme";
  public static final String PREF_CUSTOMBUTTON = "custombutton";
  public static final String PREF_BTDISCOVER = "discovery";
  public static final String PREF_STRICT = "strictmode";
  public static final String PREF_USEPRESETS = "usepresets";
  public static final String PREF_PRINTERTYPE = "printertype";
  public static final String PREF_SAVEFILE = "savefile";
  public static final String PREF_BEDTEMPP1 = "bedtmpp1";
  public static final String PREF_BEDTEMPP2 = "bedtmpp2";
  public static final String PREF_BEDTEMPP3 = "bedtmpp3";
  public static final String PREF_EXTTEMPP1 = "exttmpp1";
  public static final String PREF_EXTTEMPP2 = "exttmpp2";
  public static final String PREF_EXTTEMPP3 = "exttmpp3";
  public static final String PREF_EXTSPEED = "extspeed";
  public static final String PREF_MOVESPEED = "movespeed";
  public static final String PREF_LAYERHI = "layerheight";
  public static final String PREF_EXTRUSION = "extrusionfactor";
  public static final String PREF_GCODEFACTORY = "gcodefactory";
  public static final String PREF_RESETONINIT = "resetoninit";
  public static final String PREF_BEDSIZE = "bedsize";
  public static final String PREF_RETRACT = "retractfactor";
  public static final String PREF_STEPSIZE = "stepsize";
  public static final String PREF_AUTOZOOM = "autozoom";
  public static final String PREF_RUNSETUP = "runsetupcmd";
  public static final String PREF_OTGFALLBACK = "otgfallback";
  public static final String PREF_MATERIAL = "material";
  public static final String PREF_DIAMETER = "diameter";
  public static final String PREF_EXTRPERCENT = "extrusionpercent";
  public static final String PREF_SPEEDPERCENT = "speedpercent";
  public static final String PREF_WAKELOCK = "wakelock";
  public static final String PREF_CURRENCY = "currency";
  public static final String PREF_PRICEHOUR = "pricehour";
  public static final String PREF_PRICEKG = "pricekg";
  public static final String PREF_TASKER = "tasker";
  public static final String PREF_ROUNDBED = "roundbed";
  public static final String PREF_OCTOHOST = "octohost";
  public static final String PREF_OCTOKEY = "octokey";
  public static final String PREF_EXTRUDERNR = "extrudernr";
  public static final String PREF_FINISHTONE = "finishtone";
  public static final String PREF_FLIPX = "flipx";
  public static final String PREF_FLIPY = "flipy";
  public static final String PREF_FLIPZ = "flipz";
  public static final String PREF_RENDERPRINT = "renderprint";
  /**
   * Last Settings instance that ran onCreate; it stays null until then. The listener builds its
   * AlertDialogs on it, and the About fragment starts the tutorial from it, so both need the
   * activity to have been created first.
   */
  static Context ctx;

  /**
   * One listener instance is shared by every bound preference. It picks a validation rule from the
   * preference key, returns false to reject the new value after showing a dialog, and otherwise
   * updates the summary and returns true so the framework stores the value. Keys without a rule
   * are accepted as they are.
   */
  private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
                                                                                               @Override
                                                                                               public boolean onPreferenceChange(Preference preference, Object value) {
                                                                                                 String stringValue = value
                                                                                                     .toString();
                                                                                                 {
                                                                                                   // Each numeric branch presets num to a value outside
                                                                                                   // its allowed range before parsing, so text that is
                                                                                                   // not an integer fails the range test. For example,
                                                                                                   // "abc" leaves num at -1 and is rejected in the
                                                                                                   // temperature branch. Because
                                                                                                   // bindPreferenceSummaryToValue calls this listener
                                                                                                   // with "" when nothing is stored, an unset numeric
                                                                                                   // key also shows the dialog at bind time, and its
                                                                                                   // summary then stays empty.
                                                                                                   int num;
                                                                                                   // Covers the three extruder and three bed
                                                                                                   // temperature presets by prefix, so a new key with
                                                                                                   // either prefix gets the same 0 to 300 check.
                                                                                                   if (preference
                                                                                                       .getKey()
                                                                                                       .startsWith("exttmpp")
                                                                                                       || preference
                                                                                                           .getKey()
                                                                                                           .startsWith("bedtmpp"))
                                                                                                   {
                                                                                                     num = -1;
                                                                                                     try {
                                                                                                       num = Integer
                                                                                                           .parseInt(stringValue);
                                                                                                     }
                                                                                                     catch (NumberFormatException n) {
                                                                                                     }
                                                                                                     // Bounds are inclusive: "300" is accepted and "301"
                                                                                                     // is rejected. The dialog has only an OK button with
                                                                                                     // no handler, so the old value stays in place.
                                                                                                     if(num<0||num>300)
                                                                                                     {
                                                                                                       AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                                                                                                       alert.setTitle(R.string.invalidinput);
                                                                                                       alert.setMessage(R.string.invalidtemp);
                                                                                                       alert.setPositiveButton(android.R.string.ok, null);
                                                                                                       alert.show();
                                                                                                         return false;
                                                                                                     }
                                                                                                   }
                                                                                                   else if(
                                                                                                         preference
                                                                                                         .getKey()
                                                                                                         .equals(PREF_MOVESPEED) ||preference
                                                                                                         .getKey()
                                                                                                         .equals(PREF_EXTSPEED))
                                                                                                   {
                                                                                                     // Travel and extrusion speeds share a range of 0 to
                                                                                                     // 10000 inclusive, so "10000" passes and "10001"
                                                                                                     // fails.
                                                                                                     num = -1;
                                                                                                     try {
                                                                                                       num = Integer
                                                                                                           .parseInt(stringValue);
                                                                                                     }
                                                                                                     catch (NumberFormatException n) {
                                                                                                     }
                                                                                                     if(num<0||num>10000)
                                                                                                     {
                                                                                                       AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                                                                                                       alert.setTitle(R.string.invalidinput);
                                                                                                       alert.setMessage(R.string.invalidspeed);
                                                                                                       alert.setPositiveButton(android.R.string.ok, null);
                                                                                                       alert.show();
                                                                                                         return false;
                                                                                                     }
                                                                                                   }
                                                                                                   else if(
                                                                                                       preference
                                                                                                       .getKey()
                                                                                                       .equals(PREF_EXTRUSION))
                                                                                                   {
                                                                                                     // Extrusion factor must be an integer from 0 to 100
                                                                                                     // inclusive. Decimal text such as "1.5" fails
                                                                                                     // parseInt and is rejected.
                                                                                                     num = -1;
                                                                                                     try {
                                                                                                       num = Integer
                                                                                                           .parseInt(stringValue);
                                                                                                     }
                                                                                                     catch (NumberFormatException n) {
                                                                                                     }
                                                                                                     if(num<0||num>100)
                                                                                                     {
                                                                                                       AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                                                                                                       alert.setTitle(R.string.invalidinput);
                                                                                                       alert.setMessage(R.string.invalidextrude);
                                                                                                       alert.setPositiveButton(android.R.string.ok, null);
                                                                                                       alert.show();
                                                                                                         return false;
                                                                                                     }
                                                                                                   }
                                                                                                   else if(
                                                                                                     preference
                                                                                                       .getKey()
                                                                                                       .equals(PREF_RETRACT))
                                                                                                   {
                                                                                                     // Retract is the only branch that allows negative
                                                                                                     // values, so its preset is -101, one below the lower
                                                                                                     // bound. "-100" and "100" pass; an unparsable value
                                                                                                     // fails.
                                                                                                     num = -101;
                                                                                                     try {
                                                                                                       num = Integer
                                                                                                           .parseInt(stringValue);
                                                                                                     }
                                                                                                     catch (NumberFormatException n) {
                                                                                                     }
                                                                                                     if(num<-100||num>100)
                                                                                                     {
                                                                                                       AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                                                                                                       alert.setTitle(R.string.invalidinput);
                                                                                                       alert.setMessage(R.string.invalidretract);
                                                                                                       alert.setPositiveButton(android.R.string.ok, null);
                                                                                                       alert.show();
                                                                                                         return false;
                                                                                                     }
                                                                                                   }
                                                                                                   else if(
                                                                                                     preference
                                                                                                       .getKey()
                                                                                                       .equals(PREF_EXTRPERCENT) ||   preference
                                                                                                         .getKey()
                                                                                                         .equals(PREF_SPEEDPERCENT))
                                                                                                   {
                                                                                                     // Both percentage keys use the same 0 to 100
                                                                                                     // inclusive range and the same message.
                                                                                                     num = -1;
                                                                                                     try {
                                                                                                       num = Integer
                                                                                                           .parseInt(stringValue);
                                                                                                     }
                                                                                                     catch (NumberFormatException n) {
                                                                                                     }
                                                                                                     if(num<0||num>100)
                                                                                                     {
                                                                                                       AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                                                                                                       alert.setTitle(R.string.invalidinput);
                                                                                                       alert.setMessage(R.string.invalidpercent);
                                                                                                       alert.setPositiveButton(android.R.string.ok, null);
                                                                                                       alert.show();
                                                                                                         return false;
                                                                                                     }
                                                                                                   }
                                                                                                   else if(preference
                                                                                                         .getKey()
                                                                                                         .startsWith(PREF_LIC))
                                                                                                   {
                                                                                                     // "None", in any letter case, skips the key checks
                                                                                                     // entirely. It falls through to the summary update
                                                                                                     // and is stored as typed.
                                                                                                     if (!stringValue
                                                                                                         .equalsIgnoreCase("None")) {
                                                                                                       // Keys shorter than 15 characters are rejected
                                                                                                       // before the checksum is tried. Longer keys must
                                                                                                       // also pass onupdateK, which reports false instead
                                                                                                       // of throwing on malformed input.
                                                                                                       if(stringValue!=null&&stringValue.length()<15||!onupdateK(stringValue))
                                                                                                       {
                                                                                                         AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                                                                                                         alert.setTitle(R.string.invalidinput);
                                                                                                         alert.setMessage(R.string.invalidkey);
                                                                                                         alert.setPositiveButton(android.R.string.ok, null);
                                                                                                         alert.show();
                                                                                                           return false;
                                                                                                       }
                                                                                                       else
                                                                                                       {
                                                                                                         // A key that passes is handed to WebAccess together
                                                                                                         // with the context and the preference. The listener
                                                                                                         // still returns false, so this call neither stores
                                                                                                         // the key nor sets the summary; any later change is
                                                                                                         // left to WebAccess.
                                                                                                         new WebAccess(stringValue,ctx,preference);
                                                                                                         return false;
                                                                                                       }
                                                                                                     }
                                                                                                   }
                                                                                                   else if(    preference
                                                                                                       .getKey()
                                                                                                       .equals(PREF_PAINTDUALOFFSET))
                                                                                                   {
                                                                                                     // The dual-extruder offset is accepted only when
                                                                                                     // Constants.parseOffset returns a non-null result.
                                                                                                     // The same text is then shown unchanged as the
                                                                                                     // summary.
                                                                                                     if(Constants.parseOffset(stringValue)==null)
                                                                                                     {
                                                                                                       AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                                                                                                       alert.setTitle(R.string.invalidinput);
                                                                                                       alert.setMessage(R.string.invalidoffset);
                                                                                                       alert.setPositiveButton(android.R.string.ok, null);
                                                                                                       alert.show();
                                                                                                         return false;
                                                                                                     }
                                                                                                   }
                                                                                                   else if(    preference
                                                                                                       .getKey()
                                                                                                       .equals(PREF_PAINTAHEAD))
                                                                                                   {
                                                                                                     // Paint-ahead allows -200 to 10000 inclusive. The
                                                                                                     // preset of -100000 makes unparsable input fall
                                                                                                     // outside that range.
                                                                                                     num = -100000;
                                                                                                     try {
                                                                                                       num = Integer
                                                                                                           .parseInt(stringValue);
                                                                                                     }
                                                                                                     catch (NumberFormatException n) {
                                                                                                     }
                                                                                                     if(num<-200||num>10000)
                                                                                                     {
                                                                                                       AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                                                                                                       alert.setTitle(R.string.invalidinput);
                                                                                                       alert.setMessage(R.string.invalidpaint);
                                                                                                       alert.setPositiveButton(android.R.string.ok, null);
                                                                                                       alert.show();
                                                                                                         return false;
                                                                                                     }
                                                                                                   }
                                                                                                   else if(
                                                                                                         preference
                                                                                                         .getKey()
                                                                                                         .equals(PREF_BEDSIZE)){
                                                                                                     // Bed size is checked only for parseability by
                                                                                                     // SimulatorUtils.parseBedsize. The parsed result is
                                                                                                     // discarded here, and readers of the key parse it
                                                                                                     // again.
                                                                                                     if(SimulatorUtils.parseBedsize(stringValue)==null)
                                                                                                     {
                                                                                                       AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                                                                                                       alert.setTitle(R.string.invalidinput);
                                                                                                       alert.setMessage(R.string.invalidbed);
                                                                                                       alert.setPositiveButton(android.R.string.ok, null);
                                                                                                       alert.show();
                                                                                                         return false;
                                                                                                     }
                                                                                                   }
                                                                                                 }

                                                                                                 // For a list, the summary shows the human-readable
                                                                                                 // entry that matches the stored value. For example,
                                                                                                 // if the value is found at index 2, getEntries()[2]
                                                                                                 // is shown. A value that is not among the entry
                                                                                                 // values gives index -1 and clears the summary to
                                                                                                 // null.
                                                                                                 if (preference instanceof ListPreference)
                                                                                                 {
                                                                                                   ListPreference listPreference = (ListPreference) preference;
                                                                                                   int index = listPreference
                                                                                                       .findIndexOfValue(stringValue);
                                                                                                   preference
                                                                                                       .setSummary(index >= 0 ? listPreference
                                                                                                           .getEntries()[index]
                                                                                                           : null);
                                                                                                 }
                                                                                                 else
                                                                                                 {
                                                                                                   // Other preference types show the raw string, so a
                                                                                                   // checkbox would show "true" or "false".
                                                                                                   preference
                                                                                                       .setSummary(stringValue);
                                                                                                 }
                                                                                                 // Returning true tells the framework to persist the
                                                                                                 // new value after the summary has been set.
                                                                                                 return true;
                                                                                               }
                                                                                             };

  /**
   * Reads a string from the default SharedPreferences and returns def when the key is absent.
   * Every read is logged, with the two secret keys masked.
   */
  public static String getPrefs(Context ctx, String name, String def)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    String result = prefs.getString(name, def);
    // Secret values are not written to the log
    Log.d("SIM", "getPrefs: key=" + name + " val=" + (PREF_OCTOKEY.equals(name) || PREF_LIC.equals(name) ? "***" : result));
    return result;
  }

  /**
   * Reads a boolean and also copes with values that were stored as strings. In that case
   * getBoolean throws ClassCastException and the string form is parsed instead.
   */
  public static boolean getPrefs(Context ctx, String name, boolean def)
  {
    boolean result=def;
    try {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      result = prefs.getBoolean(name, def);
    }
    catch(java.lang.ClassCastException e)
    {
      // Boolean.parseBoolean returns true only for "true" in any case, so a stored "1" or "yes"
      // reads as false.
      String s=PreferenceManager.getDefaultSharedPreferences(ctx).getString(name, String.valueOf(def));
      result = Boolean.parseBoolean(s);
    }
    Log.d("SIM", "getPrefs: key=" + name + " val=" + result);
    return result;
  }

  /**
   * PreferenceActivity asks this before it instantiates a fragment named by a header or an intent.
   * Only the six nested fragment classes are allowed, so a new fragment class must be added here
   * or it will be refused.
   */
  @Override
  protected boolean isValidFragment(String fragmentName) {
     if (CommunicationPreferenceFragment.class.getName().equals(fragmentName))
         return true;
     if (GeneralPreferenceFragment.class.getName().equals(fragmentName))
         return true;
     if (PrinterPreferenceFragment.class.getName().equals(fragmentName))
         return true;
     if (RenderPreferenceFragment.class.getName().equals(fragmentName))
         return true;
     if (AboutPreferenceFragment.class.getName().equals(fragmentName))
         return true;
     if (LinksPreferenceFragment.class.getName().equals(fragmentName))
         return true;
     return false;
 }
  
  /**
   * Integers are kept as strings, which matches what EditText preferences and updatePref(int)
   * write. The value is read through the string getter and parsed, and def is returned when the
   * stored text is not a valid int. For example, a stored "abc" with def 5 returns 5.
   */
  public static int getPrefs(Context ctx, String name, int def)
  {
    String res = getPrefs(ctx, name, String.valueOf(def));
    int result;
    try {
      // A value that was stored under this key with putInt would make getString throw
      // ClassCastException, which this catch does not handle. Callers must therefore keep writing
      // such keys as strings.
      result = Integer.parseInt(res);
    }
    catch (NumberFormatException v) {
      result = def;
    }
    return result;
  }

  /**
   * commit() writes synchronously, so the value is on disk when this returns. Secret keys are
   * masked in the log line here as well.
   */
  public static void updatePref(Context ctx, String name, String val)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(name, val);
    editor.commit();
    // Secret values are not written to the log
    Log.d("SIM", "updatePrefs: key=" + name + " val=" + (PREF_OCTOKEY.equals(name) || PREF_LIC.equals(name) ? "***" : val));
  }

  /**
   * Stores a real boolean. The boolean getPrefs reads it directly, while the string and int
   * getters cannot read a key stored this way.
   */
  public static void updatePref(Context ctx, String name, boolean val)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(name, val);
    editor.commit();
    Log.d("SIM", "updatePrefs: key=" + name + " val=" + val);
  }
  /**
   * After removal, every getPrefs overload returns the caller's default for this key.
   */
  public static void deletePref(Context ctx, String name)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(name);
    editor.commit();
    Log.d("SIM", "deletePrefs: key=" + name);
  }

  /**
   * Stores the int as its decimal string, for example 250 becomes "250". That keeps it readable by
   * getPrefs(int) and by the listener, which both parse strings.
   */
  public static void updatePref(Context ctx, String key, int val)
  {
    updatePref(ctx,key,String.valueOf(val));
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupActionBar();
    // ctx is assigned only after super.onCreate and after the action bar setup, and it then points
    // at this activity for the static listener and the fragments.
    ctx = this;
  }

  /**
   * getActionBar is only available from Honeycomb onward, hence the annotation. The Up arrow is
   * hidden, so the home branch below is reached only if something else enables it.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setupActionBar() {
    getActionBar().setDisplayHomeAsUpEnabled(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Up navigation goes to the parent activity through NavUtils instead of simply finishing this
    // activity.
    if (id == android.R.id.home) {
      NavUtils.navigateUpFromSameTask(this);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The single-pane setup runs here, after the activity has been created. Because
   * isSimplePreferences always returns false, it returns at once.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    setupSimplePreferencesScreen();
  }

  /**
   * Checks the launching intent on every start. getIntent keeps returning that launching intent,
   * because onNewIntent does not replace it, so each onStart while the intent still carries
   * "nfcMessage" tries the tag write again.
   */
  @Override
  protected void onStart() {
    super.onStart();
    Log.d("SIM", "Start Config Activity");

    Intent intent = this.getIntent();
    if (intent != null) {
      Log.d("NFC", "On new intent");
      // The tag comes from the NFC dispatch extra, and the text to write comes from a separate
      // "nfcMessage" extra. Without the text nothing is written, even if a tag is present.
      Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      String msg = intent.getStringExtra("nfcMessage");
      if (msg != null) {
        writeTag(this, tag, msg);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.d("SIM", "Stop Config Activity");
  }

  /**
   * Shows the simplified settings UI if the device configuration dictates
   * that a simplified, single- pane UI should be shown.
   */
  private void setupSimplePreferencesScreen() {
    // The single-pane layout is built only when isSimplePreferences allows it, which it currently
    // never does.
    if (!isSimplePreferences(this)) {
      return;
    }

    // In the simplified UI, fragments are not used at all and we instead
    // use the older PreferenceActivity APIs.

    // Add 'general' preferences.
    addPreferencesFromResource(R.xml.pref_general);

    // Set defaults
    PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

    // Add communication preferences, and a corresponding header.
    PreferenceCategory connectionHeader = new PreferenceCategory(this);
    // Each resource is followed by setDefaultValues with readAgain false. This seeds XML defaults
    // for unset keys only the first time, so values the user has already saved are not
    // overwritten.
    connectionHeader.setTitle(R.string.pref_header_communication);
    getPreferenceScreen().addPreference(connectionHeader);
    addPreferencesFromResource(R.xml.pref_communication);

    PreferenceManager.setDefaultValues(this, R.xml.pref_communication, false);

    // Add printer preferences, and a corresponding header.
    PreferenceCategory printerHeader = new PreferenceCategory(this);
    printerHeader.setTitle(R.string.printer);
    getPreferenceScreen().addPreference(printerHeader);
    addPreferencesFromResource(R.xml.pref_printer);
    PreferenceManager.setDefaultValues(this, R.xml.pref_printer, false);
    
    // Add about preferences, and a corresponding header.
    PreferenceCategory aboutHeader = new PreferenceCategory(this);
    // The about section gets no setDefaultValues call, unlike the other three resources added
    // before it.
    aboutHeader.setTitle(R.string.about);
    getPreferenceScreen().addPreference(aboutHeader);
    addPreferencesFromResource(R.xml.pref_about);

    // Bind the summaries of EditText/List/Dialog/Ringtone preferences
    // to their values. When their values change, their summaries are
    // updated to reflect the new value, per the Android Design
    // guidelines.

    bindPreferenceSummaryToValue(findPreference(PREF_CONNECTMODE));
    bindPreferenceSummaryToValue(findPreference(PREF_BAUDRATE));
    bindPreferenceSummaryToValue(findPreference(PREF_PRINTERTYPE));

    bindPreferenceSummaryToValue(findPreference(PREF_TEMPWATCH));
  }

  /** {@inheritDoc} */
  @Override
  public boolean onIsMultiPane() {
    // Two panes are used only on extra-large screens, and only when the single-pane mode is off.
    return isXLargeTablet(this) && !isSimplePreferences(this);
  }

  /**
   * Helper method to determine if the device has an extra-large screen. For
   * example, 10" tablets are extra-large.
   */
  private static boolean isXLargeTablet(Context context) {
    // The mask isolates the screen-size bits of screenLayout, and the comparison then accepts
    // extra-large and any larger size class.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  /**
   * Determines whether the simplified settings UI should be shown. The
   * simplified UI is never used.
   */
  private static boolean isSimplePreferences(Context context) {
    // The fixed false makes the activity always use the header and fragment path;
    // ALWAYS_SIMPLE_PREFS is not consulted.
    return false;
  }

  /** {@inheritDoc} */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onBuildHeaders(List<Header> target) {
    // Headers come from pref_headers. Each header's fragment class must also pass isValidFragment,
    // or it cannot be opened.
    if (!isSimplePreferences(this)) {
      loadHeadersFromResource(R.xml.pref_headers, target);
    }
  }

  /**
   * Checks a key's internal consistency offline. The key is uppercased and split on '_', and the
   * positions of the parts compared depend on the part count. It returns true only when every
   * computed value matches the corresponding part.
   */
  public static boolean onupdateK(String newmac) {

    try {
      // toUpperCase makes the check case-insensitive. A null argument would throw here, and the
      // outer catch turns that into false.
      String[] key= newmac.toUpperCase().split("_");
      int bas=key.length-4;
      int third=(bas+1)*2;
      String checks=""+key[bas]+"_"+key[bas+1]+"_"+key[third];
      int checkh=checks.length()+3333;
      for(int i=bas+1;i<checks.length();i++)
      {
        checkh+=(int)checks.charAt(i);
      }
      int calcint=bas;
      for(int i=bas;i<key[bas].length();i++)
      {
        calcint+=key[bas].charAt(i)*i*third+key[bas+1].charAt(bas)*234202;
      }
      int divisor=0;
      int temp=calcint;
      // Sums the decimal digits of calcint; for example, 1234 gives 10. An int arithmetic wrap can
      // make calcint negative, and then the loop does not run and the sum stays 0.
      while(temp>0)
      {
        int n=temp%10;
        divisor+=n;
        temp=temp/10;
      }
      // All conditions are joined with &&, so the first mismatch makes the result false.
      return
        String.valueOf((divisor)%(third*third*third+third)).equals(key[third].substring(bas, bas+1))&&
            String.valueOf(calcint).equals(key[third].substring(bas+1))&&
            String.valueOf(checkh).equals(key[third+bas+1])&&key[bas+1].length()<=2&&key[bas].length()>=4;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Binds a preference's summary to its value. More specifically, when the
   * preference's value is changed, its summary (line of text below the
   * preference title) is updated to reflect the value. The summary is also
   * immediately updated upon calling this method. The exact display format is
   * dependent on the type of preference.
   * 
   * @see #sBindPreferenceSummaryToValueListener
   */
  public static void bindPreferenceSummaryToValue(Preference preference)
  {
    // findPreference returns null for keys that are not on the current screen. Those keys are
    // skipped, so one helper can be called for keys that appear in only some XML files.
    if(preference==null)
      return;
    // Set the listener to watch for value changes.
    preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

    // Trigger the listener immediately with the preference's
    // current value.
    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
        .getDefaultSharedPreferences(preference.getContext())
        .getString(preference.getKey(), ""));
  }

  /**
   * Attaches the same validating listener for later edits but fills in the first summary without
   * running it. For the key preference, this means a stored key is not re-checked and no WebAccess
   * is created just by opening the screen.
   */
  private static void bindPreferenceSummaryToValueWithoutCall(Preference preference) {
    if(preference==null)
      return;
    // Set the listener to watch for value changes.
    preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

    // Set the summary from the current value without validating it.
    Object value = PreferenceManager
    .getDefaultSharedPreferences(preference.getContext())
    .getString(preference.getKey(), "");
    String stringValue = value.toString();

    // Mirrors the summary logic at the end of the listener, so a change to one format should be
    // copied to the other.
    if (preference instanceof ListPreference)
    {
      ListPreference listPreference = (ListPreference) preference;
      int index = listPreference
          .findIndexOfValue(stringValue);
      preference
          .setSummary(index >= 0 ? listPreference
              .getEntries()[index]
              : null);
    }
    else
    {
      preference
          .setSummary(stringValue);
    }

  }
  
  /**
   * Handles an NFC intent delivered to an activity that is already running. It reads the tag and
   * text from the new intent, not from getIntent.
   */
  @Override
  public void onNewIntent(Intent intent) {
    Log.d("NFC", "On new intent");
    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    String msg = intent.getStringExtra("nfcMessage");
    if (msg != null) {
      writeTag(this, tag, msg);
    }
  }

  /**
   * Returns true only after a successful write or format. Every failure shows a Toast and returns
   * false.
   */
  public static boolean writeTag(Context context, Tag tag, String data) {
    // Record with actual data we care about
    Log.d("NFC", "Write tag");
    // A single MIME record with type "application/gcodeprintr" and no id carries the data. The
    // payload uses the platform default charset, because getBytes is called without one.
    NdefRecord relayRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
        "application/gcodeprintr".getBytes(Charset.forName("US-ASCII")), null, data
        .getBytes());

    // Complete NDEF message with the record
    NdefMessage message = new NdefMessage(new NdefRecord[] { relayRecord });
    // Tags that already hold NDEF data are written in place. Tags that only support formatting are
    // formatted with the message in one step, and a tag that supports neither is reported as an
    // error.
    try {
      // If the tag is already formatted, just write the message to it
      Ndef ndef = Ndef.get(tag);
      if (ndef != null) {
        ndef.connect();

        // Make sure the tag is writable
        if (!ndef.isWritable()) {
          Toast.makeText(context, "NFC tag is read-only", Toast.LENGTH_LONG).show();
          return false;
        }

        // Check if there's enough space on the tag for the message
        int size = message.toByteArray().length;
        if (ndef.getMaxSize() < size) {
          Log.d("NFC", "Size too large:" + ndef.getMaxSize() + ":" + size);
          Toast.makeText(context, "NFC tag capacity too small", Toast.LENGTH_LONG).show();
          return false;
        }
        try {
          // TagLostException is a subclass of IOException, so it has to be caught before
          // IOException to get its own handler.
          ndef.writeNdefMessage(message);
          Log.d("NFC", "Write tag DONE1");
          Toast.makeText(context, "Config successfully written to NFC tag", Toast.LENGTH_LONG)
              .show();
          return true;
        }
        catch (TagLostException tle) {
          Toast.makeText(context, "Error writing NFC tag:" + tle, Toast.LENGTH_LONG).show();
          return false;
        }
        catch (IOException e) {
          Toast.makeText(context, "Error writing NFC tag:" + e, Toast.LENGTH_LONG).show();
          return false;
        }
        catch (FormatException e) {
          Toast.makeText(context, "Error writing NFC tag:" + e, Toast.LENGTH_LONG).show();
          return false;
        }
      }
      else {
        // If the tag is not formatted, format it with the message
        NdefFormatable format = NdefFormatable.get(tag);
        // NdefFormatable.format writes the message while formatting. A separate write is therefore
        // not needed on this path.
        if (format != null) {
          try {
            format.connect();
            format.format(message);
            Log.d("NFC", "Write tag DONE");
            Toast.makeText(context, "Config successfully written to NFC tag", Toast.LENGTH_LONG)
                .show();
            return true;
          }
          catch (TagLostException tle) {
            Toast.makeText(context, "Error writing NFC tag:" + tle, Toast.LENGTH_LONG).show();
            return false;
          }
          catch (IOException e) {
            Toast.makeText(context, "Error writing NFC tag:" + e, Toast.LENGTH_LONG).show();
            return false;
          }
          catch (FormatException e) {
            Toast.makeText(context, "Error writing NFC tag:" + e, Toast.LENGTH_LONG).show();
            return false;
          }
        }
        else {
          Toast.makeText(context, "Error writing NFC tag", Toast.LENGTH_LONG).show();
          return false;
        }
      }

    }
    catch (Exception e) {
      // Catches what the inner handlers do not, such as a failed connect() on an already formatted
      // tag, or a missing or unusable tag.
      Toast.makeText(context, "Error writing NFC tag:" + e, Toast.LENGTH_LONG).show();
      return false;
    }
  }

  /**
   * This fragment shows general preferences only. It is used when the activity
   * is showing a two-pane settings UI.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class GeneralPreferenceFragment extends PreferenceFragment {
    /**
     * Binds the general keys so their summaries show current values. Extrusion and retract are
     * range-checked here as well as on the printer page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_general);

      bindPreferenceSummaryToValue(findPreference(PREF_WAKELOCK));
      bindPreferenceSummaryToValue(findPreference(PREF_EXTRUSION));
      bindPreferenceSummaryToValue(findPreference(PREF_RETRACT));
      bindPreferenceSummaryToValue(findPreference(PREF_LAYERHI));
      bindPreferenceSummaryToValue(findPreference(PREF_MOVESPEED));
      bindPreferenceSummaryToValue(findPreference(PREF_GCODEFACTORY));

      
      // The NFC export entry is optional in the XML. When it is present, clicking it hands the
      // choice of save target to SimulatorUtils with the hosting activity.
      Preference nfcbutton = findPreference("nfcbutton");
      if (nfcbutton != null) {
        nfcbutton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            SimulatorUtils.chooseSaveConfigType(getActivity());
            return true;
          }
        });
      }

    }
  }

  /**
   * This fragment shows communication preferences only. It is used when the
   * activity is showing a two-pane settings UI.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class CommunicationPreferenceFragment extends PreferenceFragment {
    /**
     * Loads the communication page and binds connection mode, baud rate, timeout and OTG fallback
     * to the shared listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_communication);

      // Bind the summaries of EditText/List/Dialog/Ringtone preferences
      // to their values. When their values change, their summaries are
      // updated to reflect the new value, per the Android Design
      // guidelines.
      bindPreferenceSummaryToValue(findPreference(PREF_CONNECTMODE));
      bindPreferenceSummaryToValue(findPreference(PREF_BAUDRATE));
      bindPreferenceSummaryToValue(findPreference(PREF_COMMTIMEOUT));
      bindPreferenceSummaryToValue(findPreference(PREF_OTGFALLBACK));
    }
  }

  /**
   * This fragment shows printer preferences only. It is used when the activity
   * is showing a two-pane settings UI.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class PrinterPreferenceFragment extends PreferenceFragment {
    /**
     * Binds every printer value that the listener validates, including the six temperature
     * presets, the speeds and the percentages. Opening this page therefore runs those checks
     * against the stored values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_printer);

      // Bind the summaries of EditText/List/Dialog/Ringtone preferences
      // to their values. When their values change, their summaries are
      // updated to reflect the new value, per the Android Design
      // guidelines.

      bindPreferenceSummaryToValue(findPreference(PREF_PRINTERTYPE));
      bindPreferenceSummaryToValue(findPreference(PREF_TEMPWATCH));
      bindPreferenceSummaryToValue(findPreference(PREF_BEDSIZE));

      bindPreferenceSummaryToValue(findPreference(PREF_EXTTEMPP1));
      bindPreferenceSummaryToValue(findPreference(PREF_EXTTEMPP2));
      bindPreferenceSummaryToValue(findPreference(PREF_EXTTEMPP3));
      bindPreferenceSummaryToValue(findPreference(PREF_BEDTEMPP1));
      bindPreferenceSummaryToValue(findPreference(PREF_BEDTEMPP2));
      bindPreferenceSummaryToValue(findPreference(PREF_BEDTEMPP3));
      bindPreferenceSummaryToValue(findPreference(PREF_EXTRUSION));
      bindPreferenceSummaryToValue(findPreference(PREF_LAYERHI));
      bindPreferenceSummaryToValue(findPreference(PREF_MOVESPEED));
      bindPreferenceSummaryToValue(findPreference(PREF_EXTSPEED));
      bindPreferenceSummaryToValue(findPreference(PREF_EXTRUDERNR));
      bindPreferenceSummaryToValue(findPreference(PREF_SPEEDPERCENT));
      bindPreferenceSummaryToValue(findPreference(PREF_EXTRPERCENT));
      bindPreferenceSummaryToValue(findPreference(PREF_MATERIAL));
      bindPreferenceSummaryToValue(findPreference(PREF_DIAMETER));
      bindPreferenceSummaryToValue(findPreference(PREF_CURRENCY));
      bindPreferenceSummaryToValue(findPreference(PREF_PRICEHOUR));
      bindPreferenceSummaryToValue(findPreference(PREF_PRICEKG));
      
    }
  }

  /**
   * This fragment shows render preferences only. It is used when the activity
   * is showing a two-pane settings UI.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class RenderPreferenceFragment extends PreferenceFragment {
    /**
     * Dual offset and paint-ahead are checked when this page opens and on each edit; the frame
     * rate, theme and travel keys only get summaries.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_render);

      bindPreferenceSummaryToValue(findPreference(PREF_SCREENFPS));
      bindPreferenceSummaryToValue(findPreference(PREF_THEME));
      bindPreferenceSummaryToValue(findPreference(PREF_PAINTDUALOFFSET));
      bindPreferenceSummaryToValue(findPreference(PREF_PAINTAHEAD));
      bindPreferenceSummaryToValue(findPreference(PREF_PAINTTRAVEL));
      
    }
  }

  /**
   * This fragment shows about preferences only. It is used when the activity
   * is showing a two-pane settings UI.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class AboutPreferenceFragment extends PreferenceFragment {
    /**
     * Fills in the version summary and either removes or binds the key entry, depending on which
     * package is running. It also wires the tutorial entry.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_about);
      // Both values start as "Unknown", so a failed package lookup still produces a readable
      // summary.
      String APP_VERSION="Unknown";
      String PACKAGE_NAME="Unknown";
      try {
        PACKAGE_NAME = getActivity().getPackageName();
        PackageInfo pi = getActivity().getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
        APP_VERSION=pi.versionName;
      }
      catch (PackageManager.NameNotFoundException e) {
      }
      Preference pref=findPreference("GCSversion");
      // The summary is built as "Version: V" plus versionName followed by a newline, for example
      // "Version: V2.1\n" for a versionName of "2.1".
      pref.setSummary("Version: V"+APP_VERSION+"\n");

      // In the package named de.velnelix.gcodesimulatorprinter the key entry is removed from the
      // screen. Elsewhere it is bound without running the listener, so opening the page does not
      // check the stored key.
      if(PACKAGE_NAME.equals("de.velnelix.gcodesimulatorprinter"))
        getPreferenceScreen().removePreference(findPreference(PREF_LIC));
      else
        bindPreferenceSummaryToValueWithoutCall(findPreference(PREF_LIC));
      Preference customPref = findPreference("tutorial");
      if (customPref != null) {
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            // Starts the tutorial from Settings.ctx, so it relies on the activity's onCreate
            // having set that field.
            Intent intent=new Intent(Settings.ctx, TutorialActivity.class);
            startActivity(intent);
            return true;
          }
        });
      }

    }
  }
  /**
   * This fragment shows link preferences only. It is used when the activity is
   * showing a two-pane settings UI.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class LinksPreferenceFragment extends PreferenceFragment {
    /**
     * Only loads the links XML; no listeners or summaries are attached, so every entry shows what
     * the XML defines.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_links);
    }
  }
}
