/*
 * Supplies the autolinked packages, React Native's core package and IminReactPackage, as a new
 * ArrayList on every getPackages call. The ArrayList copy matters because the fixed-size list from
 * Arrays.asList would throw if a caller added its own packages.
 */
package com.facebook.react;

import com.altetia.imin.IminReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked packages: React Native's core package and the printer library's package. React
 * Native's Gradle build generates this class inside the app.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage(), new IminReactPackage()));
  }
}
