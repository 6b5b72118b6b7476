/*
 * Finds which locales have usable voice models for a given stage by reading a model configuration
 * XML from the app's assets. getModelCfgFileName asks AudioManager for a DSP library version and
 * names a versioned file, and getModelLocales falls back to model_cfg.xml when that file is
 * missing or empty. Each element inside model_cfg is parsed into a VoiceModelInfo at its start tag
 * and judged at its end tag. Its locale is kept only if the entry is valid, matches the stage and
 * its model asset opens with content.
 */
package com.dalrolor.handsfree.assistant;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VoiceModelCfg {

    /**
     * Returns locales in document order, duplicates included; a parse or I/O failure ends reading
     * early and returns what was collected, possibly nothing. For example, stage 1 with one
     * element inside model_cfg having locale en-US, file m.bin, stage 1 and version 2, plus a
     * non-empty m.bin asset, yields a list holding en-US.
     */
    public static ArrayList<String> getModelLocales(Context context, int stageNo) {
        ArrayList<String> localeList = new ArrayList<>();

        AssetManager am = context.getAssets();
        InputStream in = null;
        try {

            try {
                in = am.open(getModelCfgFileName(context));
            } catch (FileNotFoundException e) {
                HandsFreeLog.logWarn("HandsFreeAssistant", "VoiceModelCfg: ", "[get Locale] versioned config not found");
            }

            // A missing or empty versioned file falls back to the plain model_cfg.xml.
            if (in == null || in.available() == 0) {
                // The versioned stream is closed when empty before the fallback replaces it; if
                // the fallback asset is missing too, open throws FileNotFoundException and the
                // method returns an empty list.
                if (in != null) {
                    in.close();
                }
                in = am.open("model_cfg.xml");
                HandsFreeLog.logWarn("HandsFreeAssistant", "VoiceModelCfg: ", "[get Locale] Using default config");
            }

            // available() serves as the non-empty test here, so an empty fallback file takes the
            // error branch and returns an empty list.
            if (in != null && in.available() != 0) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                boolean insideCfg = false;
                VoiceModelInfo info = null;

                while (true) {
                    int event = parser.next();
                    if (event == XmlPullParser.END_DOCUMENT) {
                        break;
                    }

                    String name = parser.getName();

                    // Elements outside model_cfg are ignored; text events have a null name and,
                    // inside model_cfg, match neither START_TAG nor END_TAG, so they change
                    // nothing.
                    if ("model_cfg".equals(name)) {
                        if (event == XmlPullParser.START_TAG) {
                            insideCfg = true;
                        } else if (event == XmlPullParser.END_TAG) {
                            insideCfg = false;
                        }
                    } else if (insideCfg) {
                        if (event == XmlPullParser.START_TAG) {
                            // A fresh VoiceModelInfo is made for each start tag, and the end tag
                            // that follows judges whichever entry was parsed last.
                            info = new VoiceModelInfo();
                            info.parse(context, parser);
                        } else if (event == XmlPullParser.END_TAG) {
                            boolean needAdd = false;

                            if (info == null || !info.isValid() || !info.isForStage(stageNo)) {
                                HandsFreeLog.logDebug("HandsFreeAssistant", "VoiceModelCfg: ", "fail model info: " + info);
                            } else {
                                String resPath = info.getResourcePath();
                                // A missing asset skips only this entry.
                                InputStream inPlus = null;
                                try {
                                    inPlus = am.open(resPath);
                                } catch (FileNotFoundException e) {
                                    // Logged below as a file that does not exist.
                                }
                                // An asset that opens but reports zero available bytes is treated
                                // as missing.
                                if (inPlus != null && inPlus.available() > 0) {
                                        needAdd = true;
                                } else {
                                    HandsFreeLog.logError("HandsFreeAssistant", "VoiceModelCfg: ", "file not exist for resPath: " + resPath);
                                }
                                if (inPlus != null) {
                                    inPlus.close();
                                }
                            }
                            // needAdd is true only after the validity and stage checks passed and
                            // the asset had content, so only such entries add a locale.
                            if (info != null && info.isValid() && info.isForStage(stageNo) && needAdd) {
                                HandsFreeLog.logDebug("HandsFreeAssistant", "VoiceModelCfg: ", "get model info:" + info.toString());
                                String language = info.getLocale();
                                localeList.add(language);
                            }
                        }
                    }
                }
                HandsFreeLog.logDebug("HandsFreeAssistant", "VoiceModelCfg: ", "get localeList size: " + localeList.size() + " for stage:" + stageNo);
            } else {
                HandsFreeLog.logError("HandsFreeAssistant", "VoiceModelCfg: ", "[get Locale] Invalid input stream");
                return localeList;
            }
        } catch (XmlPullParserException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "VoiceModelCfg: ", "[get Locale]XmlPullParserException:", e);
        } catch (FileNotFoundException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "VoiceModelCfg: ", "[get Locale]FileNotFoundException:", e);
        } catch (IOException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "VoiceModelCfg: ", "[get Locale]IOException:", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    HandsFreeLog.logError("HandsFreeAssistant", "VoiceModelCfg: ", "[get Locale]close IOException:", e);
                }
            }
            // Any other failure is swallowed; whatever was collected is returned
            return localeList;
        }
    }

    /**
     * Expects a key=value reply: a reply ending in =v2 gives model_cfg_v2.xml, while an empty
     * reply, the value none, or a reply that does not split into exactly two parts gives
     * model_cfg.xml. Returns null when no audio service is available.
     */
    private static String getModelCfgFileName(Context context) {
        String fileName = null;
        String version = null;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "VoiceModelCfg: ", "[getModelCfgFileName] get audio service is null");
            return null;
        }

        String paramsString = audioManager.getParameters("MTK_VOW_DSP_LIB_VERSION");

        if ((paramsString != null) && (!paramsString.isEmpty())) {
            String[] parts = paramsString.split("=");

            if (parts.length == 2 && (!parts[1].equals("none"))) {
                version = parts[1];
            }
        }

        if (version != null ) {
            fileName = "model_cfg"+ "_" + version + ".xml";
        } else {
            fileName = "model_cfg.xml";
        }

        HandsFreeLog.logDebug("HandsFreeAssistant", "VoiceModelCfg: ", "Using file version: " + version);

        return fileName;
    }
}
