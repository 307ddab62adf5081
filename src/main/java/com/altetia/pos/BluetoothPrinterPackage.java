package com.altetia.pos;

import kotlin.collections.CollectionsKt;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public final class BluetoothPrinterPackage implements ReactPackage {
   @Override
   public List createNativeModules(ReactApplicationContext reactContext) {
      return CollectionsKt.listOf(new BluetoothPrinterModule(reactContext));
   }

   @Override
   public List createViewManagers(ReactApplicationContext reactContext) {
      return CollectionsKt.emptyList();
   }
}
