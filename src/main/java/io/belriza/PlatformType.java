package io.belriza;

/**
 * A PlatformType is used to identify the current platform.
 */
public enum PlatformType {
  /** The PlatformType for Android */
  ANDROID ("Android"),
  /** The PlatformType for Unity Android. */
  UNITY ("Unity-Android"),
  /** The PlatformType for react_native android. */
  REACT_NATIVE ("ReactNative-Android");

  /** The label of the platform type. */
  final String label;

  /** Returns the platform type with the given label, or ANDROID if none matches. */
  public static PlatformType fromLabel(String label) {
    // Matches against the label returned by toString(), such as "Unity-Android", not the constant
    // name "UNITY".
    for (PlatformType pt : PlatformType.values()) {
      if (pt.toString().equals(label)) {
        return pt;
      }
    }
    // An unknown label and null both fall back to ANDROID. Null does not throw, because equals is
    // called on the constant's label.
    return ANDROID;
  }

  PlatformType(String label) {
    this.label = label;
  }

  /**
   * @return The label for the current platform type.
   */
  @Override
  public String toString() {
    return label;
  }
}
