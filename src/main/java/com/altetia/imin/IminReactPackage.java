/*
 * Registers one native module, an IminPrinterModule built with the app context, and no view
 * managers, so this package adds only native methods and no custom views.
 */
package com.altetia.imin;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public final class IminReactPackage implements ReactPackage {
   @Override
   public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
      return Collections.singletonList(new IminPrinterModule(reactContext));
   }

   @Override
   public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
      return Collections.emptyList();
   }
}
