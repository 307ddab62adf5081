/*
 * Makes BluetoothPrinterModule available to React Native as this package's only native module,
 * built on the given ReactApplicationContext, and adds no view managers. Each createNativeModules
 * call builds a new module instance.
 */
package com.altetia.pos;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public final class BluetoothPrinterPackage implements ReactPackage {
   @Override
   public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
      return Collections.singletonList(new BluetoothPrinterModule(reactContext));
   }

   @Override
   public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
      return Collections.emptyList();
   }
}
