/*
 * Reports app start and uncaught exceptions as events inserted into a fixed content provider URI,
 * then passes each crash on to the handler that was installed before. A crash report carries the
 * event type, the time in epoch seconds, the Java-serialized Throwable and a text dump of every
 * live thread's stack. Events are inserted only when the security checker accepts the receiving
 * package. Failures while reporting are logged instead of thrown, so the previous handler still
 * runs.
 */
package com.dalrolor.handsfree.assistant;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.time.Instant;
import java.util.Map;

public class VoiceAdapterExceptionHandler implements Thread.UncaughtExceptionHandler {
   private static final Uri eventUri = Uri.parse("content://com.amazon.alexa.handsfree.voiceappreporter.VoiceAppEventContentProvider/voice_app_events");
   private final Context context;
   /**
    * Invoked in the finally block of uncaughtException, so normal crash handling follows the
    * report.
    */
   private final Thread.UncaughtExceptionHandler defaultHandler;

   public VoiceAdapterExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
      this.context = context;
      this.defaultHandler = defaultHandler;
   }

   private void sendEvent(ContentValues events) {
      // Skips the insert when the package check fails; a SecurityException from the provider is
      // logged and swallowed.
      if (!SecurityChecker.getInstance().isTrustedPackage(this.context, "com.amazon.dee.app")) {
         HandsFreeLog.logWarn("HandsFreeAssistant", "VoiceAdapterExceptionHandler: ", "Target package unavailable for dump");
      } else {
         try {
            Context cx = this.context.getApplicationContext();
            cx.getContentResolver().insert(eventUri, events);
         } catch (SecurityException e) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "VoiceAdapterExceptionHandler: ", "ContentResolver get se", e);
         }

      }
   }

   private long currentEpochSeconds() {
      // Truncates to whole seconds since the epoch.
      return Instant.now().getEpochSecond();
   }

   private void sendCrashReport(Throwable throwable) throws IOException {
      ContentValues values = new ContentValues();
      long epochTimeSeconds = this.currentEpochSeconds();
      HandsFreeLog.logVerbose("HandsFreeAssistant", "VoiceAdapterExceptionHandler: ", "Preparing data to send crash report");
      values.put("EVENT_TYPE", "VOICE_APK_CRASH");
      values.put("EVENT_DATE", epochTimeSeconds);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      // Uses Java object serialization; an IOException here, such as for a non-serializable object
      // the Throwable references, propagates to uncaughtException and ends the report before
      // anything is sent.
      oos.writeObject(throwable);
      oos.close();
      values.put("STACK_TRACE", baos.toByteArray());

      try {
         StringBuilder sb = new StringBuilder();

         // Each thread gets a block such as "Thread : 12/main" followed by isAlive, isInterrupted
         // and isDaemon lines and one "at" line per frame; a thread with an empty name shows only
         // its id.
         for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stack = entry.getValue();
            sb.append("\n\tThread : ");
            sb.append(thread.getId());
            if (thread.getName() != null && !thread.getName().isEmpty()) {
               sb.append("/");
               sb.append(thread.getName());
            }

            sb.append("\n");
            sb.append("\tisAlive : ");
            sb.append(thread.isAlive());
            sb.append("\n");
            sb.append("\tisInterrupted : ");
            sb.append(thread.isInterrupted());
            sb.append("\n");
            sb.append("\tisDaemon : ");
            sb.append(thread.isDaemon());
            sb.append("\n");

            for (StackTraceElement stackTraceElement : stack) {
               sb.append("\t\tat ");
               sb.append(stackTraceElement);
               sb.append("\n");
            }
         }

         values.put("THREAD_DUMP", sb.toString());
      } catch (Exception e) {
         HandsFreeLog.logError("HandsFreeAssistant", "VoiceAdapterExceptionHandler: ", "Error while capturing thread dump Exception: ", e);
      }

      HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterExceptionHandler: ", "Finalized inserting the crash report");

      try {
         this.sendEvent(values);
      } catch (Exception e) {
         StringBuilder sb2 = new StringBuilder();
         sb2.append("Exception trying to send crash report");
         sb2.append((Object)null);
         sb2.append(" Exception: ");
         HandsFreeLog.logError("HandsFreeAssistant", "VoiceAdapterExceptionHandler: ", sb2.toString(), e);
      }

   }

   /**
    * Sends an event with only the type and the time; any exception is logged and not rethrown.
    */
   public void sendAppStartReport() {
      try {
         long epochTimeSeconds = this.currentEpochSeconds();
         HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterExceptionHandler: ", "Sending the app start report");
         ContentValues values = new ContentValues();
         values.put("EVENT_TYPE", "VOICE_APK_START");
         values.put("EVENT_DATE", epochTimeSeconds);
         this.sendEvent(values);
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append("Exception trying to send app start report");
         sb.append((Object)null);
         sb.append(" Exception: ");
         HandsFreeLog.logError("HandsFreeAssistant", "VoiceAdapterExceptionHandler: ", sb.toString(), e);
      }

   }

   @Override
   public void uncaughtException(Thread thread, Throwable ex) {
      try {
         HandsFreeLog.logDebug("HandsFreeAssistant", "VoiceAdapterExceptionHandler: ", "Starting uncaught exception handler");
         this.sendCrashReport(ex);
      } catch (Exception e) {
         HandsFreeLog.logError("HandsFreeAssistant", "VoiceAdapterExceptionHandler: ", "Exception trying to log the crash: ", e);
      } finally {
         // Runs even when reporting fails, so the previous handler always receives the original
         // thread and exception.
         this.defaultHandler.uncaughtException(thread, ex);
      }

   }
}
