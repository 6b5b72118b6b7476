/*
 * Loads per-device, per-locale enrollment thresholds from the threshold_cfg.xml asset and stores
 * them on a VoiceTriggerManager. getThresholdInfoFromXml does nothing when both stored values are
 * nonzero and no forced update is asked. Otherwise it pulls events from the XML and builds a
 * ThresholdModelInfo for each child element inside threshold_info. It stores the first entry whose
 * model name and locale both match. When no entry matches, or the asset is empty, unreadable or
 * malformed, it stores the pair 10 and 48 instead. Instances are plain holders filled by parseXml
 * from tag attributes.
 */
package com.dalrolor.handsfree.assistant;

import android.content.Context;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThresholdModelInfo {

    /**
     * Matches when both values are non-null and non-empty and the device value either equals the
     * XML value ignoring case or contains it with the same case; for example device "ABC-12"
     * matches XML "abc-12" and "ABC", but not "abc".
     */
    private static boolean matchesThresholdCfg(String deviceValue, String xmlValue) {
        HandsFreeLog.logInfo("HandsFreeAssistant", "ThresholdModelCfg: ", "[checkThresholdCfg] deviceValue:" + deviceValue + ", xmlValue:" + xmlValue);
        return deviceValue != null && !deviceValue.isEmpty() && xmlValue != null && !xmlValue.isEmpty() && (deviceValue.equalsIgnoreCase(xmlValue) || deviceValue.contains(xmlValue));
    }

    public static void getThresholdInfoFromXml(Context context, String deviceModelName, String languageTag,
                                               boolean forceUpdate, VoiceTriggerManager assistant) {
        boolean shouldFallback = false;
        // A stored 0 in either threshold counts as unset, so the file is read when either value is
        // 0 or when forceUpdate is true.
        if (assistant.getCoarseConfidence(0) != 0 && assistant.getSecondStageThreshold(0) != 0 && !forceUpdate) {
            HandsFreeLog.logDebug("HandsFreeAssistant", "ThresholdModelCfg: ", "[getThresholdInfoFromXml]data already saved:");
            return;
        }

        InputStream stream = null;
        try {
            stream = context.getAssets().open("threshold_cfg.xml");
            // An asset reporting 0 available bytes is treated like a missing one: defaults are
            // stored at once without parsing.
            if (stream != null && stream.available() != 0) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(stream, "UTF-8");

                ThresholdModelInfo matchedInfo = null;
                boolean inThresholdInfo = false;

                // Each next() call advances one parser event; the loop leaves either through the
                // break on a match, with shouldFallback still false, or at END_DOCUMENT.
                while (true) {
                    int event = parser.next();
                    if (event == XmlPullParser.END_DOCUMENT) {
                        // No matching entry found: use the default thresholds
                        shouldFallback = true;
                        break;
                    }
                    // The threshold_info start and end tags only toggle inThresholdInfo; elements
                    // outside it are never parsed.
                    if ("threshold_info".equals(parser.getName())) {
                        if (event == XmlPullParser.START_TAG) {
                            inThresholdInfo = true;
                        } else if (event == XmlPullParser.END_TAG) {
                            inThresholdInfo = false;
                        }
                    } else if (inThresholdInfo) {
                        // Attributes are read at a child's start tag but the match is tested at
                        // its end tag, so each entry is checked once after it is filled.
                        if (event == XmlPullParser.START_TAG) {
                            matchedInfo = new ThresholdModelInfo();
                            matchedInfo.parseXml(parser);
                        } else if (event == XmlPullParser.END_TAG) {
                            // matchedInfo is never reset, so it is null only before the first
                            // child start tag inside threshold_info.
                            if (matchedInfo != null) {
                                HandsFreeLog.logInfo("HandsFreeAssistant", "ThresholdModelCfg: ",
                                        "[getThresholdInfoFromXml] modelInfo:" + matchedInfo.toString());
                                // Both model name and locale must match; the first matching entry
                                // in file order is stored and ends parsing, so later entries are
                                // never seen.
                                if (matchesThresholdCfg(deviceModelName, matchedInfo.getModelName())
                                        && matchesThresholdCfg(languageTag, matchedInfo.getLocale())) {
                                    setThresholdToPref(assistant,
                                            matchedInfo.getCoarseConfidence(),
                                            matchedInfo.getSecondStageThreshold(),
                                            matchedInfo.getLocale());
                                    break;
                                }
                            } else {
                                HandsFreeLog.logInfo("HandsFreeAssistant", "ThresholdModelCfg: ", "[getThresholdInfoFromXml]modelInfo not found:");
                            }
                        }
                    }
                }
            } else {
                HandsFreeLog.logError("HandsFreeAssistant", "ThresholdModelCfg: ", "[getThresholdInfoFromXml] Invalid input stream return with default config");
                // This branch stores the defaults itself and leaves shouldFallback false, so they
                // are not stored a second time below.
                setThresholdToPref(assistant, 10, 48, languageTag);
            }
        } catch (XmlPullParserException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "ThresholdModelCfg: ", "[getThresholdInfoFromXml] XmlPullParserException:", e);
            shouldFallback = true;
        } catch (FileNotFoundException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "ThresholdModelCfg: ", "[getThresholdInfoFromXml] FileNotFoundException:", e);
            shouldFallback = true;
        } catch (IOException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "ThresholdModelCfg: ", "[getThresholdInfoFromXml] IOException:", e);
            shouldFallback = true;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    HandsFreeLog.logError("HandsFreeAssistant", "ThresholdModelCfg: ", "[getThresholdInfoFromXml] Close IOException:", e);
                }
            }
        }

        if (shouldFallback) {
            setThresholdToPref(assistant, 10, 48, languageTag);
        }
    }

    /**
     * Only the two thresholds reach the manager; languageTag is used just in the log line.
     */
    private static void setThresholdToPref(VoiceTriggerManager assistant, int coarseConfidence, int secondStageThreshold, String languageTag) {
        HandsFreeLog.logInfo("HandsFreeAssistant", "ThresholdModelCfg: ", "[setValueToPref]coarseConfidence:" + coarseConfidence + ", secondStage:" + secondStageThreshold + ", locale:" + languageTag);
        assistant.setCoarseConfidence(coarseConfidence);
        assistant.setSecondStageThreshold(secondStageThreshold);
    }

    private String modelName;

    private String locale;

    private int secondStageThreshold;

    private int coarseConfidence;


    /**
     * Reads attributes of the parser's current start tag. A missing threshold attribute leaves
     * that field at 0, and a missing modelName or locale leaves null, which never passes
     * matchesThresholdCfg. A non-numeric threshold makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void parseXml(XmlPullParser parser) {
        this.modelName = parser.getAttributeValue(null, "modelName");
        this.locale = parser.getAttributeValue(null, "locale");
        String secondStageThresholdStr = parser.getAttributeValue(null, "secondStageThreshold");
        if (secondStageThresholdStr != null) {
            this.secondStageThreshold = Integer.parseInt(secondStageThresholdStr);
        }
        String coarseConfidenceStr = parser.getAttributeValue(null, "coarseConfidence");
        if (coarseConfidenceStr != null) {
            this.coarseConfidence = Integer.parseInt(coarseConfidenceStr);
        }
    }

    public int getCoarseConfidence() {
        return this.coarseConfidence;
    }

    public String getModelName() {
        return this.modelName;
    }

    public int getSecondStageThreshold() {
        return this.secondStageThreshold;
    }

    public String getLocale() {
        return this.locale;
    }

    @Override
    public String toString() {
        return "ThresholdModelInfo:modelName:" + this.modelName + ", coarseConfidence:" + this.coarseConfidence + ", secondStageThreshold:" + this.secondStageThreshold + ", mTrainingLocale:" + this.locale;
    }
}
