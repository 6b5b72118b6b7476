// Stand-in: declares the framework's Bundle parcelable for aidl; Android's own SDK ships this file.
package android.os;

parcelable Bundle;
