/*
 * Holds a JSON payload together with an identifier, which is a fresh random UUID when none is
 * given. toJson builds a new JSON object that maps two keys, decoded at run time by decryptField,
 * to the payload and to the identifier. decryptField shares its loop state through static fields
 * of ShiftCipherState and therefore runs under that class's lock.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Wraps a JSON payload together with an identifier, a random UUID unless one
 * is given.
 */
public final class EventPayload {

  private JSONObject payload;
  private String sessionId;
private static int fieldKeyOffset = 110;
private static int stateFlag = 1;
private static int stateCounter = 0x0;

  /** Decodes an obfuscated string constant. */
private static String decryptField(String s,int key,int shift,boolean reverse,int xorKey) {
      char[] chars = (s!=null)?s.toCharArray():null;
      synchronized (ShiftCipherState.lock) {
        char[] s1 = new char[shift];
        int j = 0;
        ShiftCipherState.position = j;
        while (ShiftCipherState.position<shift) {
          ShiftCipherState.current = chars[ShiftCipherState.position];
          s1[ShiftCipherState.position] = (char)(ShiftCipherState.current + xorKey);
          int i = ShiftCipherState.position;
          s1[i] -= fieldKeyOffset;
          ++ShiftCipherState.position;
        }
        // The rotation moves the first key chars to the end: for "abcde" and key 2, positions 3
        // and 4 receive "ab" and positions 0 to 2 receive "cde", giving "cdeab".
        if (key > j) {
          ShiftCipherState.rotation = key;
          char s3[] = new char[shift];
          System.arraycopy(s1, j, s3, j, shift);
          System.arraycopy(s3, j, s1, shift-ShiftCipherState.rotation, ShiftCipherState.rotation);
          System.arraycopy(s3, ShiftCipherState.rotation, s1, j, shift-ShiftCipherState.rotation);
        }
        // This loop returns on its first pass, so it acts as a single conditional reversal.
        while (reverse) {
          char s3[] = new char[shift];
          ShiftCipherState.position = 0;
          while (ShiftCipherState.position<shift) {
            key = (shift - ShiftCipherState.position);
            s3[ShiftCipherState.position] = s1[key-1];
            key = ShiftCipherState.position + 1;
            ShiftCipherState.position = key;
          }
          return new String(s3);
        }
        return new String(s1);
      }
    }
  /**
   * Each payload made this way gets its own random UUID as its identifier.
   */
  EventPayload(JSONObject payload) {
    this(payload, UUID.randomUUID().toString());
  }

  EventPayload(JSONObject payload, String sessionId) {
    this.payload = payload;
    this.sessionId = sessionId;
  }

  public final String getSessionId() {
    stateCounter = (stateFlag + 85) % 128;
    return this.sessionId;
  }

  public final JSONObject getPayload() {
    int counter = stateCounter;
    int next = counter + 91;
    stateFlag = next % 128;
    if (next % 2 == 0) {
      throw null;
    }
    JSONObject result = this.payload;
    counter += 77;
    stateFlag = counter % 128;
    if (counter % 2 == 0) {
      throw null;
    }
    return result;
  }

  public final JSONObject toJson() {
    try {
      JSONObject result = new JSONObject();
      long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
      int payloadKeyLen = 6 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1);
      int payloadKeyOffset = 8 - View.getDefaultSize(0, 0);
      long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
      // The payload object is stored by reference, so later changes to it show up in the JSON
      // returned here.
      result.put(decryptField("",payloadKeyLen,payloadKeyOffset,true,
          (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 214).intern(),payload);
      int sessionKeyLen = -TextUtils.lastIndexOf("", '0');
      float scrollFriction = ViewConfiguration.getScrollFriction();
      int sessionKeyOffset = 5 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
      result.put(decryptField("",sessionKeyLen,sessionKeyOffset,true,
          (ViewConfiguration.getEdgeSlop() >> 16) + 219).intern(),sessionId);
      int counter = stateCounter + 5;
      stateFlag = counter % 128;
      if (counter % 2 == 0) {
        throw null;
      }
      return result;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  private static<T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
   throw (T) t;
  }
}
