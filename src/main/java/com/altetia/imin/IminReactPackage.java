package com.altetia.imin;

import kotlin.collections.CollectionsKt;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public final class IminReactPackage implements ReactPackage {
   @Override
   public List createNativeModules(ReactApplicationContext reactContext) {
      // Registers only the printer module; this package adds no native views, so the view manager
      // list is empty.
      return CollectionsKt.listOf(new IminPrinterModule(reactContext));
   }

   @Override
   public List createViewManagers(ReactApplicationContext reactContext) {
      return CollectionsKt.emptyList();
   }
}
