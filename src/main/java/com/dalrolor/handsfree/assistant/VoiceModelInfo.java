/*
 * Carries one model entry's attributes from a configuration element and answers whether it is
 * complete, which stage it belongs to and which asset path it names.
 */
package com.dalrolor.handsfree.assistant;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

class VoiceModelInfo {
    private String packageName;
    private String locale;
    private String fileName;
    private String subFolder;
    private String folder;
    private int stageNo = 0;
    private int version = 0;
    private boolean deleted = false;
    private boolean needWriteOut = false;
    private boolean isDefault = false;

    public VoiceModelInfo() {
    }

    /**
     * Reads attributes at the parser's current start tag; absent ones stay null or keep their
     * defaults, while packageName always comes from the context. A non-numeric stage or version
     * throws NumberFormatException out of this method.
     */
    public void parse(Context context, XmlPullParser parser) {
        packageName = context.getPackageName();
        locale = parser.getAttributeValue(null, "locale");
        fileName = parser.getAttributeValue(null, "file");
        subFolder = parser.getAttributeValue(null, "subfolder");
        folder = parser.getAttributeValue(null, "folder");
        String strStageNo = parser.getAttributeValue(null, "stage");
        if (strStageNo != null) {
            stageNo = Integer.parseInt(strStageNo);
        }
        String strVersion = parser.getAttributeValue(null, "version");
        if (strVersion != null) {
            version = Integer.parseInt(strVersion);
        }
        String strDeleted = parser.getAttributeValue(null, "deleted");
        if (strDeleted != null) {
            // Boolean.parseBoolean yields true only for true in any letter case, so any other text
            // reads as false.
            deleted = Boolean.parseBoolean(strDeleted);
        }
        String strWriteOut = parser.getAttributeValue(null, "writeout");
        if (strWriteOut != null) {
            needWriteOut = Boolean.parseBoolean(strWriteOut);
        }
        String strDefault = parser.getAttributeValue(null, "default");
        if (strDefault != null) {
            isDefault = Boolean.parseBoolean(strDefault);
        }
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Joins the non-empty parts with slashes: folder models, subfolder en and file a.bin give
     * models/en/a.bin. With no file name the path ends in a slash, and with nothing set it is
     * empty.
     */
    public String getResourcePath() {
        String path = "";
        if (folder != null && folder.length() > 0) {
            path = path + folder + "/";
        }
        if (subFolder != null && subFolder.length() > 0) {
            path = path + subFolder + "/";
        }
        if (fileName != null && fileName.length() > 0) {
            path = path + fileName;
        }
        return path;
    }

    /**
     * Folder and subfolder are optional; locale, file name and a positive stage and version are
     * required, so a missing stage or version attribute, left at 0, makes the entry invalid.
     */
    public boolean isValid() {
        boolean valid = false;
        if (packageName != null && locale != null && fileName != null
                && stageNo > 0 && version > 0) {
            valid = true;
        }
        return valid;
    }

    public boolean isForStage(int stage) {
        return stageNo == stage;
    }

    @Override
    public String toString() {
        return "VoiceModelInfo:"
                + "mPackageName=" + this.packageName
                + " mLocale=" + this.locale
                + " mFileName=" + this.fileName
                + " mSubFolder=" + this.subFolder
                + " mFolder=" + this.folder
                + " mStageNo=" + stageNo
                + " mVersion=" + this.version
                + " mDeleted=" + this.deleted
                + " mNeedWriteOut=" + this.needWriteOut
                + " mDefault=" + this.isDefault;
    }
}
