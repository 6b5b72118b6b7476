/*
 * Binder service that reports version and device information to an allowed caller. The constructor
 * reads the versionName of the target package, parses its major, minor and revision numbers, and
 * stores them with a fixed assistant name and the device's manufacturer, brand and model. These
 * values live in static fields behind synchronized static accessors shared by all instances.
 * getVersionInfo copies them into a success Bundle for the caller's callback. Each new instance
 * overwrites the shared values, and a failed lookup or parse keeps the numbers already there,
 * which start at 0.
 */
package com.dalrolor.handsfree.assistant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IResultCallback;
import com.dalrolor.handsfree.util.IVersionProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionProviderStub extends IVersionProvider.Stub {
   /**
    * Shared across all instances; these defaults apply until a constructor has run.
    */
   private static String assistantName = "";
   private static String manufacturer = "";
   private static String brand = "";
   private static String model = "";
   private static int majorVersion = 0;
   private static int minorVersion = 0;
   private static int revisionVersion = 0;
   private Context context;
   private String targetPackage;

   public VersionProviderStub(Context context, String targetPackage, VoiceCommandManager host) {
      this.context = context;
      this.targetPackage = targetPackage;

      // NameNotFoundException for a missing package and NumberFormatException for a number too
      // large for int are only logged; the name and device fields after the try are set either
      // way.
      try {
         PackageManager pm = context.getPackageManager();
         if (pm == null) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "VersionProviderStub: ", "PackageManager is null");
         } else {
            PackageInfo mPackageInfo = pm.getPackageInfo(this.targetPackage, 0);
            if (mPackageInfo == null) {
               HandsFreeLog.logWarn("HandsFreeAssistant", "VersionProviderStub: ", "getPackageInfo is null");
            } else {
               String versionName = mPackageInfo.versionName;
               // Takes the first three dot-separated numbers after any leading non-digits, e.g.
               // "v2.15.3-beta" gives 2, 15, 3; a versionName without this shape, or none, leaves
               // the previous values.
               Pattern pattern = Pattern.compile("^\\D*(\\d+)\\.(\\d+)\\.(\\d+).*$");
               Matcher matcher = pattern.matcher(versionName != null ? versionName : "");
               if (matcher.find()) {
                  // If a later group overflows, the earlier ones are already stored; for example,
                  // "1.99999999999.0" sets only major to 1.
                  setMajorVersion(Integer.parseInt(matcher.group(1)));
                  setMinorVersion(Integer.parseInt(matcher.group(2)));
                  setRevisionVersion(Integer.parseInt(matcher.group(3)));
               }
            }
         }
      } catch (PackageManager.NameNotFoundException e) {
         HandsFreeLog.logError("HandsFreeAssistant", "VersionProviderStub: ", e.getMessage(), e);
      } catch (NumberFormatException e) {
         HandsFreeLog.logError("HandsFreeAssistant", "VersionProviderStub: ", e.getMessage(), e);
      }

      setAssistantName("Alexa");
      setManufacturer(Build.MANUFACTURER);
      setBrand(Build.BRAND);
      setModel(Build.MODEL);
   }

   /**
    * All accessors lock the class object, so values written by a constructor are seen by binder
    * threads that read them afterwards.
    */
   private static synchronized String getAssistantName() {
      return assistantName;
   }

   private static synchronized String getBrand() {
      return brand;
   }

   private static synchronized int getMajorVersion() {
      return majorVersion;
   }

   private static synchronized String getManufacturer() {
      return manufacturer;
   }

   private static synchronized int getMinorVersion() {
      return minorVersion;
   }

   private static synchronized String getModel() {
      return model;
   }

   private static synchronized int getRevisionVersion() {
      return revisionVersion;
   }

   private static synchronized void setAssistantName(String name) {
      assistantName = name;
   }

   private static synchronized void setBrand(String name) {
      brand = name;
   }

   private static synchronized void setMajorVersion(int major) {
      majorVersion = major;
   }

   private static synchronized void setManufacturer(String name) {
      manufacturer = name;
   }

   private static synchronized void setMinorVersion(int minor) {
      minorVersion = minor;
   }

   private static synchronized void setModel(String name) {
      model = name;
   }

   private static synchronized void setRevisionVersion(int revision) {
      revisionVersion = revision;
   }

   @Override
   public IBinder asBinder() {
      return this;
   }

   @Override
   public void getVersionInfo(IResultCallback cb) throws RemoteException {
      // A null callback gets no reply and no error.
      if (cb != null) {
         Bundle extra = new Bundle();
         extra.putString("cb_result", "success");
         // The version numbers are 0 unless some constructor has parsed a versionName.
         extra.putInt("ver_major", getMajorVersion());
         extra.putInt("ver_minor", getMinorVersion());
         extra.putInt("ver_revision", getRevisionVersion());
         extra.putString("ver_assistant", getAssistantName());
         extra.putString("ver_manufacturer", getManufacturer());
         extra.putString("ver_brand", getBrand());
         extra.putString("ver_model", getModel());
         cb.onResult(extra);
      }

   }

   @Override
   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Calls from callers that fail the UID check are rejected
      if (!SecurityChecker.getInstance().isUidAllowed(this.context, Binder.getCallingUid())) {
         // Returning false reports the transaction as not handled.
         return false;
      } else {
         boolean handled;
         try {
            // Runtime exceptions are logged and rethrown unchanged.
            handled = super.onTransact(code, data, reply, flags);
         } catch (RuntimeException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "VersionProviderStub: ", "VoiceAdapterService Crash", e);
            throw e;
         }

         return handled;
      }
   }
}
